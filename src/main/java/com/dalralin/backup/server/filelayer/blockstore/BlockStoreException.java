/*
 * The block store's error type, with a message and an optional cause.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.util.ServerException;

public class BlockStoreException extends ServerException {
	public BlockStoreException(String message) {
		super(message);
	}

	public BlockStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Server error for a block whose stored contents are bad.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ServerException;

public class CorruptBlockException extends ServerException {
	public CorruptBlockException(String message) {
		super(message);
	}
}

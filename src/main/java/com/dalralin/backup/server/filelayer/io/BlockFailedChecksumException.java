/*
 * A FileLayerException that carries only a message; its name marks a failed block checksum.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.FileLayerException;

public class BlockFailedChecksumException extends FileLayerException {
	public BlockFailedChecksumException(String message) {
		super(message);
	}
}

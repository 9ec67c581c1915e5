/*
 * Checked layer error for a block lookup that found nothing.
 */
package com.dalralin.backup.server.filelayer;

public class BlockNotFoundException extends FileLayerException {
	public BlockNotFoundException() {
	}

	public BlockNotFoundException(String message) {
		super(message);
	}
}

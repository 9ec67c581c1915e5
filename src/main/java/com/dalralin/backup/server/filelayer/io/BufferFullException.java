/*
 * A FileLayerException with no message, declared by BlockPipeline.addBlock.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.FileLayerException;

public class BufferFullException extends FileLayerException {
	public BufferFullException() {
		super();
	}
}

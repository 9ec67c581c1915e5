/*
 * readFrom decodes getRecordLength() bytes at offset in chunk, or throws FsException.
 */
package com.dalralin.backup.server.fs;

/** A fixed-length record read from bytes. */
public interface ByteSource {
	int getRecordLength();

	void readFrom(byte[] chunk, int offset) throws FsException;
}

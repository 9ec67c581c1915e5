/*
 * Block i covers volume bytes from i times getBlockSize(); FileContentRef.readBytes relies on this
 * and treats a null or short block as the volume's end.
 */
package com.dalralin.backup.server.fs.block;

import java.io.IOException;

/** The blocks of a volume, as a file system reads them. */
public interface BlockSource {
	int getBlockSize();

	void setBlockSize(int blockSize);

	byte[] readBlock(long index) throws IOException;

	void close() throws IOException;

	/** Writes out what the source holds back; most hold nothing. */
	default void flush() throws IOException {
	}
}

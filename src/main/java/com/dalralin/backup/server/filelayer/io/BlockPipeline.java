/*
 * Lets a BlockReader fill a buffer without knowing its kind. The reader writes into getData or
 * getByteBuffer and hands each cut block to processBlock, which subclasses such as BlockEncoder
 * override to transform it before addBlock.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;

import java.nio.ByteBuffer;

/** The filling side of a block buffer, as a {@link BlockReader} fills it. */
public interface BlockPipeline {
	int addBlock(Block block) throws FileLayerException, BufferFullException;

	void clear();

	int getWriteIndex();

	byte[] getData();

	ByteBuffer getByteBuffer();

	int getBlockSize();

	int getBlockCount();

	/** Bytes a reader cuts into one block. */
	default int getChunkSize() {
		return getBlockSize();
	}

	/** Takes one block the reader cut; a plain buffer keeps it as it is. */
	default void processBlock(Block block) throws FileLayerException {
		addBlock(block);
	}
}

/*
 * Pool factory for the blocks that cross the queue. Each block it makes gets its own data array of
 * the block size plus headroom, a ByteBuffer over that same array and a 16-byte checksum array, so
 * a block taken from the pool already has room for one received block.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.filelayer.Block;

import java.nio.ByteBuffer;

import org.apache.commons.pool.BasePoolableObjectFactory;

/** Makes the pooled blocks that cross a {@link ProducerConsumerQueue}, sized for one block as it comes over the wire. */
public class ProducerConsumerBlockFactory extends BasePoolableObjectFactory {
	/** Room over the block size for what compression or a cipher's padding may add. */
	private static final int HEADROOM = 1024;

	private final int size;

	public ProducerConsumerBlockFactory(int blockSize, int encType) {
		// With a block size of 4096, each block holds 5120 bytes.
		size = blockSize + HEADROOM;
	}

	@Override
	public Object makeObject() {
		Block b = new Block();
		b.setData(new byte[size]);
		// wrap shares the block's array instead of copying it, so writes through either the buffer
		// or the array are seen by both.
		b.setByteBuffer(ByteBuffer.wrap(b.getData()));
		b.checksum = new byte[16];
		return b;
	}
}

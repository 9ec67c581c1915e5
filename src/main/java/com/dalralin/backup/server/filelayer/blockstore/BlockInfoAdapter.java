/*
 * Lets file system readers read block store blocks by index through BlockSource. The block size is
 * worked out lazily and kept. Store errors become IOExceptions on reads. Closing releases the
 * BlockInfo it wraps.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.fs.block.BlockSource;

import java.io.IOException;

/** Block store blocks as a block source for the file system readers. */
public class BlockInfoAdapter implements BlockSource {
	private final BlockInfo info;
	/**
	 * -1 means not known yet; getBlockSize fills it on its first call.
	 */
	private int blockSize = -1;

	public BlockInfoAdapter(BlockInfo info) {
		this.info = info;
	}

	/** The length of the first block unless set. */
	public int getBlockSize() {
		if (blockSize < 0) {
			try {
				byte[] first = info.readBlock(0);
				// A store with no block 0 gives 0, and 0 is then kept, so later calls do not read
				// again.
				blockSize = first == null ? 0 : first.length;
			} catch (BlockStoreException e) {
				// A failed read is also kept as 0 and not retried.
				blockSize = 0;
			}
		}
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		// A negative value makes the next getBlockSize read the first block again.
		this.blockSize = blockSize;
	}

	public byte[] readBlock(long index) throws IOException {
		try {
			return info.readBlock(index);
		} catch (BlockStoreException e) {
			// The store's message and cause are kept in the IOException.
			throw new IOException(e.getMessage(), e);
		}
	}

	public void close() {
		// Releases the wrapped BlockInfo; for StoreBlock that drops its read lock.
		info.close();
	}
}

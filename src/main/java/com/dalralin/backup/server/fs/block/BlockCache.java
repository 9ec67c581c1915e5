/*
 * A least-recently-used block map: the LinkedHashMap keeps access order, and each put drops the
 * eldest entry once the count passes capacity.
 */
package com.dalralin.backup.server.fs.block;

import java.util.LinkedHashMap;
import java.util.Map;

/** The most recently used blocks, up to a number of bytes. */
public class BlockCache {
	private int capacity;
	private final long cacheBytes;
	private final Map<Long, byte[]> blocks = new LinkedHashMap<Long, byte[]>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
			return size() > capacity;
		}
	};

	public BlockCache(int blockSize, long cacheBytes) {
		this.cacheBytes = cacheBytes;
		setBlockSize(blockSize);
	}

	public synchronized void setBlockSize(int blockSize) {
		// Capacity counts blocks and is at least one: 1048576 cache bytes over 4096-byte blocks
		// give 256. The map is cleared because block indexes change meaning with the block size.
		capacity = (int) Math.max(1, Math.min(Integer.MAX_VALUE, cacheBytes / Math.max(1, blockSize)));
		blocks.clear();
	}

	public synchronized Object get(long index) {
		return blocks.get(index);
	}

	public synchronized void put(long index, byte[] block) {
		blocks.put(index, block);
	}

	public synchronized void flush() throws Exception {
		blocks.clear();
	}
}

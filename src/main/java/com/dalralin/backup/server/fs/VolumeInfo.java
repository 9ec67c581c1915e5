/*
 * Block size in bytes and block count, in the same units the file system's BlockIterator numbers.
 */
package com.dalralin.backup.server.fs;

/** What a file system tells of its volume. */
public class VolumeInfo {
	private final int blockSize;
	private final long blockCount;

	public VolumeInfo(int blockSize, long blockCount) {
		this.blockSize = blockSize;
		this.blockCount = blockCount;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public long getBlockCount() {
		return blockCount;
	}
}

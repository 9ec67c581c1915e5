/*
 * Reads a block index entry's stored value as an unsigned 32-bit offset, so a value of 0xFFFFFFF0
 * yields 4294967280.
 */
package com.dalralin.backup.server.filelayer.part;

/** A block index entry as the partition table reader sees it. */
public class IndexBlock extends SectorBuffer {
	public IndexBlock(int size) {
		super(size);
	}

	public long getOffset() {
		return length() & 0xFFFFFFFFL;
	}
}

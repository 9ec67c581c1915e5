package com.dalralin.backup.server.fs;

/** An inode's attributes: its number, mode (file type in the S_IFMT bits) and size. */
public class Inode {
	private final long number;
	private final int mode;
	private final long size;

	public Inode(long number, int mode, long size) {
		this.number = number;
		this.mode = mode;
		this.size = size;
	}

	public long getNumber() {
		return number;
	}

	public int getMode() {
		return mode;
	}

	public long getSize() {
		return size;
	}
}

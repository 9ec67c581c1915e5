/*
 * Identity is the number alone. Because equals uses instanceof, a DirectoryId and a plain InodeRef
 * with the same number are equal and hash alike. getPointer and describe are aliases.
 */
package com.dalralin.backup.server.fs;

/** A reference to an inode by its number in its file system. */
public class InodeRef {
	private final long number;

	public InodeRef(long number) {
		this.number = number;
	}

	public long getInodeNumber() {
		return number;
	}

	public long getPointer() {
		return getInodeNumber();
	}

	public String describe() {
		return toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof InodeRef && ((InodeRef) o).number == number;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(number);
	}

	@Override
	public String toString() {
		return "inode " + number;
	}
}

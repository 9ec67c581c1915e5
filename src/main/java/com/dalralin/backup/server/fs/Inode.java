/*
 * An immutable set of attributes that a file system's toKey builds from its on-disk record and
 * that getEntry takes back as its key. There is no equals, so two objects built for the same inode
 * are never equal.
 */
package com.dalralin.backup.server.fs;

/** An inode's attributes: number, mode (file type in the S_IFMT bits), size, owner, group and modification time (seconds). */
public class Inode {
	private final long number;
	private final int mode;
	private final long size;
	private final long userId;
	private final long groupId;
	private final long modificationTime;

	public Inode(long number, int mode, long size, long userId, long groupId, long modificationTime) {
		this.number = number;
		this.mode = mode;
		this.size = size;
		this.userId = userId;
		this.groupId = groupId;
		this.modificationTime = modificationTime;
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

	public long getUserId() {
		return userId;
	}

	public long getGroupId() {
		return groupId;
	}

	public long getModificationTime() {
		return modificationTime;
	}

	/** Something that reads an inode's attributes (task.worker.EntryAttributeVisitor). */
	public interface Visitor {
		void visit(Inode inode);
	}

	/**
	 * Double dispatch: the visitor receives this inode and reads whichever getters it needs.
	 */
	public void accept(Visitor visitor) {
		visitor.visit(this);
	}
}

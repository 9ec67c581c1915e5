package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.SnapshotReader;
import com.dalralin.backup.server.util.KeyValueMap;

/** Puts a file entry's attributes into the map sent to the agent ahead of its content. */
public class EntryAttributeVisitor {
	private final String path;
	private final KeyValueMap attributes;

	public EntryAttributeVisitor(String path, KeyValueMap attributes, SnapshotReader reader) {
		this.path = path;
		this.attributes = attributes;
	}

	/** Called by {@code Inode.accept}. */
	public void visit(Inode inode) {
		attributes.put("path", path);
		attributes.put("size", Long.toString(inode.getSize()));
	}
}

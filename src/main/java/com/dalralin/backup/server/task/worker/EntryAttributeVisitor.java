/*
 * Copies one inode's mode, size, owner and group ids and modification time, plus the path given at
 * construction, into a shared key-value map. Each visit overwrites the same six keys, so one
 * instance records only the last inode visited.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.SnapshotReader;
import com.dalralin.backup.server.util.KeyValueMap;

/** Puts a file entry's attributes into the map sent to the agent ahead of its content. */
public class EntryAttributeVisitor implements Inode.Visitor {
	private final String path;
	private final KeyValueMap attributes;

	public EntryAttributeVisitor(String path, KeyValueMap attributes, SnapshotReader reader) {
		this.path = path;
		this.attributes = attributes;
	}

	@Override
	public void visit(Inode inode) {
		attributes.put("path", path);
		// Numbers are stored as decimal strings, so whoever reads the map has to parse them back.
		attributes.put("mode", Integer.toString(inode.getMode()));
		attributes.put("size", Long.toString(inode.getSize()));
		attributes.put("uid", Long.toString(inode.getUserId()));
		attributes.put("gid", Long.toString(inode.getGroupId()));
		attributes.put("mtime", Long.toString(inode.getModificationTime()));
	}
}

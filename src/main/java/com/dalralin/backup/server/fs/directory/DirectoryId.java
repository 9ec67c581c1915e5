package com.dalralin.backup.server.fs.directory;

import com.dalralin.backup.server.fs.InodeRef;

/** A directory of a checked file list, known by its inode number. */
public class DirectoryId extends InodeRef {
	public DirectoryId(long id) {
		super(id);
	}
}

package com.dalralin.backup.server.fs.directory;

/** A directory known by its id in a checked file list. */
public class DirectoryId {
	private final long id;

	public DirectoryId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
}

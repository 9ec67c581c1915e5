/*
 * Carries a selected entry's path and, in memory only, its inode objects.
 */
package com.dalralin.backup.server.filelayer.list.checked;

import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodeRef;

import java.io.Serializable;

/** A file chosen in a restore selection: its path in the snapshot and its inode. */
public class CheckedFile implements Serializable {
	protected String path = "";
	/**
	 * Both inode fields are transient, so they are null after deserialization and must be set
	 * again; the path survives.
	 */
	protected transient Inode inode;
	protected transient InodeRef inodePtr;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setInode(Inode inode) {
		this.inode = inode;
	}

	public InodeRef getInodePtr() {
		return inodePtr;
	}

	public void setInodePtr(InodeRef ref) {
		inodePtr = ref;
	}
}

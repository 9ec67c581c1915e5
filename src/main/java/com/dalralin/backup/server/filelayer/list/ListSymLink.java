/*
 * Adds the link target after the common inode fields; read and writeMore handle it at the same
 * position.
 */
package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BlockReader2;
import com.dalralin.backup.server.filelayer.io.BlockWriter;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodeRef;
import com.dalralin.util.UtilException;

/** A symbolic link record: the inode record and the link target. */
public class ListSymLink extends ListFile {
	protected String target;

	public ListSymLink() {
		type = 40960;
	}

	public void copyFromInode(String name, Inode inode, InodeRef ref, String target) {
		copyFromInode(40960, name, inode, ref);
		this.target = target;
	}

	public static ListSymLink read(BlockReader2 in, long offset) throws FileLayerException, UtilException {
		ListSymLink l = new ListSymLink();
		l.readName(in);
		l.locatedAt = offset;
		// Read after readName, matching writeMore, which runs after the common fields. A null
		// target is written as length 0 and reads back as empty.
		l.target = readText(in);
		return l;
	}

	protected void writeMore(BlockWriter out) throws FileLayerException, UtilException {
		writeText(out, target);
	}
}

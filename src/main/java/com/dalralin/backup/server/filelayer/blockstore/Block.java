/*
 * Holds a block row's id and inode for subclasses; the compression type and creation date are
 * accepted by the constructor but not stored.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import java.util.Date;

/** A block row of a block store (not filelayer.Block); its compression and date are not kept. */
public class Block {
	protected final long id;
	protected final long inode;

	public Block(long id, long inode, CompressionType compressionType, Date created) {
		this.id = id;
		this.inode = inode;
	}
}

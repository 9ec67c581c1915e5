package com.dalralin.backup.server.filelayer.blockstore;

import java.util.Date;

/** A block row of a block store (not filelayer.Block). */
public class Block {
	protected final long id;
	protected final long inode;
	protected final CompressionType compressionType;
	protected final Date created;

	public Block(long id, long inode, CompressionType compressionType, Date created) {
		this.id = id;
		this.inode = inode;
		this.compressionType = compressionType;
		this.created = created;
	}
}

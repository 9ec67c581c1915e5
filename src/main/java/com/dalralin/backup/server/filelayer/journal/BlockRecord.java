/*
 * Pairs a page number with its used-slot count through BlockKey; clear resets both to zero.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.BlockKey;

/** Journal entry of a data file: page number and used slot count. */
public class BlockRecord extends BlockKey {
	public BlockRecord() {
		super(0, 0);
	}

	public BlockRecord(long id, int used) {
		super(id, used);
	}

	public void clear() {
		set(0, 0);
	}

	public long getBlockId() {
		return blockId;
	}
}

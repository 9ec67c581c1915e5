/*
 * A position and a size in BlockKey's fields, named here as a free-space entry.
 */
package com.dalralin.backup.server.filelayer.chain;

import com.dalralin.backup.server.filelayer.BlockKey;

/** Free-space entry of the state file: page number and free slot count. */
public class BlockAddress extends BlockKey {
	public BlockAddress() {
		super(0, 0);
	}

	public BlockAddress(long position, int free) {
		super(position, free);
	}

	public void reset() {
		set(0, 0);
	}

	public long getPosition() {
		return position;
	}

	public int getFreeBytes() {
		// Returns BlockKey's size field.
		return size;
	}
}

/*
 * Key for a stored entry made of a page id and a 2-byte count, written as 6 bytes. Equality,
 * ordering and hashing use the id alone, so a lookup key built without a count still matches the
 * stored entry.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.util.BinaryIO;
import com.dalralin.util.UtilException;

/** A page id with a count, ordered by id alone (so a key with any count finds its entry). */
public class BlockKey implements Comparable {
	public long position;
	public long blockId;
	protected int size;

	public BlockKey(long id) {
		// Uses size -1; BlockKey(7) still equals BlockKey(7, 12), since equals ignores size.
		this(id, -1);
	}

	public BlockKey(long id, int size) {
		// position and blockId are always set together to the same id.
		position = blockId = id;
		this.size = size;
	}

	protected void set(long id, int size) {
		position = blockId = id;
		this.size = size;
	}

	/** The 6-byte form: 4-byte id, 2-byte count. */
	public void read(byte[] b, int off) throws UtilException {
		set(BinaryIO.readUnsignedInt(b, off), BinaryIO.readUnsignedShort(b, off + 4));
	}

	public void write(byte[] b, int off) throws FileLayerException {
		try {
			// Writes the id as 4 bytes at off and the count as 2 bytes at off + 4, so b needs at
			// least off + 6 bytes.
			BinaryIO.writeUnsignedInt(b, off, blockId);
			BinaryIO.writeUnsignedShort(b, off + 4, size);
		} catch (UtilException e) {
			throw new FileLayerException(e);
		}
	}

	public int getSize() {
		return size;
	}

	public int compareTo(Object o) {
		// Example: ids 3 and 9 compare below zero whatever their sizes.
		return Long.compare(blockId, ((BlockKey) o).blockId);
	}

	public boolean equals(Object o) {
		return o instanceof BlockKey && ((BlockKey) o).blockId == blockId;
	}

	public int hashCode() {
		return Long.hashCode(blockId);
	}

	public String toString() {
		return blockId + ":" + size;
	}
}

/*
 * A stored block read back from a store, with compression value, id, data and checksum; the
 * version given to the constructor is not kept.
 */
package com.dalralin.backup.server.filelayer.blockstore;

/** A stored block as read back (not journal.BlockRecord). */
public class BlockRecord implements BlockData {
	private final int compressionType;
	private final long id;
	private final byte[] data;
	private final byte[] checksum;

	/**
	 * Arrays are kept as given, not copied.
	 */
	public BlockRecord(int compressionType, long id, int version, byte[] data, byte[] checksum) {
		this.compressionType = compressionType;
		this.id = id;
		this.data = data;
		this.checksum = checksum;
	}

	public long getId() {
		return id;
	}

	public int getCompressionType() {
		return compressionType;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getChecksum() {
		return checksum;
	}
}

/*
 * One received block as BlockData: it keeps the index, digest, compression flag and data, and maps
 * the flag onto a compression type value.
 */
package com.dalralin.backup.server.filelayer.blockstore;

/** A block as a backup receives it: index, digest, compression flag, data (its type is not kept). */
public class BinaryBlock implements BlockData {
	private final long index;
	private final byte[] digest;
	private final boolean compressed;
	private final byte[] data;

	public BinaryBlock(long index, byte[] digest, boolean compressed, byte[] data, int type) {
		this.index = index;
		// Digest and data are the caller's own arrays, not copies, so later changes to them show
		// through here.
		this.digest = digest;
		this.compressed = compressed;
		this.data = data;
	}

	public long getId() {
		return index;
	}

	public int getCompressionType() {
		// true gives ZLIB's value 1 and false gives NONE's value 0.
		return (compressed ? CompressionType.ZLIB : CompressionType.NONE).getValue();
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getChecksum() {
		return digest;
	}
}

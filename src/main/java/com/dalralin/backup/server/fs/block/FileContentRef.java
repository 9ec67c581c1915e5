/*
 * Serves a file's bytes piece by piece. read turns its position into a piece index and an offset,
 * zero-fills holes and copies the rest through readBytes. readBytes splits a volume range at block
 * boundaries.
 */
package com.dalralin.backup.server.fs.block;

import com.dalralin.backup.server.fs.FileSource;

import java.io.IOException;

/**
 * A file's content on a volume: the byte offsets of its pieces (unit bytes each, -1 for a hole), read
 * through the volume's block source from the start to its size.
 */
public class FileContentRef implements FileSource.FileContentRef {
	/** Flag CachedFileLayerReader tests; it stays false. */
	public static boolean singleBlock;

	private final BlockSource source;
	private final int unit;
	private final long[] offsets;
	private final long size;
	private long position;

	public FileContentRef(BlockSource source, int unit, long[] offsets, long size) {
		this.source = source;
		this.unit = unit;
		this.offsets = offsets;
		// Caps the size at the pieces given, so a size beyond them reads as end of file.
		this.size = Math.min(size, (long) unit * offsets.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (position >= size)
			return -1;
		int done = 0;
		while (done < len && position < size) {
			// With unit 4096, offsets {8192, -1} and size 5000, a read of 6000 bytes copies 4096
			// from byte 8192, zero-fills 904 and returns 5000; the next call returns -1.
			int piece = (int) (position / unit), within = (int) (position % unit);
			int n = (int) Math.min(Math.min(len - done, unit - within), size - position);
			if (offsets[piece] < 0)
				java.util.Arrays.fill(b, off + done, off + done + n, (byte) 0);
			else
				readBytes(source, offsets[piece] + within, b, off + done, n);
			done += n;
			position += n;
		}
		return done;
	}

	/** Reads len bytes at a byte offset of the volume. */
	public static void readBytes(BlockSource source, long offset, byte[] b, int off, int len) throws IOException {
		int bs = source.getBlockSize();
		while (len > 0) {
			byte[] block = source.readBlock(offset / bs);
			// With block size 512, offset 1000 and len 100, this copies 24 bytes from the end of
			// block 1, then 76 from block 2.
			int within = (int) (offset % bs), n = Math.min(len, bs - within);
			if (block == null || block.length < within + n)
				throw new IOException("volume ends before byte " + (offset + n));
			System.arraycopy(block, within, b, off, n);
			offset += n;
			off += n;
			len -= n;
		}
	}
}

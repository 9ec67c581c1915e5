/*
 * Base for file systems that decode a volume through the BlockSource their openSource stores. read
 * copies bytes at any volume offset into a new array, and u16 and u32 decode little-endian fields.
 * Dir, RegularFile and Special are the entry kinds their getEntry returns.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.block.BlockSource;
import com.dalralin.backup.server.fs.block.FileContentRef;

import java.io.IOException;
import java.util.Map;

/** What the file systems read from a block source share: byte reads, little-endian fields and the kinds of entries. */
public abstract class BlockVolume extends AbstractFileSystem {
	protected BlockSource source;

	protected byte[] read(long offset, int len) throws IOException {
		byte[] b = new byte[len];
		FileContentRef.readBytes(source, offset, b, 0, len);
		return b;
	}

	/**
	 * Always little-endian, whatever BinaryCodec's flag says: bytes 34 12 give 0x1234.
	 */
	protected static int u16(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
	}

	/**
	 * The high half is widened to long before the shift, so 0xFFFFFFFF stays 4294967295 instead of
	 * turning negative.
	 */
	protected static long u32(byte[] b, int off) {
		return u16(b, off) | (long) u16(b, off + 2) << 16;
	}

	@Override
	public void close() throws IOException {
		// The field is cleared after closing, so a second close does nothing, and read needs
		// openSource to set a source again.
		if (source != null)
			source.close();
		source = null;
	}

	@Override
	public char getPathSeparator() {
		return '/';
	}

	/** A directory: name to inode reference. */
	protected static class Dir implements Directory {
		private final Map entries;

		public Dir(Map entries) {
			this.entries = entries;
		}

		public Map getEntries() {
			return entries;
		}
	}

	/** A regular file; each getContent() reads from the start. */
	protected static class RegularFile implements RecordSource {
		private final BlockSource source;
		private final int unit;
		private final long[] offsets;
		private final long size;

		public RegularFile(BlockSource source, int unit, long[] offsets, long size) {
			this.source = source;
			this.unit = unit;
			this.offsets = offsets;
			this.size = size;
		}

		public FileContentRef getContent() {
			return new FileContentRef(source, unit, offsets, size);
		}

		public FileContentRef primary() {
			return getContent();
		}

		public FileContentRef secondary() {
			return null;
		}

		/** The whole content (directories and link targets). */
		public byte[] readAll() throws IOException {
			// Sized the way FileContentRef caps its size: with unit 4096, two offsets and size
			// 10000, the array is 8192 bytes. The loop stops when read returns -1 or the array is
			// full.
			byte[] b = new byte[(int) Math.min(size, (long) unit * offsets.length)];
			FileContentRef content = getContent();
			for (int done = 0, n; done < b.length && (n = content.read(b, done, b.length - done)) > 0;)
				done += n;
			return b;
		}
	}

	protected static class Special implements SpecialFile {
		private final String text;

		public Special(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}
}

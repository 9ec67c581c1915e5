package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BlockReader2;
import com.dalralin.backup.server.filelayer.io.BlockWriter;
import com.dalralin.util.UtilException;

import java.nio.charset.StandardCharsets;

/**
 * An inode record of a file list: magic number, type code (1 byte), name (4-byte length, UTF-8).
 * Kinds with more (directories, links) append their part.
 */
public class ListFile {
	public static boolean debugEnabled = false;
	private static final long MAGIC = 0xE6EDF3E9L;
	private static final int[] TYPES = { 32768, 16384, 40960, 24576, 8192, 4096, 49152 };
	private static final int[] CODES = { 0, 1, 2, 4, 8, 16, 32 };
	public int type;
	protected String name;

	public static void checkMagicNumber(long magic) throws FileLayerException {
		if (magic != MAGIC)
			throw new FileLayerException("not an inode record: " + Long.toHexString(magic));
	}

	/** Reads the rest of a record whose magic number and type code were read. */
	public static ListFile read(BlockReader2 in, long offset, int type) throws FileLayerException, UtilException {
		ListFile f = new ListFile();
		f.type = type;
		f.readName(in);
		return f;
	}

	protected void readName(BlockReader2 in) throws FileLayerException, UtilException {
		name = readText(in);
	}

	protected static String readText(BlockReader2 in) throws FileLayerException, UtilException {
		return new String(in.readBytes((int) in.readUnsignedInt()), StandardCharsets.UTF_8);
	}

	protected static void writeText(BlockWriter out, String s) throws FileLayerException, UtilException {
		byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
		out.writeUnsignedInt(b.length);
		out.writeBytes(b);
	}

	/** Writes the record at the writer's position; returns that offset. */
	public long write(BlockWriter out) throws FileLayerException {
		long offset = out.getPosition();
		try {
			out.writeUnsignedInt(MAGIC);
			int code = -1;
			for (int i = 0; i < TYPES.length; i++)
				if (TYPES[i] == type)
					code = CODES[i];
			if (code < 0)
				throw new FileLayerException("inode type " + type);
			out.writeBytes(new byte[] { (byte) code });
			writeText(out, name);
			writeMore(out);
		} catch (UtilException e) {
			throw new FileLayerException(e);
		}
		return offset;
	}

	protected void writeMore(BlockWriter out) throws FileLayerException, UtilException {
	}

	public boolean isDirectory() {
		return type == 16384;
	}

	public String getName() {
		return name;
	}
}

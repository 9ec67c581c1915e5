/*
 * Packs and unpacks little-endian integers of 1, 2, 4 or 8 bytes at an offset in a byte array.
 * Everything goes through the private read and write, which check bounds first. The many public
 * names are aliases over readX and writeX, and all reads except readInt, readLong and readSlot are
 * unsigned. The class also holds small helpers for hex text, quiet closing, and copying
 * command-line options into System properties.
 */
package com.dalralin.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.HexFormat;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/** Little-endian codec for the on-disk and agent formats; getX/putX and the other names call readX/writeX. */
public class BinaryIO {
	private static long read(byte[] b, int off, int n) throws UtilException {
		check(b, off, n);
		long v = 0;
		// Starts at the highest byte and shifts left, so bytes 34 12 read as 0x1234; masking with
		// 0xFF stops each byte from sign-extending.
		for (int i = n - 1; i >= 0; i--) {
			v = (v << 8) | (b[off + i] & 0xFFL);
		}
		return v;
	}

	private static void write(byte[] b, int off, long v, int n) throws UtilException {
		check(b, off, n);
		for (int i = 0; i < n; i++) {
			// Writes the lowest byte first and drops bits beyond n bytes, so writing 0x12345 as
			// two bytes stores 45 23.
			b[off + i] = (byte) (v >>> (8 * i));
		}
	}

	private static void check(byte[] b, int off, int n) throws UtilException {
		// Rejects a null array, a negative offset, or too little room, for example offset 7 with 4
		// bytes in a 10-byte array.
		if (b == null || off < 0 || off + n > b.length) {
			throw new UtilException("no room for " + n + " bytes at offset " + off);
		}
	}

	public static long readLong(byte[] b, int off) throws UtilException {
		return read(b, off, 8);
	}

	public static int readInt(byte[] b, int off) throws UtilException {
		// The cast keeps the top bit as the sign, so bytes FF FF FF FF read as -1 here but as
		// 4294967295 from readUnsignedInt.
		return (int) read(b, off, 4);
	}

	public static long readUnsignedInt(byte[] b, int off) throws UtilException {
		return read(b, off, 4);
	}

	/** Unsigned: callers compare what they read with 65535. */
	public static int readUnsignedShort(byte[] b, int off) throws UtilException {
		return (int) read(b, off, 2);
	}

	public static int readUnsignedByte(byte[] b, int off) throws UtilException {
		return (int) read(b, off, 1);
	}

	public static void writeLong(byte[] b, int off, long v) throws UtilException {
		write(b, off, v, 8);
	}

	public static void writeInt(byte[] b, int off, long v) throws UtilException {
		write(b, off, v, 4);
	}

	public static void writeUnsignedShort(byte[] b, int off, int v) throws UtilException {
		write(b, off, v, 2);
	}

	public static void writeUnsignedByte(byte[] b, int off, int v) throws UtilException {
		write(b, off, v, 1);
	}

	public static int readShort(byte[] b, int off) throws UtilException {
		// The value is unsigned, so FF FF reads as 65535, not -1; readByte likewise gives 0 to
		// 255.
		return readUnsignedShort(b, off);
	}

	public static int readByte(byte[] b, int off) throws UtilException {
		return readUnsignedByte(b, off);
	}

	public static int readCount(byte[] b, int off) throws UtilException {
		return readUnsignedShort(b, off);
	}

	public static int readSlot(byte[] b, int off) throws UtilException {
		return readInt(b, off);
	}

	public static void writeUnsignedInt(byte[] b, int off, long v) throws UtilException {
		writeInt(b, off, v);
	}

	public static void writeShort(byte[] b, int off, int v) throws UtilException {
		writeUnsignedShort(b, off, v);
	}

	public static void writeByte(byte[] b, int off, int v) throws UtilException {
		writeUnsignedByte(b, off, v);
	}

	public static void writeCount(byte[] b, int off, int v) throws UtilException {
		writeUnsignedShort(b, off, v);
	}

	public static long getLong(byte[] b, int off) throws UtilException {
		return readLong(b, off);
	}

	public static int getInt(byte[] b, int off) throws UtilException {
		return readInt(b, off);
	}

	public static int getShort(byte[] b, int off) throws UtilException {
		return readShort(b, off);
	}

	public static boolean getBoolean(byte[] b, int off) throws UtilException {
		// Any non-zero byte reads as true.
		return readByte(b, off) != 0;
	}

	public static void putLong(byte[] b, int off, long v) throws UtilException {
		writeLong(b, off, v);
	}

	public static void putInt(byte[] b, int off, long v) throws UtilException {
		writeInt(b, off, v);
	}

	public static void putShort(byte[] b, int off, int v) throws UtilException {
		writeShort(b, off, v);
	}

	public static void putBoolean(byte[] b, int off, boolean v) throws UtilException {
		writeByte(b, off, v ? 1 : 0);
	}

	public static String toHex(byte[] b) {
		// A null array gives the text "null"; otherwise the result is lowercase hex with no
		// separators.
		return b == null ? "null" : HexFormat.of().formatHex(b);
	}

	public static String toHexString(byte[] b) {
		return toHex(b);
	}

	/**
	 * Only IOException is swallowed; runtime exceptions from close still reach the caller.
	 */
	public static void closeQuietly(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// nothing to do
		}
	}

	/**
	 * Needs one of the required (mode) options; copies each given option into the
	 * System properties (a flag as "true", a valued one as its value), where the tool reads them.
	 */
	public static void validateCommandLine(CommandLine line, Options options, String[] required, String[] optional, String prog) throws UtilException {
		boolean found = false;
		// Every required option present is set, not just the first one found; when none is
		// present, help is printed before the exception.
		for (String name : required) {
			if (line.hasOption(name)) {
				System.setProperty(name, "true");
				found = true;
			}
		}
		if (!found) {
			new HelpFormatter().printHelp(prog, options);
			throw new UtilException("none of the required options given");
		}
		for (String name : optional) {
			if (line.hasOption(name)) {
				// Each optional option present is copied with the value getOptionValue returns.
				System.setProperty(name, line.getOptionValue(name));
			}
		}
	}
}

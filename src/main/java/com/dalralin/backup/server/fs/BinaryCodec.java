/*
 * Reads unsigned 16- and 32-bit fields; the byte order is one static flag, so setLittleEndian on
 * any instance switches every reader at once. Bytes 01 02 03 04 read as 0x04030201 little-endian
 * and 0x01020304 big-endian.
 */
package com.dalralin.backup.server.fs;

/** Unsigned values of a file-system record, in the byte order last set (little-endian first). */
public class BinaryCodec {
	private static volatile boolean littleEndian = true;

	public void setLittleEndian(boolean value) {
		littleEndian = value;
	}

	public boolean isLittleEndian() {
		return littleEndian;
	}

	public static int readUInt16(byte[] b, int off) {
		int lo = b[off] & 0xff, hi = b[off + 1] & 0xff;
		return littleEndian ? hi << 8 | lo : lo << 8 | hi;
	}

	public static long readUInt32(byte[] b, int off) {
		long first = readUInt16(b, off), second = readUInt16(b, off + 2);
		return littleEndian ? second << 16 | first : first << 16 | second;
	}
}

package com.dalralin.backup.server.fs;

/** Unsigned values of a file-system record, in the byte order last set on this thread (little-endian first). */
public class BinaryCodec {
	private static final ThreadLocal<Boolean> littleEndian = ThreadLocal.withInitial(() -> true);

	public void setLittleEndian(boolean value) {
		littleEndian.set(value);
	}

	public boolean isLittleEndian() {
		return littleEndian.get();
	}

	public static int readUInt16(byte[] b, int off) {
		int lo = b[off] & 0xff, hi = b[off + 1] & 0xff;
		return littleEndian.get() ? hi << 8 | lo : lo << 8 | hi;
	}

	public static long readUInt32(byte[] b, int off) {
		long first = readUInt16(b, off), second = readUInt16(b, off + 2);
		return littleEndian.get() ? second << 16 | first : first << 16 | second;
	}
}

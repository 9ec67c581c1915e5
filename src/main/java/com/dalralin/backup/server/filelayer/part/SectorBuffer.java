/*
 * Pairs a fixed-size byte array with a ByteBuffer that wraps it, so writes through either show in
 * both, and keeps a separate 64-bit value.
 */
package com.dalralin.backup.server.filelayer.part;

import java.nio.ByteBuffer;

/** One entry of a block index file: the block's bytes and its 4-byte value (offset or block number). */
public class SectorBuffer {
	public static int counter = 0;
	private final byte[] bytes;
	private final ByteBuffer buffer;
	private long value;

	public SectorBuffer(int size) {
		bytes = new byte[size];
		buffer = ByteBuffer.wrap(bytes);
	}

	public int length() {
		// Returns only the low 32 bits of the value.
		return (int) value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}
}

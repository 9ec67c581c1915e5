/*
 * Holds a fixed-size byte array; getBuffer returns the array itself, so callers fill it in place.
 */
package com.dalralin.backup.server.filelayer.incremental;

/** The bytes of an incremental file's body as received. */
public class IncrementalData {
	private final byte[] buffer;

	public IncrementalData(int size) {
		buffer = new byte[size];
	}

	public byte[] getBuffer() {
		return buffer;
	}
}

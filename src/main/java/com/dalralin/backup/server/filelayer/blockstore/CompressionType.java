/*
 * Block compression kinds with the int values that block records and BinaryBlock hand to stores.
 */
package com.dalralin.backup.server.filelayer.blockstore;

public enum CompressionType {
	/**
	 * These ints are what stores keep, so changing one changes what stored blocks read back as.
	 */
	NONE(0), ZLIB(1);

	private final int value;

	CompressionType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * An overload beside the enum's own valueOf(String): 1 gives ZLIB, and an unknown value such
	 * as 7 throws IllegalArgumentException.
	 */
	public static CompressionType valueOf(int value) {
		for (CompressionType t : values())
			if (t.value == value)
				return t;
		throw new IllegalArgumentException("compression type " + value);
	}
}

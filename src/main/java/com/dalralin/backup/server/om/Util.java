/*
 * Stateless bit helpers for the package's flag words: setBits(5, false, 4) gives 1, and getBits(5,
 * 6) is false.
 */
package com.dalralin.backup.server.om;

/** Flag-word helpers. */
public class Util {
	/** True when every bit of mask is set in value. */
	public static boolean getBits(int value, int mask) {
		return (value & mask) == mask;
	}

	public static int setBits(int value, boolean on, int mask) {
		return on ? value | mask : value & ~mask;
	}
}

/*
 * Collects string pairs and writes them into a ByteBuffer in the layout the class comment gives.
 * serializedLength tells the caller how much room serialize will need from its offset.
 */
package com.dalralin.backup.server.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A file's attributes as names and values, sent to the agent as: entry count,
 * then per entry name and value, each a length and UTF-8 bytes (ints little-endian).
 */
public class KeyValueMap {
	/**
	 * Insertion order is the write order; putting an existing key again replaces its value but
	 * keeps its first position.
	 */
	private final Map<String, String> entries = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		entries.put(key, value);
	}

	/**
	 * 4 bytes for the count, plus per entry two 4-byte lengths and the UTF-8 bytes; e.g. one entry
	 * "a"→"bc" gives 4 + 8 + 1 + 2 = 15.
	 */
	public int serializedLength() {
		int length = 4;
		for (Map.Entry<String, String> e : entries.entrySet()) {
			length += 8 + bytes(e.getKey()).length + bytes(e.getValue()).length;
		}
		return length;
	}

	public void serialize(ByteBuffer buffer, int offset) {
		// Works on a duplicate so the caller's buffer keeps its position, limit and byte order;
		// the caller must leave serializedLength() bytes from offset, or put throws
		// BufferOverflowException.
		ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		out.position(offset);
		out.putInt(entries.size());
		for (Map.Entry<String, String> e : entries.entrySet()) {
			putString(out, e.getKey());
			putString(out, e.getValue());
		}
	}

	private static void putString(ByteBuffer out, String s) {
		byte[] b = bytes(s);
		out.putInt(b.length);
		out.put(b);
	}

	private static byte[] bytes(String s) {
		// A null string is written with length 0, the same as an empty one; lengths count bytes,
		// so "é" counts 2.
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
	}
}

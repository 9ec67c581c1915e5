/*
 * Stores a UUID as two long halves and parses and prints it in the standard text form.
 */
package com.dalralin.util.uuid;

import java.io.Serializable;

/** A 128-bit identifier held as its two halves, as the database columns store it. */
public class UUID implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long mostSigBits;
	private final long leastSigBits;

	/** The nil UUID, a placeholder until the real ID is set. */
	public UUID() {
		this(0, 0);
	}

	public UUID(long mostSigBits, long leastSigBits) {
		this.mostSigBits = mostSigBits;
		this.leastSigBits = leastSigBits;
	}

	public UUID(String s) {
		// Parses the text first and then copies its two halves.
		this(parse(s));
	}

	private UUID(java.util.UUID u) {
		this(u.getMostSignificantBits(), u.getLeastSignificantBits());
	}

	private static java.util.UUID parse(String s) {
		try {
			return java.util.UUID.fromString(s.trim());
		} catch (RuntimeException e) {
			// Any failure, including a null string's NullPointerException, becomes
			// UUIDFormatException, so null gives "Invalid UUID: null".
			throw new UUIDFormatException("Invalid UUID: " + s, e);
		}
	}

	public static UUID fromString(String s) {
		return new UUID(s);
	}

	public long getMostSignificantBits() {
		return mostSigBits;
	}

	public long getLeastSignificantBits() {
		return leastSigBits;
	}

	public String toString() {
		// Prints lowercase hex in 8-4-4-4-12 groups.
		return new java.util.UUID(mostSigBits, leastSigBits).toString();
	}

	public boolean equals(Object o) {
		// Equal when both halves match; instanceof lets subclasses compare equal too.
		return o instanceof UUID && ((UUID) o).mostSigBits == mostSigBits && ((UUID) o).leastSigBits == leastSigBits;
	}

	public int hashCode() {
		return Long.hashCode(mostSigBits) * 31 + Long.hashCode(leastSigBits);
	}
}

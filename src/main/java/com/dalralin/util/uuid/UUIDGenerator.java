/*
 * Makes random type-4 UUIDs in the local UUID class.
 */
package com.dalralin.util.uuid;

public class UUIDGenerator {
	public UUID generate() {
		java.util.UUID u = java.util.UUID.randomUUID();
		return new UUID(u.getMostSignificantBits(), u.getLeastSignificantBits());
	}
}

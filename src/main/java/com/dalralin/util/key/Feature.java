/*
 * Holds one licence feature as a pair of longs and turns values into display text.
 */
package com.dalralin.util.key;

import java.io.Serializable;

/** One licensed feature: its id and value (4294967295 = unlimited). */
public class Feature implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final long UNLIMITED = 4294967295L;
	private final long id;
	private final long value;

	public Feature(long id, long value) {
		this.id = id;
		this.value = value;
	}

	public long getId() {
		return id;
	}

	public long getValue() {
		return value;
	}

	public boolean getValueAsBoolean() {
		// Any nonzero value counts as true.
		return value != 0;
	}

	public static String featureToString(long id) {
		return Long.toString(id);
	}

	/** The remote feature and the control-panel module are on/off features. */
	public static boolean isBooleanFeature(long id) {
		return id == 3974883054L || id == 3974883049L;
	}

	public static String valueToString(long id, long value) {
		// The unlimited value is tested first, so it wins even for on/off features.
		if (value == UNLIMITED) {
			return "unlimited";
		}
		// For an on/off feature, value 1 gives "true"; for any other id, value 5 gives "5".
		return isBooleanFeature(id) ? Boolean.toString(value != 0) : Long.toString(value);
	}
}

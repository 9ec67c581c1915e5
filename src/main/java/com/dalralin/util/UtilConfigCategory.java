/*
 * Reads on/off switches from System properties on every call.
 */
package com.dalralin.util;

/** Switches of the util library, read from the server's own settings; all off by default. */
public class UtilConfigCategory {
	/** Whether the optional settings category is offered. */
	public static boolean isEnabled() {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case.
		return Boolean.getBoolean("buserver.optionalSettings");
	}

	public static boolean requiresBasicEdition() {
		return Boolean.getBoolean("buserver.requireBasicEdition");
	}

	public static boolean requiresAdvancedEdition() {
		return Boolean.getBoolean("buserver.requireAdvancedEdition");
	}
}

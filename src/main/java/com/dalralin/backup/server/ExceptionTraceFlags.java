/*
 * Each switch is read from a system property on every call, so setting the property at runtime
 * takes effect on the next check.
 */
package com.dalralin.backup.server;

/** Debug switches, read from the server's own settings; all off by default. */
public class ExceptionTraceFlags {
	public static boolean isEnabled() {
		return Boolean.getBoolean("buserver.debug");
	}

	public static boolean isTraceEnabled() {
		return Boolean.getBoolean("buserver.debug.trace");
	}

	public static boolean isCallerCheckEnabled() {
		return Boolean.getBoolean("buserver.debug.callerCheck");
	}
}

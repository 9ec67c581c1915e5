/*
 * Turns an exception and its chain of causes into one-line texts for logs and messages.
 */
package com.dalralin.util;

/** Texts of exceptions for logs and task messages. */
public class ErrorFormatter {
	/** The exception's message, or its class name when it has none. */
	public static String getMessage(Throwable t) {
		String m = t.getMessage();
		return m == null || m.isEmpty() ? t.getClass().getName() : m;
	}

	/** The message of the innermost cause, which tells what went wrong. */
	public static String getUsefulMessage(Throwable t) {
		// Stops at a cause that points back to itself.
		while (t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return getMessage(t);
	}

	/** The exception and each of its causes, as "Class: message" joined by "; ". */
	public static String format(Throwable t) {
		StringBuilder sb = new StringBuilder(t.toString());
		// A RuntimeException wrapping IOException("disk") gives "java.lang.RuntimeException:
		// java.io.IOException: disk; java.io.IOException: disk".
		for (Throwable c = t.getCause(); c != null && c != t; t = c, c = c.getCause()) {
			sb.append("; ").append(c);
		}
		return sb.toString();
	}

	public static String formatMessage(Throwable t) {
		return format(t);
	}
}

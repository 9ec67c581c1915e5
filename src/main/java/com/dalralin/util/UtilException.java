/*
 * Checked exception with a message, optionally with a cause.
 */
package com.dalralin.util;

public class UtilException extends Exception {
	public UtilException(String message) {
		super(message);
	}

	public UtilException(String message, Throwable cause) {
		super(message, cause);
	}
}

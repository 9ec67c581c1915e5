/*
 * Checked exception for licence key errors, with a cause.
 */
package com.dalralin.util.key;

public class KeyException extends Exception {
	private static final long serialVersionUID = 1L;

	public KeyException(String message, Throwable cause) {
		super(message, cause);
	}

	public KeyException(Throwable cause) {
		super(cause);
	}
}

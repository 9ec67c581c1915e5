/*
 * Checked exception with a message, a cause, or both.
 */
package com.dalralin.util;

public class ServerException extends Exception {
	public ServerException(String message) {
		super(message);
	}

	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServerException(Throwable cause) {
		super(cause);
	}
}

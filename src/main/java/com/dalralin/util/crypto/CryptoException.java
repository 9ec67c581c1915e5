/*
 * A checked exception for crypto failures, built from a message, a cause, or both; the tasks here
 * wrap it in ServerException.
 */
package com.dalralin.util.crypto;

public class CryptoException extends Exception {
	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}

	public CryptoException(Throwable cause) {
		super(cause);
	}
}

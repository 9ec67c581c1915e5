/*
 * Unchecked exception for UUID text that cannot be parsed.
 */
package com.dalralin.util.uuid;

public class UUIDFormatException extends IllegalArgumentException {
	public UUIDFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Checked exception that carries only a message.
 */
package com.dalralin.util;

public class InvalidArgumentException extends Exception {
	public InvalidArgumentException(String message) {
		super(message);
	}
}

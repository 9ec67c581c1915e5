/*
 * Checked exception with an optional message.
 */
package com.dalralin.util.web;

public class InvalidTransIDException extends Exception {
	public InvalidTransIDException() {
	}

	public InvalidTransIDException(String message) {
		super(message);
	}
}

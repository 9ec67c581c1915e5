/*
 * Checked exception with an optional message.
 */
package com.dalralin.util.web;

public class InvalidUserException extends Exception {
	public InvalidUserException() {
	}

	public InvalidUserException(String message) {
		super(message);
	}
}

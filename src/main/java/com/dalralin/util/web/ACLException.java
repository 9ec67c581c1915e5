/*
 * Checked exception with an optional message.
 */
package com.dalralin.util.web;

public class ACLException extends Exception {
	public ACLException() {
	}

	public ACLException(String message) {
		super(message);
	}
}

/*
 * A checked exception, with or without a message, that WebScreen.checkErrors declares.
 */
package com.dalralin.util.web;

public class WebDisplayErrorException extends Exception {
	public WebDisplayErrorException() {
	}

	public WebDisplayErrorException(String message) {
		super(message);
	}
}

/*
 * Checked exception that UIOption.validate throws, carrying a message that says why form input was
 * rejected.
 */
package com.dalralin.backup.server.web.option;

public class UIInputValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public UIInputValidationException(String message) {
		super(message);
	}
}

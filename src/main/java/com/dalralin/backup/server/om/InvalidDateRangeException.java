/*
 * A checked exception carrying only a message for a rejected date range.
 */
package com.dalralin.backup.server.om;

public class InvalidDateRangeException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidDateRangeException(String message) {
		super(message);
	}
}

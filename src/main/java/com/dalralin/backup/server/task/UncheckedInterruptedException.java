/*
 * Unchecked, so it passes through methods that lack a throws clause; both constructors just hand
 * the message and cause to RuntimeException.
 */
package com.dalralin.backup.server.task;

/** A task interrupt thrown where InterruptedException can't be declared. */
public class UncheckedInterruptedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UncheckedInterruptedException(String message) {
		super(message);
	}

	public UncheckedInterruptedException(String message, Throwable cause) {
		super(message, cause);
	}
}

package com.dalralin.backup.server.task;

/** Thrown when the global task signal (server stop) is set. */
public class GlobalTaskSignalInterruptedException extends UncheckedInterruptedException {
	private static final long serialVersionUID = 1L;

	public GlobalTaskSignalInterruptedException(String message) {
		super(message);
	}
}

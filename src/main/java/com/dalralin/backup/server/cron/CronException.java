/*
 * Its three constructors pass a message, a cause, or both straight through to ServerException.
 */
package com.dalralin.backup.server.cron;

import com.dalralin.util.ServerException;

/** A scheduler failure. */
public class CronException extends ServerException {
	private static final long serialVersionUID = 1L;

	/** Read by the scheduler's loops; stays false. */
	public static boolean shortCircuit = false;

	public CronException(String message) {
		super(message);
	}

	public CronException(String message, Throwable cause) {
		super(message, cause);
	}

	public CronException(Throwable cause) {
		super(cause);
	}
}

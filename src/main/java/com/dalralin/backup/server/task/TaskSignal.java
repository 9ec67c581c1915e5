/*
 * Tasks poll their own signal through checkInterrupt(), which checks the shared global signal
 * first. Each instance's monitor guards its flags; kill and stop stay set until reset(), and a
 * later setter replaces the message.
 */
package com.dalralin.backup.server.task;

/** The kill/stop request a running task polls; one global signal stops every task. */
public class TaskSignal {
	private static final TaskSignal global = new TaskSignal();

	private boolean kill;
	private boolean stop;
	private String message;

	public static TaskSignal getGlobalTaskSignal() {
		return global;
	}

	public static void checkGlobalInterrupt() {
		if (global.isSignalSet())
			throw new GlobalTaskSignalInterruptedException(global.getMessage());
	}

	public void checkInterrupt() throws InterruptedException {
		checkGlobalInterrupt();
		if (isSignalSet())
			throw new InterruptedException(getMessage());
	}

	public synchronized boolean isSignalSet() {
		return kill || stop;
	}

	public synchronized boolean isKill() {
		return kill;
	}

	public synchronized boolean isStop() {
		return stop;
	}

	/** No caller raises a quota signal. */
	public boolean isQuotaExceeded() {
		return false;
	}

	public synchronized void setSigKill(String message) {
		kill = true;
		this.message = message;
	}

	public synchronized void setSigStop(String message) {
		stop = true;
		this.message = message;
	}

	public synchronized String getMessage() {
		return message;
	}

	public synchronized void reset() {
		kill = stop = false;
		message = null;
	}

	public synchronized void copyTo(TaskSignal other) {
		synchronized (other) {
			other.kill = kill;
			other.stop = stop;
			other.message = message;
		}
	}

	@Override
	public synchronized String toString() {
		// With no message set, the text ends in null.
		return (kill ? "kill " : "") + (stop ? "stop " : "") + message;
	}
}

/*
 * Adds up timed intervals; started is -1 while stopped.
 */
package com.dalralin.util;

/** Sums the milliseconds between each start() and stop(). */
public class Stopwatch {
	private long started = -1;
	private long elapsed;

	public void start() {
		started = System.currentTimeMillis();
	}

	public void stop() {
		if (started >= 0) {
			// Start at 1000 and stop at 1250, then start at 2000 and stop at 2100: elapsed is 350.
			elapsed += System.currentTimeMillis() - started;
			started = -1;
		}
	}

	public long getElapsed() {
		return elapsed;
	}
}

/*
 * Counts the tasks of one queue that are running, under a lock, against a fixed maximum. acquire
 * never checks the maximum and release never checks for zero, so callers test hasCapacity before
 * acquiring and pair every acquire with one release.
 */
package com.dalralin.backup.server.cron;

import org.apache.log4j.Logger;

public class DefaultTaskThrottle implements TaskThrottle {
	private static final Logger log = Logger.getLogger(DefaultTaskThrottle.class);
	private final int type;
	private final String name;
	private final int max;
	private int used;

	public DefaultTaskThrottle(int type, String name, int max) {
		this.type = type;
		this.name = name;
		this.max = max;
	}

	public synchronized void acquire() {
		used++;
	}

	public synchronized void release() {
		used--;
	}

	public synchronized int getUsed() {
		return used;
	}

	public int getMax() {
		return max;
	}

	public synchronized boolean hasCapacity() {
		return used < max;
	}

	/**
	 * Needs room both here and in the combined total: with 2 tasks used here and 3 in the other
	 * throttle, max 6 gives 5 < 6 and is free, while max 5 is refused and logs "2+3/5" at debug.
	 */
	public boolean hasCapacityShared(TaskThrottle other, String name, int max) {
		boolean free = hasCapacity() && getUsed() + other.getUsed() < max;
		if (!free && log.isDebugEnabled()) {
			log.debug(type + " " + this.name + " " + name + " " + getUsed() + "+" + other.getUsed() + "/" + max);
		}
		return free;
	}
}

/*
 * Implemented by DefaultTaskThrottle and used by the queue workers before they take a task.
 */
package com.dalralin.backup.server.cron;

/** Counts the running tasks of one queue against its maximum. */
public interface TaskThrottle {
	void acquire();

	void release();

	int getUsed();

	int getMax();

	boolean hasCapacity();

	/** Capacity here, and with the other throttle's tasks counted in, fewer than max together. */
	boolean hasCapacityShared(TaskThrottle other, String name, int max);
}

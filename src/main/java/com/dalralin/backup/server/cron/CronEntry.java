/*
 * A mutable holder with no checks: index, time in milliseconds and task all start at zero or null
 * until their setters are called.
 */
package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.om.ScheduledTask;

/** One point in Cron's timetable: when, which scheduled task, and its index. */
public class CronEntry {
	private int index;
	private long timeMillis;
	private ScheduledTask task;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public long getTimeMillis() {
		return timeMillis;
	}

	public void setTimeMillis(long timeMillis) {
		this.timeMillis = timeMillis;
	}

	public ScheduledTask getTask() {
		return task;
	}

	public void setTask(ScheduledTask task) {
		this.task = task;
	}
}

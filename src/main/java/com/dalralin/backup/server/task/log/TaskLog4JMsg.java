/*
 * Plain pairing of a run ID and text; toString() gives, for example, 42: Deleted 3 task runs,
 * which appenders other than TaskLogAppender print.
 */
package com.dalralin.backup.server.task.log;

/** A log4j message belonging to a task run; {@link TaskLogAppender} stores it with the run. */
public class TaskLog4JMsg {
	private final long taskRunID;
	private final String msg;

	public TaskLog4JMsg(long taskRunID, String msg) {
		this.taskRunID = taskRunID;
		this.msg = msg;
	}

	public long getTaskRunID() {
		return taskRunID;
	}

	public String getMessage() {
		return msg;
	}

	@Override
	public String toString() {
		return taskRunID + ": " + msg;
	}
}

/*
 * Removes task runs older than DAYS_KEPT days through TaskRunPeer and writes the number removed to
 * this run's own log as a TaskLog4JMsg.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRunPeer;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import org.apache.log4j.Logger;

/** System task: deletes task runs (and their logs) older than {@link #DAYS_KEPT} days. */
public class LogCleanupTask extends SimpleTask {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(LogCleanupTask.class);
	static final int DAYS_KEPT = 30;

	public LogCleanupTask() {
		// No host lock is taken; as a system task that can't be deleted, it carries the fixed
		// permission list { -1 }.
		super("Log Cleanup", TYPE_FAST_TASK, false, new int[] { -1 });
	}

	@Override
	protected void work() throws ServerException {
		int n = TaskRunPeer.doDeleteAllOlderThan(DAYS_KEPT);
		log.info(new TaskLog4JMsg(run.getTaskRunID(), "Deleted " + n + " task runs"));
	}

	@Override
	public boolean isSystemTask() {
		return true;
	}

	@Override
	public boolean isDeletableTask() {
		return false;
	}
}

package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRunPeer;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import org.apache.log4j.Logger;

/** Deletes a host's task runs (and their logs) older than {@link LogCleanupTask#DAYS_KEPT}; weekly per host. */
public class HostLogCleanupTask extends SimpleTask {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(HostLogCleanupTask.class);

	public HostLogCleanupTask() {
		super("Host Log Cleanup", TYPE_FAST_TASK, false, new int[] { 4 });
	}

	/** New hosts get a weekly log cleanup. */
	public static boolean getCreateLogCleanupTaskForNewHosts() {
		return true;
	}

	@Override
	protected void work() throws ServerException {
		int n = TaskRunPeer.doDeleteAllOlderThanByHost(run.getHostID(), LogCleanupTask.DAYS_KEPT);
		log.info(new TaskLog4JMsg(run.getTaskRunID(), "Deleted " + n + " task runs"));
	}
}

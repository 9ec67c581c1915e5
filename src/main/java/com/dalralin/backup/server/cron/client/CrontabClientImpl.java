/*
 * Hands tasks directly to this server's TaskScheduler singleton, so it is useful only on the
 * standalone and control servers, where main starts the scheduler.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.TaskScheduler;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskForSet;

public class CrontabClientImpl implements CrontabClient {
	public long newTask(Host host, Task task, ScheduledTask scheduledTask, String runBy, String passphrase) throws CronException {
		// Only TaskForSet tasks receive the passphrase; for any other task it is dropped.
		if (task instanceof TaskForSet) {
			((TaskForSet) task).setPassphrase(passphrase);
		}
		// Returns whatever long submit produces, and passes false for its fourth argument in every
		// case.
		return TaskScheduler.getInstance().submit(host, task, scheduledTask, false, runBy);
	}

	/** Wakes Cron so that it reloads the scheduled tasks. */
	public void interruptCronDaemon() throws CronException {
		TaskScheduler.getInstance().shutdownScheduler();
	}
}

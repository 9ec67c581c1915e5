/*
 * Takes a task to be scheduled together with who ran it and a passphrase, and wakes the scheduler
 * daemon. CrontabClientFactory decides whether calls run locally or through RPC.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.Task;

/** Hands tasks to the scheduler of the node that runs the scheduler. */
public interface CrontabClient {
	long newTask(Host host, Task task, ScheduledTask scheduledTask, String runBy, String passphrase) throws CronException;

	void interruptCronDaemon() throws CronException;
}

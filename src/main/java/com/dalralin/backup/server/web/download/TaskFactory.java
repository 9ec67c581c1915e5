/*
 * Builds a ScheduledTask for a host: named by the host name, running a new HostInitTask under a
 * new Recurrence.
 */
package com.dalralin.backup.server.web.download;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.HostInitTask;

import edu.columbia.cpl.Recurrence;

public class TaskFactory {
	/** A one-time task that discovers the host's devices. */
	public static ScheduledTask createHostDiscoveryTask(Host host) {
		Recurrence once = new Recurrence();
		once.setFrequency(7);
		return new ScheduledTask(host.getHostName(), host, new HostInitTask(), once, true);
	}
}

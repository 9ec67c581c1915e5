/*
 * Walks every host in host-name order, resyncing its disk usage from its sets and logging a
 * warning to the run's log when usage exceeds its quota. Nothing is stopped or changed beyond the
 * resync.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.HostPeer;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.util.Iterator;

import org.apache.log4j.Logger;

/** System task: brings every host's disk usage in line with its disk safes and warns of hosts over quota. */
public class SystemQuotaCheckTask extends SimpleTask {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(SystemQuotaCheckTask.class);

	public SystemQuotaCheckTask() {
		super("System Quota Check", TYPE_FAST_TASK, false, new int[] { -1 });
	}

	@Override
	protected void work() throws ServerException, InterruptedException {
		Iterator hosts;
		try {
			// If there are no hosts, the run ends OK at once.
			hosts = HostPeer.doGetAllOrderByHostName(0, Integer.MAX_VALUE).iterator();
		} catch (OMNotFoundException e) {
			return;
		}
		while (hosts.hasNext()) {
			signal.checkInterrupt();
			Host host = (Host) hosts.next();
			host.syncDiskUsageWithSets();
			// Usage is compared only after the resync and only for hosts with a quota, and the
			// test is strict: usage equal to the quota draws no warning.
			if (host.hasQuota() && host.getUsage() > host.getQuota().getQuota())
				log.warn(new TaskLog4JMsg(run.getTaskRunID(), "Host " + host.getHostName() + " is over its quota"));
		}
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

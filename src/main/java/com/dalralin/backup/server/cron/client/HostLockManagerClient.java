/*
 * Declares the calls that take and release a per-host lock for a task run; every call names both
 * the host and the run, so a release only frees a lock that same run holds.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.util.uuid.UUID;

/** Keeps at most one locking task run per host. */
public interface HostLockManagerClient {
	boolean addLock(UUID hostID, long taskRunID) throws CronException;

	void removeLock(UUID hostID, long taskRunID) throws CronException;
}

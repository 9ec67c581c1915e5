/*
 * Keeps host locks in one map from host id to the run id that holds it, guarded by synchronizing
 * on that map. addLock succeeds for a free host or the current holder, and removeLock frees the
 * host only for its holder. Because the map is static, every instance shares the same locks.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.util.uuid.UUID;

import java.util.HashMap;
import java.util.Map;

public class HostLockManagerClientImpl implements HostLockManagerClient {
	// Static: the RPC server makes a handler instance per call.
	private static final Map<UUID, Long> locks = new HashMap<UUID, Long>();

	/** True if the run now holds the host's lock (or already did); false while another run holds it. */
	public boolean addLock(UUID hostID, long taskRunID) throws CronException {
		synchronized (locks) {
			Long holder = locks.get(hostID);
			// Example: run 5 holds host A, so addLock(A, 9) returns false and leaves the map
			// alone, while addLock(A, 5) puts 5 again and returns true; removeLock(A, 9) likewise
			// leaves run 5 holding A.
			if (holder != null && holder.longValue() != taskRunID) {
				return false;
			}
			locks.put(hostID, Long.valueOf(taskRunID));
			return true;
		}
	}

	/** Frees the host if this run holds it. */
	public void removeLock(UUID hostID, long taskRunID) throws CronException {
		synchronized (locks) {
			Long holder = locks.get(hostID);
			if (holder != null && holder.longValue() == taskRunID) {
				locks.remove(hostID);
			}
		}
	}
}

/*
 * A daemon thread that calls startCrontab, or shutdownCrontab for a waiting starter, on one worker
 * node, then removes itself from the caller's Vector. The factories return threads that are not
 * yet started. A caller must add a thread to the Vector before starting it, or its removal could
 * come first and leave a stale entry.
 */
package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.om.ClusterNode;

import java.util.Vector;

import org.apache.log4j.Logger;

/** Threads that start (or, for the waiting one, stop) the scheduler of a worker node and then take themselves off the given list. */
public class ClusterNodeWorkerStarter extends Thread {
	private static final Logger log = Logger.getLogger(ClusterNodeWorkerStarter.class);
	private final ClusterNode node;
	private final Vector starters;
	private final boolean shutdown;

	private ClusterNodeWorkerStarter(ClusterNode node, Vector starters, boolean shutdown) {
		this.node = node;
		this.starters = starters;
		this.shutdown = shutdown;
		setDaemon(true);
	}

	public static Thread createStarter(ClusterNode node, Vector starters) {
		return new ClusterNodeWorkerStarter(node, starters, false);
	}

	public static Thread createWaitingStarter(ClusterNode node, Vector starters) {
		return new ClusterNodeWorkerStarter(node, starters, true);
	}

	@Override
	public void run() {
		try {
			if (shutdown) {
				node.getWorkerServerClient().shutdownCrontab();
			} else {
				node.getWorkerServerClient().startCrontab();
			}
		} catch (Exception e) {
			log.error(node.getFullName(), e);
		} finally {
			// Runs whether the call succeeded or threw, so the Vector always shrinks once the work
			// is done; because Vector's methods are synchronized, several starters can remove
			// themselves at the same time.
			starters.remove(this);
		}
	}
}

/*
 * A queue worker whose capacity test also counts another throttle's running tasks against a shared
 * maximum, so two queues together never start more tasks than sharedMax.
 */
package com.dalralin.backup.server.cron;

import shaded.lib.util.concurrent.sync.collections.BlockingChannel;

/** A queue worker whose queue shares a maximum with another queue's throttle. */
public class TaskQueueTransferWorker extends TaskQueueWorker {
	private final TaskThrottle shared;
	private final String sharedName;
	private final int sharedMax;

	public TaskQueueTransferWorker(TaskScheduler scheduler, BlockingChannel queue, TaskThrottle own, TaskThrottle shared, String sharedName, int sharedMax) {
		super(scheduler, queue, own);
		this.shared = shared;
		this.sharedName = sharedName;
		this.sharedMax = sharedMax;
	}

	/**
	 * With 1 task running here, 2 in the shared throttle and sharedMax 3, the total is 3, which is
	 * not below 3, so this worker waits even if its own throttle has room.
	 */
	@Override
	protected boolean hasCapacity() {
		return throttle.hasCapacityShared(shared, sharedName, sharedMax);
	}
}

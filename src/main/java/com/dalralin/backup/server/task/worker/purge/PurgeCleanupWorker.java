/*
 * A PurgeWorker under its own type; it adds nothing, so its work is PurgeWorker's.
 */
package com.dalralin.backup.server.task.worker.purge;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;

import java.util.Vector;

/** A backup's cleanup of its partitions: the purge of their unfinished incrementals. */
public class PurgeCleanupWorker extends PurgeWorker {
	/**
	 * The partition keys go straight to PurgeWorker unchanged.
	 */
	public PurgeCleanupWorker(TaskSignal signal, TaskRun run, Vector partitionKeys) {
		super(signal, run, partitionKeys);
	}
}

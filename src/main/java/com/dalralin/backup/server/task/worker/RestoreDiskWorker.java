/*
 * Only passes its arguments to PartitionRestoreWorker and inherits its doWork, which throws a
 * ServerException naming the source and target devices; setRestoreTarget is inherited as well.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.util.RestoreDevices;

/** Restore of an MD or LVM disk's layout; like {@link PartitionRestoreWorker}, its agent exchange is not known. */
public class RestoreDiskWorker extends PartitionRestoreWorker {
	public RestoreDiskWorker(TaskSignal signal, TaskRun run, long setID, Disk disk, int restoreID, RestoreDevices devices) {
		super(signal, run, setID, disk, restoreID, devices);
	}
}

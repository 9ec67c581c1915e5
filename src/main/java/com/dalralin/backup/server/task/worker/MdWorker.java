/*
 * Only passes its arguments to PartTableWorker and inherits its doWork, so running it throws the
 * same ServerException naming the disk.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;

/** Backup of an MD or LVM disk's layout; like {@link PartTableWorker}, its agent exchange is not known. */
public class MdWorker extends PartTableWorker {
	public MdWorker(TaskSignal signal, TaskRun run, Disk disk, IncrementalGroup group) {
		super(signal, run, disk, group);
	}
}

/*
 * Task worker whose doWork always throws a ServerException naming the disk's device path, so a run
 * that reaches it fails instead of ending quietly. disk and group are protected so that subclasses
 * such as MdWorker can reach them.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;

/** Backup of a disk's partition table. No file of the tree carries its agent exchange, so it fails saying so. */
public class PartTableWorker extends TaskWorker {
	protected final Disk disk;
	protected final IncrementalGroup group;

	public PartTableWorker(TaskSignal signal, TaskRun run, Disk disk, IncrementalGroup group) {
		super(signal, run);
		this.disk = disk;
		this.group = group;
	}

	@Override
	public void doWork() throws ServerException {
		throw new ServerException("The agent exchange of the disk-level backup is not known; disk " + disk.getDevicePath() + " is not backed up");
	}
}

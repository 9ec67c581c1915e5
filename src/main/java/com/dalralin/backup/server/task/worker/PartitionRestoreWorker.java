/*
 * Task worker that holds a restore's settings: set id, disk, restore id, device pair and restore
 * target. Its doWork always throws a ServerException naming the source and target devices.
 * setRestoreTarget can replace the target after construction. Until it is called, sameHost is true
 * and the alternate host id and name are null.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

/** Restore of a disk's partition table. No file of the tree carries its agent exchange, so it fails saying so. */
public class PartitionRestoreWorker extends TaskWorker {
	protected final long setID;
	protected final Disk disk;
	protected final int restoreID;
	protected final RestoreDevices devices;
	/**
	 * Defaults to the same host; setRestoreTarget replaces all three target fields together.
	 */
	protected boolean sameHost = true;
	protected UUID altHostID;
	protected String altHostName;

	public PartitionRestoreWorker(TaskSignal signal, TaskRun run, long setID, Disk disk, int restoreID, RestoreDevices devices) {
		super(signal, run);
		this.setID = setID;
		this.disk = disk;
		this.restoreID = restoreID;
		this.devices = devices;
	}

	public void setRestoreTarget(boolean sameHost, UUID altHostID, String altHostName) {
		this.sameHost = sameHost;
		this.altHostID = altHostID;
		this.altHostName = altHostName;
	}

	@Override
	public void doWork() throws ServerException {
		// devices must not be null, or building this message throws a NullPointerException before
		// the ServerException.
		throw new ServerException("The agent exchange of the disk-level restore is not known; " + devices.getFromDev()
				+ " is not restored to " + devices.getToDev());
	}
}

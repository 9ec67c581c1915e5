package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.PartitionPeer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.task.worker.purge.PurgeWorker;
import com.dalralin.util.ServerException;

import java.util.Vector;

/** Frees a disk safe's space held by unfinished incrementals of the host's enabled partitions, then resyncs the usage. */
public class ShrinkTask extends SimpleTask {
	private static final long serialVersionUID = 1L;
	public static final int[] REQUIRED_PERMISSIONS = { 4 };

	private final long setID;

	public ShrinkTask(Set set) {
		this(set.getSetID());
	}

	public ShrinkTask(long setID) {
		super("Shrink Disk Safe", TYPE_FAST_TASK, true, REQUIRED_PERMISSIONS);
		this.setID = setID;
	}

	public long getSetID() {
		return setID;
	}

	@Override
	protected void work() throws ServerException, InterruptedException {
		// PurgeWorker works on the host's active disk safe
		new PurgeWorker(signal, run, new Vector(PartitionPeer.doGetAllPathsByHostEnabled(run.getHost(), 0, Integer.MAX_VALUE))).doWork();
		run.getHost().syncDiskUsageWithSets();
	}
}

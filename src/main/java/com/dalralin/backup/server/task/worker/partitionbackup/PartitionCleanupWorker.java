/*
 * Specialises the purge package's MultiDeviceWorker by supplying its device lookup: device fetches
 * a partition by path and host through the peer client factory. The superclass does the rest of
 * the work over the partitions passed in.
 */
package com.dalralin.backup.server.task.worker.partitionbackup;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.purge.MultiDeviceWorker;
import com.dalralin.util.ServerException;

import java.util.Vector;

/** The block-store backup's cleanup: each partition's unfinished last incremental goes. */
public class PartitionCleanupWorker extends MultiDeviceWorker {
	public PartitionCleanupWorker(TaskSignal signal, TaskRun run, Vector partitions) {
		super(signal, run, partitions);
	}

	@Override
	protected BaseDevice device(String path, Host host) throws ServerException {
		return PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(path, host);
	}
}

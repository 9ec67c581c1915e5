/*
 * Loads the disk safe for the run's host. For each device path given through
 * setPartitionDevicePaths, it loads that partition, gets its file layer and releases it in a
 * finally block. With setVerifyLastIncremental(true) it also fails the run when the layer lacks
 * the last finished incremental of that safe and partition. Both setters must be called before the
 * run starts.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.partition.FileLayerManager;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.IncrementalPeer;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/** Opens the disk safe's layer of each given partition (a dirty one raises the repair) and, if asked, checks the last incremental's file is there. */
public class VerifyDiskSafeTask extends SimpleTask {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(VerifyDiskSafeTask.class);

	private final long setID;
	/**
	 * Starts empty, so with no paths set the run verifies nothing and ends OK; elements are read
	 * as String device paths.
	 */
	private Vector partitionDevicePaths = new Vector();
	private boolean verifyLastIncremental;

	public VerifyDiskSafeTask(long setID) {
		super("Verify Disk Safe", TYPE_FAST_TASK, true, new int[] { 4 });
		this.setID = setID;
	}

	public void setPartitionDevicePaths(Vector partitionDevicePaths) {
		this.partitionDevicePaths = partitionDevicePaths;
	}

	public void setVerifyLastIncremental(boolean verifyLastIncremental) {
		this.verifyLastIncremental = verifyLastIncremental;
	}

	@Override
	protected void work() throws ServerException, InterruptedException {
		Host host = run.getHost();
		Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
		for (Iterator it = partitionDevicePaths.iterator(); it.hasNext();) {
			signal.checkInterrupt();
			Partition partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK((String) it.next(), host);
			PartitionFileLayer layer = FileLayerManager.getInstance().getFileLayer(host, set, partition, true);
			try {
				// The last incremental is looked up only when the flag is set; a missing one
				// throws and stops the remaining partitions.
				if (verifyLastIncremental && !layer.hasIncremental(IncrementalPeer.doGetLastFinishedSetPartition(set, partition)))
					throw new ServerException("The last incremental of " + partition.getDevicePath() + " is missing");
			} finally {
				FileLayerManager.getInstance().release(layer);
			}
			// Logged only after the partition passes, by which time its layer has already been
			// released.
			log.info(new TaskLog4JMsg(run.getTaskRunID(), "Verified " + partition.getDevicePath()));
		}
	}
}

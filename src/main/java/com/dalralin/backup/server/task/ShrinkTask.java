/*
 * Loads the disk safe for the run's host and walks the host's partitions. For each partition with
 * data in that safe, it opens the partition layer and trims every data file. Freed bytes are
 * released to a QuotaTracker. Finally blocks return each layer to FileLayerManager and close the
 * tracker, and at the end the host's disk usage is resynced from its sets.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.journal.PagedFileLayer;
import com.dalralin.backup.server.filelayer.partition.FileLayerManager;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.PartitionPeer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;

import java.util.Iterator;

/** Shrinks the given disk safe: each data file of its partitions drops its trailing free pages; the space goes back to the quota. */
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
		Host host = run.getHost();
		Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
		Iterator partitions;
		try {
			// If the host has no partitions, the run ends OK before any quota tracker opens and
			// without the usage resync.
			partitions = PartitionPeer.doGetAllHost(host, 0, Integer.MAX_VALUE).iterator();
		} catch (OMNotFoundException e) {
			return;
		}
		QuotaTracker quota = new QuotaTracker(signal, set, true);
		try {
			while (partitions.hasNext()) {
				signal.checkInterrupt();
				Partition partition = (Partition) partitions.next();
				try {
					// Called only as a test: a partition with no incremental in this safe throws
					// and is skipped.
					partition.getLastIncrementalForSet(set);
				} catch (OMNotFoundException e) {
					continue; // nothing of it in this disk safe
				}
				PartitionFileLayer layer = FileLayerManager.getInstance().openPartition(host, set, partition, true);
				try {
					for (int i = 0; i < FileLayerManager.getDataFileCount(layer); i++) {
						PagedFileLayer data = FileLayerManager.getDataFile(layer, i);
						data.ensureLoaded();
						// The page count is widened to long before multiplying, so 100,000 pages
						// of 65,536 bytes gives 6,553,600,000 instead of overflowing int.
						quota.release((long) data.trimTrailingPages() * data.getPageLength());
					}
				} catch (InvalidArgumentException e) {
					throw new ServerException(e);
				} finally {
					FileLayerManager.getInstance().release(layer);
				}
			}
		} finally {
			quota.close();
		}
		// Reached only when every partition is done; an interrupt or error skips the resync,
		// though the quota tracker is still closed.
		host.syncDiskUsageWithSets();
	}
}

/*
 * Walks the device paths given to the constructor and looks up each device's latest incremental in
 * the host's active disk safe. When that incremental is unfinished, it removes the incremental's
 * file, its data-file rows, whatever IncrementalCleaner clears, and then its own row. One
 * QuotaTracker spans the whole run, so each freed byte count is given back as it goes. The tracker
 * is closed in a finally block even when a device fails. Devices with no incremental, or with a
 * finished one, are left untouched.
 */
package com.dalralin.backup.server.task.worker.purge;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/** Cleanup after a backup: each device's unfinished last incremental goes, with its file, MySQL data and rows. */
public class MultiDeviceWorker extends TaskWorker {
	private static final Logger log = Logger.getLogger(MultiDeviceWorker.class);

	/**
	 * Device paths as Strings; doWork casts each element, so an element of any other type throws
	 * ClassCastException.
	 */
	private final Vector disks;

	public MultiDeviceWorker(TaskSignal signal, TaskRun run, Vector disks) {
		super(signal, run);
		this.disks = disks;
	}

	/** The device of a path: a disk here. */
	protected BaseDevice device(String path, Host host) throws ServerException {
		// Subclasses can override this to look paths up as another kind of device; doWork only
		// needs a BaseDevice back.
		return PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(path, host);
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		Host host = run.getHost();
		Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(host.getActiveSetID(), host);
		QuotaTracker quota = new QuotaTracker(signal, set, true);
		try {
			File dir = PartitionFileLayer.getSetDirectory(host, set, set.getStorageDisk(), false);
			for (Iterator it = disks.iterator(); it.hasNext();) {
				// Checked once per device, so a stop request takes effect between devices; devices
				// already handled stay removed.
				signal.checkInterrupt();
				BaseDevice disk = device((String) it.next(), host);
				Incremental inc;
				try {
					inc = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastSetBaseDevice(set, disk);
				} catch (OMNotFoundException e) {
					continue;
				}
				if (inc.isIncrementalFinished())
					continue;
				File f = PartitionFileLayer.getIncrementalFile(inc, host);
				// Read before deleting, because a deleted or absent file reports length 0; an
				// absent file therefore releases nothing.
				long length = f.length();
				if (f.exists() && !f.delete())
					throw new ServerException("Can't delete " + f);
				quota.release(length);
				PeerClientFactory.getPeerClientFactory().getOmDataFilePeerClient().doDeleteAllSetDevice(set, disk);
				IncrementalCleaner.clean(signal, run, set, dir, inc, quota);
				// The incremental's row is deleted last, so a failure in any earlier step leaves
				// the row in place as the device's unfinished last incremental.
				PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doDelete(inc);
				log.info(new TaskLog4JMsg(run.getTaskRunID(), "Removed the unfinished incremental of " + disk.getDevicePath()));
			}
		} finally {
			quota.close();
		}
	}
}

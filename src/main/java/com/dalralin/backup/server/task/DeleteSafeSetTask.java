package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.IncrementalPeer;
import com.dalralin.backup.server.om.OMDataFilePeer;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.SetPeer;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.File;

import org.apache.log4j.Logger;

/** Deletes a disk safe marked deleted, files and rows; retried later while it fails. */
public class DeleteSafeSetTask extends RetryingTask {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(DeleteSafeSetTask.class);
	private static final String NAME = "Delete Disk Safe";

	private final long setID;

	public DeleteSafeSetTask(long setID) {
		this.setID = setID;
	}

	public long getSetID() {
		return setID;
	}

	/** Deletes the set's directory (when withFiles) and its rows. */
	static void deleteSet(TaskSignal signal, Set set, boolean withFiles) throws ServerException, InterruptedException {
		if (withFiles)
			delete(signal, PartitionFileLayer.getSetDirectory(set.getHost(), set, set.getStorageDisk(), false));
		OMDataFilePeer.doDeleteAllSet(set);
		IncrementalPeer.doDeleteAllBySet(set);
		Peer.doDelete(set);
	}

	private static void delete(TaskSignal signal, File f) throws ServerException, InterruptedException {
		signal.checkInterrupt();
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(signal, c);
		if (f.exists() && !f.delete())
			throw new ServerException("Can't delete " + f);
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		boolean scheduled = run.getScheduledTask() != null;
		try {
			deleteSet(signal, SetPeer.doGetByPKIncludeDeleted(setID, run.getHost()), true);
		} catch (ServerException e) {
			taskError(e);
			if (scheduled)
				rescheduleForLater();
			return run;
		}
		log.info(new TaskLog4JMsg(run.getTaskRunID(), "Deleted disk safe " + setID));
		if (scheduled)
			removeScheduledTask();
		setStateFinishedOK();
		return run;
	}

	@Override
	protected TaskRun cleanupTask() {
		return run;
	}

	@Override
	public String getTaskName() {
		return NAME;
	}

	@Override
	public String getTaskDescription() {
		return NAME;
	}

	@Override
	public String getClassName() {
		return getClass().getName();
	}

	@Override
	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	@Override
	public boolean needsTaskLock() {
		return true;
	}

	@Override
	public int[] getRequiredPermissions() {
		return new int[] { 4 };
	}

	@Override
	public String toString() {
		return NAME + " " + setID;
	}
}

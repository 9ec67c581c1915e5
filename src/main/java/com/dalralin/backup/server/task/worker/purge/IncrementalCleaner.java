/*
 * Purges MySQL incremental records and their data through MysqlPurger, in two ways. As a task
 * worker, doWork finds the run host's set directory and purges every MySQL incremental of the
 * given partition and set whose flags lack DONE, under a QuotaTracker it opens and always closes.
 * The static clean purges those belonging to one incremental, using a directory and tracker that
 * the caller owns. Both pass a query result's iterator to purgeAll, which purges in order and
 * stops at the first failure.
 */
package com.dalralin.backup.server.task.worker.purge;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLIncrementalPeer;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.Iterator;

/** Removes the MySQL data hanging off incrementals: of one incremental, or every unfinished one of a partition. */
public class IncrementalCleaner extends TaskWorker {
	/** Flag the purge code reads; stays false. */
	public static boolean unsupported;

	/** The flag MYSQLIncremental gets once its backup completed. */
	private static final int DONE = 1;

	private final Set set;
	private final Partition partition;

	public IncrementalCleaner(TaskSignal signal, TaskRun run, Set set, Partition partition) {
		super(signal, run);
		this.set = set;
		this.partition = partition;
	}

	/** Purges the partition's MySQL incrementals that never completed. */
	@Override
	public void doWork() throws ServerException, InterruptedException {
		Host host = run.getHost();
		// The tracker is created here, so this method closes it in its finally block even when the
		// lookup or a purge fails.
		QuotaTracker quota = new QuotaTracker(signal, set, true);
		// An OMNotFoundException means there is nothing to purge and is swallowed; any other
		// failure propagates after the tracker is closed.
		try {
			File dir = PartitionFileLayer.getSetDirectory(host, set, set.getStorageDisk(), false);
			purgeAll(signal, run, set, MYSQLIncrementalPeer.doGetAllByHostPartitionSetNotFlags(host, set, partition, DONE, 0, Integer.MAX_VALUE).iterator(), dir, quota);
		} catch (OMNotFoundException e) {
			// none
		} finally {
			quota.close();
		}
	}

	/** Purges the MySQL incrementals of one incremental. */
	public static void clean(TaskSignal signal, TaskRun run, Set set, File dir, Incremental incremental, QuotaTracker quota)
			throws ServerException, InterruptedException {
		// The caller owns quota here, so it is not closed. Finding no MySQL incrementals counts as
		// success.
		try {
			purgeAll(signal, run, set, MYSQLIncrementalPeer.doGetAllByIncremental(incremental, 0, Integer.MAX_VALUE).iterator(), dir, quota);
		} catch (OMNotFoundException e) {
			// none
		}
	}

	private static void purgeAll(TaskSignal signal, TaskRun run, Set set, Iterator it, File dir, QuotaTracker quota)
			throws ServerException, InterruptedException {
		// A failing purge throws out of the loop, leaving the records after it unpurged.
		while (it.hasNext())
			MysqlPurger.purge(signal, run, set, dir, (MYSQLIncremental) it.next(), quota);
	}
}

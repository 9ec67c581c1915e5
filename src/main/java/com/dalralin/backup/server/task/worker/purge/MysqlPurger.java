/*
 * Deletes every file in the given directory whose name starts with the incremental's file name,
 * returning each file's size to the quota, and then deletes the incremental's row.
 */
package com.dalralin.backup.server.task.worker.purge;

import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.File;

import org.apache.log4j.Logger;

/** Removes a MySQL incremental: its files in the disk safe's directory (giving their space back) and its row. */
public final class MysqlPurger {
	private static final Logger log = Logger.getLogger(MysqlPurger.class);

	private MysqlPurger() {
	}

	public static void purge(TaskSignal signal, TaskRun run, Set set, File dir, MYSQLIncremental incremental, QuotaTracker quota)
			throws ServerException, InterruptedException {
		String name = incremental.getFileName();
		// listFiles returns null when dir is not a readable directory; no file is deleted then,
		// but the row is still removed.
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				// An interrupt here leaves the files already deleted gone and the row kept.
				signal.checkInterrupt();
				if (!f.getName().startsWith(name))
					continue;
				// Taken before delete, since a deleted file reports length 0.
				long length = f.length();
				if (!f.delete())
					throw new ServerException("Can't delete " + f);
				quota.release(length);
			}
		// Runs only after every matching file is gone; a failed delete throws first and keeps the
		// row.
		Peer.doDelete(incremental);
		log.info(new TaskLog4JMsg(run.getTaskRunID(), "Removed MySQL data " + name + " of disk safe " + set.getSetID()));
	}
}

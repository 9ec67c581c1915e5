/*
 * Non-instantiable holder that forwards to the purge package. processIncremental passes its
 * arguments unchanged to MysqlPurger.purge, and the nested MultiDeviceWorker extends the purge
 * package's class of the same name, adding only a constructor. Callers can use either name with
 * the same effect.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.purge.MysqlPurger;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.Vector;

/** The names the block-store backup and PartBackupTask use for the purge classes. */
public final class MysqlBackupTask {
	/**
	 * Private, so the class is used only through its static members.
	 */
	private MysqlBackupTask() {
	}

	public static void processIncremental(TaskSignal signal, TaskRun run, Set set, File dir, MYSQLIncremental incremental,
			QuotaTracker quota) throws ServerException, InterruptedException {
		MysqlPurger.purge(signal, run, set, dir, incremental, quota);
	}

	/**
	 * The superclass is fully qualified because the nested class has the same simple name.
	 */
	public static class MultiDeviceWorker extends com.dalralin.backup.server.task.worker.purge.MultiDeviceWorker {
		public MultiDeviceWorker(TaskSignal signal, TaskRun run, Vector disks) {
			super(signal, run, disks);
		}
	}
}

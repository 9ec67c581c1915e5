/*
 * Hands the CheckedFileList given at construction, with the task's signal and run, to a
 * BackupFileWorker that does the restore; SimpleTask then marks the run finished.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.task.worker.BackupFileWorker;
import com.dalralin.util.ServerException;

/** Restores the checked files of a recovery point to the host's agent. */
public class RestoreFilesTask extends SimpleTask {
	private static final long serialVersionUID = 1L;

	private final CheckedFileList checkedList;

	public RestoreFilesTask(CheckedFileList checkedList) {
		// Holds the host lock for the whole restore.
		super("Restore Files", TYPE_RESTORE_FILES_TASK, true, new int[] { 2 });
		this.checkedList = checkedList;
	}

	@Override
	protected void work() throws ServerException, InterruptedException {
		new BackupFileWorker(signal, run, checkedList).doWork();
	}
}

/*
 * Base for task workers that share a TaskSignal and a TaskRun. Subclasses put their work in
 * doWork. updateProgress forwards progress to the run. If recording it fails, the error is logged
 * and the task keeps running.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;

import org.apache.log4j.Logger;

public abstract class TaskWorker {
	private static Logger logger;
	protected TaskSignal signal;
	protected TaskRun run;

	public TaskWorker(
			final TaskSignal signal, 
			final TaskRun run) {

		this.signal = signal;
		this.run = run;

	}

	public abstract void doWork() throws ServerException, InterruptedException;

	/**
	 * Progress updates never stop the task: both OMException and OMNotFoundException are caught
	 * and logged instead of propagating.
	 */
	protected void updateProgress(final int progress) {
		try {
			this.run.updateProgress(progress);
		} catch (final OMException e) {
			
			// Allow the task to continue
			logger.error(errorMessage, e);
		} catch (final OMNotFoundException e) {
			
			// Allow the task to continue
			logger.error(errorMessage, e);
		}
	}
	
	static{
		logger = Logger.getLogger(TaskWorker.class.getName());
	}
	
	public static int flag;

	/** The same kind of flag under the names BackupFileWorker and FileListWorker read. */
	public static int flowFlag, runCount;
	
	private static final String errorMessage = "";
}

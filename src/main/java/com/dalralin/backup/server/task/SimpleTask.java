/*
 * Base for tasks whose name, queue type, lock flag and permission array are fixed at construction
 * and returned unchanged by Task's getters. executeTask() runs the subclass's work() and then sets
 * the run finished OK unless its state is -1. An exception from work() propagates before any state
 * is set, and cleanupTask() just returns the run.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.ServerException;

/** Plumbing shared by the tasks written here: name, queue type, host lock and permissions fixed per class. */
public abstract class SimpleTask extends Task {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final int type;
	private final boolean lock;
	private final int[] permissions;

	/**
	 * The permission array is kept as given, not copied, so the caller's array and
	 * getRequiredPermissions() share it.
	 */
	protected SimpleTask(String name, int type, boolean lock, int[] permissions) {
		this.name = name;
		this.type = type;
		this.lock = lock;
		this.permissions = permissions;
	}

	/** The task's job; the run ends OK unless the job marked it failed. */
	protected abstract void work() throws ServerException, InterruptedException;

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		work();
		if (run.getRunState() != -1)
			setStateFinishedOK();
		return run;
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	@Override
	public String getTaskName() {
		return name;
	}

	@Override
	public String getTaskDescription() {
		return name;
	}

	@Override
	public String getClassName() {
		return getClass().getName();
	}

	@Override
	public int getTaskType() {
		return type;
	}

	@Override
	public boolean needsTaskLock() {
		return lock;
	}

	@Override
	public int[] getRequiredPermissions() {
		return permissions;
	}

	@Override
	public String toString() {
		return name;
	}
}

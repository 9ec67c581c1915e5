package com.dalralin.backup.server.task;

/** A task deleting stored data; it needs no licence and may delete from the database alone while its node is away. */
public abstract class DeleteTask extends SimpleTask {
	private static final long serialVersionUID = 1L;

	private boolean onlyDeleteFromDB;

	DeleteTask(String name, int[] permissions) {
		super(name, Task.TYPE_FAST_TASK, true, permissions);
	}

	public boolean supportsOnlyDeleteFromDB() {
		return true;
	}

	public boolean isOnlyDeleteFromDB() {
		return onlyDeleteFromDB;
	}

	public void setOnlyDeleteFromDB(boolean onlyDeleteFromDB) {
		this.onlyDeleteFromDB = onlyDeleteFromDB;
	}
}

/*
 * Collects what a MySQL restore needs and hands it all to a MysqlBackupWorker when the run starts:
 * the instance ID, disk safe, incremental and device path given at construction, plus a doc string
 * set later. As a TaskForSet it exposes the set ID and takes a passphrase, and the restore holds
 * the host lock.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.task.worker.MysqlBackupWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

/** Restores a MySQL instance of a recovery point: its files and the chosen config go to the agent. */
public class RestoreDBTask extends SimpleTask implements TaskForSet {
	private static final long serialVersionUID = 1L;
	public static final int[] REQUIRED_PERMISSIONS = { 2 };

	private final String instanceId;
	private final long setID;
	private final long incrementalID;
	private final String devicePath;
	private String instanceDescription;
	private String docString;
	/**
	 * Transient, so a task that is serialized and read back comes with a null passphrase and needs
	 * setPassphrase again.
	 */
	private transient String passphrase;

	public RestoreDBTask(String instanceId, long setID, long incrementalID, String devicePath) {
		super("Restore MySQL", TYPE_RESTORE_TASK, true, REQUIRED_PERMISSIONS);
		this.instanceId = instanceId;
		this.setID = setID;
		this.incrementalID = incrementalID;
		this.devicePath = devicePath;
	}

	@Override
	protected void work() throws ServerException, InterruptedException {
		// The instance ID is kept as text and parsed only here, where it is split into the two
		// 64-bit halves the worker takes.
		UUID id = new UUID(instanceId);
		// the worker's key arguments (its parameter names don't hold) are instance (two halves), set, incremental, device
		new MysqlBackupWorker(signal, run, id.getMostSignificantBits(), id.getLeastSignificantBits(), setID, incrementalID,
				devicePath, docString).doWork();
	}

	public String getMysqlInstanceID() {
		return instanceId;
	}

	public long getMysqlIncrementalID() {
		return incrementalID;
	}

	@Override
	public long getSetID() {
		return setID;
	}

	public String getInstanceDescription() {
		return instanceDescription;
	}

	public void setInstanceDescription(String instanceDescription) {
		this.instanceDescription = instanceDescription;
	}

	public String getDocString() {
		return docString;
	}

	/**
	 * Passed to the worker as its last argument; it is still null if never set.
	 */
	public void setDocString(String docString) {
		this.docString = docString;
	}

	@Override
	public boolean supportsRecurrenceWhenEncrypted() {
		return false;
	}

	@Override
	public String getPassphrase() {
		return passphrase;
	}

	@Override
	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}
}

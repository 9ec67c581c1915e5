/*
 * Lets callers find a task's disk safe and give it its passphrase, as RestoreDBTask does.
 */
package com.dalralin.backup.server.task;

/** A task working on one disk safe (set), which may need its passphrase. */
public interface TaskForSet {
	long getSetID();

	boolean supportsRecurrenceWhenEncrypted();

	String getPassphrase();

	void setPassphrase(String passphrase);
}

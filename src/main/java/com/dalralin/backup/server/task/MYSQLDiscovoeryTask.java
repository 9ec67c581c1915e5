/*
 * Holds one MYSQLInstance and fails every run: work() throws a ServerException naming the
 * instance's description, so SimpleTask never reaches its finished-OK step.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.util.ServerException;

/** MySQL discovery on the agent. No file of the tree carries its agent exchange, so the run fails saying so. */
public class MYSQLDiscovoeryTask extends SimpleTask {
	private static final long serialVersionUID = 1L;

	private final MYSQLInstance instance;

	public MYSQLDiscovoeryTask(MYSQLInstance instance) {
		super("MySQL Discovery", TYPE_FAST_TASK, false, new int[] { 4 });
		// The instance is read only for its description when the run fails.
		this.instance = instance;
	}

	@Override
	protected void work() throws ServerException {
		throw new ServerException("The agent exchange of MySQL discovery is not known; instance " + instance.getDescription());
	}
}

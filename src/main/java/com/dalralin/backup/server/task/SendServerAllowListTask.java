/*
 * Every run fails: work() throws a ServerException and adds the target node's ID to the message
 * when one was given.
 */
package com.dalralin.backup.server.task;

import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

/** Pushes the server allow-list to an agent. No file of the tree carries that exchange, so the run fails saying so. */
public class SendServerAllowListTask extends SimpleTask {
	private static final long serialVersionUID = 1L;

	private final UUID nodeID;

	public SendServerAllowListTask() {
		// The no-argument form leaves nodeID null, so the failure message names no node.
		this(null);
	}

	public SendServerAllowListTask(UUID nodeID) {
		super("Send Server Allow List", TYPE_FAST_TASK, false, new int[] { -1 });
		this.nodeID = nodeID;
	}

	@Override
	protected void work() throws ServerException {
		throw new ServerException("The agent exchange of the server allow-list is not known" + (nodeID == null ? "" : "; node " + nodeID));
	}
}

/*
 * Opens a socket to the run's host agent, has it verify the connection, and logs the agent's
 * version string under the task run ID. A CryptoException is rethrown as ServerException, and the
 * socket is disconnected on every exit.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import org.apache.log4j.Logger;

/** Connects to the host's agent and checks the secure session answers. */
public class EchoTestTask extends SimpleTask {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(EchoTestTask.class);

	public EchoTestTask() {
		super("Echo Test", TYPE_FAST_TASK, false, new int[] { 0 });
	}

	@Override
	protected void work() throws ServerException {
		// This stays null when the AgentSocket constructor throws, so the finally block skips
		// disconnect in that case.
		AgentSocket socket = null;
		try {
			socket = new AgentSocket(this, run.getHost());
			socket.verifyConnection();
			log.info(new TaskLog4JMsg(run.getTaskRunID(), "Agent " + socket.getRemoteVersionString() + " answered"));
		} catch (CryptoException e) {
			throw new ServerException(e);
		} finally {
			if (socket != null)
				socket.disconnect();
		}
	}
}

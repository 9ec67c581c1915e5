/*
 * Opens an AgentSocket to the run's host with both extra flags set and reads the agent's RSA
 * public key. It saves only that key's modulus and exponent on the host, then logs the host name
 * under the task run ID. A CryptoException becomes ServerException, and the socket is always
 * disconnected.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.apache.log4j.Logger;

/** First contact with a host's agent: exchanges keys and stores the agent's public key, which marks host init done. */
public class HostInitTask extends SimpleTask {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(HostInitTask.class);

	public HostInitTask() {
		super("Host Init", TYPE_FAST_TASK, true, new int[] { 0 });
	}

	@Override
	protected void work() throws ServerException {
		Host host = run.getHost();
		AgentSocket socket = null;
		try {
			socket = new AgentSocket(this, host, true, true);
			// A key that is not RSA fails this cast with ClassCastException, which the catch does
			// not handle, though the finally block still disconnects.
			RSAPublicKey key = (RSAPublicKey) socket.getRemotePublicKey();
			host.updatePublicKey(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
			log.info(new TaskLog4JMsg(run.getTaskRunID(), "Stored the agent key of " + host.getHostName()));
		} catch (CryptoException e) {
			throw new ServerException(e);
		} finally {
			if (socket != null)
				socket.disconnect();
		}
	}
}

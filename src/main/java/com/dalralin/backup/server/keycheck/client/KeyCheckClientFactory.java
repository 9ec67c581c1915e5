/*
 * One local client is built when the class loads and returned every time, except on a worker,
 * where each call instead asks the RPC key client for a new proxy.
 */
package com.dalralin.backup.server.keycheck.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.web.rpc.RpcClientFactory;
import com.dalralin.util.key.KeyException;

/** Hands out the licence client: on a worker a proxy to the control server, elsewhere this server answers for itself. */
public class KeyCheckClientFactory {
	private static final KeyCheckClient client = new KeyCheckClientImpl();

	public static KeyCheckClient getKeyCheckClient() throws KeyException {
		return BUServer.isWorkerServer() ? RpcClientFactory.getKeyClient().newInstance(KeyCheckClient.class) : client;
	}
}

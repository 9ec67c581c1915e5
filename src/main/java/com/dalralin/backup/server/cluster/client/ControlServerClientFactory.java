/*
 * Chooses the control-server client from the role read at startup. The in-process implementation
 * is created once at class load on every role, even on workers where it is not handed out.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.web.rpc.RpcClientFactory;
import com.dalralin.util.ServerException;

/** Hands out the control-server client: on a worker a proxy to the control server, elsewhere this server answers for itself. */
public class ControlServerClientFactory {
	private static final ControlServerClient client = new ControlServerClientImpl();

	public static ControlServerClient getControlServerClient() throws ServerException {
		// A worker gets a new proxy on every call, while other roles share the single in-process
		// instance.
		return BUServer.isWorkerServer() ? RpcClientFactory.getWrappedClient().newInstance(ControlServerClient.class) : client;
	}
}

/*
 * HTTPS-only Jetty server for cluster calls: KeystoreSettings.start asks these overrides for an
 * HTTP listener (none), for an HTTPS listener on the role's port that uses the shared SSL
 * keystore, and for a handler that sends every path to ClusterRpcServlet.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.BUServer;
import com.dalralin.util.SslKeyStores;

import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.jetty.servlet.ServletHandler;

/**
 * Serves ClusterRpcServlet over HTTPS: on the control server at the port its nodes call (8083),
 * on a worker or other cluster node at the port the control server calls (8082).
 */
public class ClusterRpcServer extends KeystoreSettings {
	public static final int NODE_PORT = 8082;
	public static final int CONTROL_PORT = 8083;

	public ClusterRpcServer() {
		// The simple class name labels the start and stop log lines.
		super(ClusterRpcServer.class.getSimpleName());
	}

	@Override
	protected ServletHandler createServletHandler() {
		ServletHandler handler = new ServletHandler();
		// The servlet is registered by class name, so Jetty creates the instance itself.
		handler.addServlet(ClusterRpcServlet.class.getSimpleName(), "/", ClusterRpcServlet.class.getName());
		return handler;
	}

	@Override
	protected SocketListener createHttpListener() {
		return null;
	}

	@Override
	protected SslListener createSslListener() {
		return createListener(BUServer.isControlServer() ? CONTROL_PORT : NODE_PORT, SslKeyStores.getKeyStore(),
				new ListenerConfig(0, 0), false);
	}
}

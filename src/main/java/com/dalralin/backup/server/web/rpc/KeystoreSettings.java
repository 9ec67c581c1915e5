/*
 * Base for Jetty servers that host one servlet handler: subclasses supply the handler and up to
 * two listeners, built with the createListener helpers, and start assembles them into a new
 * HttpServer on context "/". start and stop are synchronized on the instance and share the server
 * field, which is non-null only between a successful start and the next stop.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.SslKeyStores;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.jetty.servlet.ServletHandler;

/** A Jetty server serving one RPC servlet handler on an HTTP and/or an HTTPS listener. */
public abstract class KeystoreSettings {
	private static final Logger log = Logger.getLogger(KeystoreSettings.class);

	private final String name;
	/**
	 * Assigned only after s.start() returns, so a start that throws does not record the server and
	 * a later stop does nothing.
	 */
	private HttpServer server;

	public KeystoreSettings(String name) {
		this.name = name;
	}

	/** The keystore file the RPC clients take their key from. */
	public static String getKeystorePath() {
		return SslKeyStores.getPath();
	}

	protected abstract ServletHandler createServletHandler();

	/** The HTTP listener, or null for none. */
	protected abstract SocketListener createHttpListener();

	/** The HTTPS listener, or null for none. */
	protected abstract SslListener createSslListener();

	protected SocketListener createListener(int port) {
		SocketListener listener = new SocketListener();
		listener.setPort(port);
		return listener;
	}

	/**
	 * The listener builds its TLS socket factory with the given keystore for its own key and the
	 * given trust manager as the only judge of peer certificates; it demands client certificates
	 * only when needClientAuth is true.
	 */
	protected SslListener createListener(int port, final KeyStore keyStore, final ListenerConfig trust, final boolean needClientAuth) {
		SslListener listener = new SslListener() {
			@Override
			protected SSLServerSocketFactory createFactory() throws Exception {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, new char[0]);
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(kmf.getKeyManagers(), new TrustManager[] { trust }, new SecureRandom());
				return ctx.getServerSocketFactory();
			}
		};
		listener.setPort(port);
		listener.setNeedClientAuth(needClientAuth);
		return listener;
	}

	public synchronized void start() throws Exception {
		HttpServer s = new HttpServer();
		SocketListener http = createHttpListener();
		if (http != null) {
			s.addListener(http);
		}
		SslListener https = createSslListener();
		if (https != null) {
			s.addListener(https);
		}
		HttpContext context = s.getContext("/");
		context.addHandler(createServletHandler());
		s.start();
		server = s;
		// Names only the listeners that exist, e.g. "ClusterRpcServer started, https port 8082" on
		// a node.
		log.info(name + " started" + (http != null ? ", http port " + http.getPort() : "") + (https != null ? ", https port " + https.getPort() : ""));
	}

	public synchronized void stop() throws InterruptedException {
		if (server != null) {
			server.stop();
			server = null;
			log.info(name + " stopped");
		}
	}
}

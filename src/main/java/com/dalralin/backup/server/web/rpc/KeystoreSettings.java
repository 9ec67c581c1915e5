package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.SslKeyStores;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;
import org.mortbay.Rb.Rgb;
import org.mortbay.Rb.Rhb;
import org.mortbay.Rb.Rib;
import org.mortbay.Rb.Rmb;
import org.mortbay.Rc.Ra.Rs;

/** A Jetty server serving one RPC servlet handler on an HTTP and/or an HTTPS listener. */
public abstract class KeystoreSettings {
	private static final Logger log = Logger.getLogger(KeystoreSettings.class);

	private final String name;
	private Rhb server;

	public KeystoreSettings(String name) {
		this.name = name;
	}

	/** The keystore file the RPC clients take their key from. */
	public static String getKeystorePath() {
		return SslKeyStores.getPath();
	}

	protected abstract Rs createServletHandler();

	/** The HTTP listener, or null for none. */
	protected abstract Rib createHttpListener();

	/** The HTTPS listener, or null for none. */
	protected abstract Rmb createSslListener();

	protected Rib createListener(int port) {
		Rib listener = new Rib();
		listener.Ra(port);
		return listener;
	}

	protected Rmb createListener(int port, final KeyStore keyStore, final ListenerConfig trust, final boolean needClientAuth) {
		Rmb listener = new Rmb() {
			@Override
			protected SSLServerSocketFactory createFactory() throws Exception {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, new char[0]);
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(kmf.getKeyManagers(), new TrustManager[] { trust }, new SecureRandom());
				return ctx.getServerSocketFactory();
			}
		};
		listener.Ra(port);
		listener.setNeedClientAuth(needClientAuth);
		return listener;
	}

	public synchronized void start() throws Exception {
		Rhb s = new Rhb();
		Rib http = createHttpListener();
		if (http != null) {
			s.Ra(http);
		}
		Rmb https = createSslListener();
		if (https != null) {
			s.Ra(https);
		}
		Rgb context = s.Rb("/");
		context.Ra(createServletHandler());
		s.Ra();
		server = s;
		log.info(name + " started" + (http != null ? ", http port " + http.Rc_3() : "") + (https != null ? ", https port " + https.Rc_3() : ""));
	}

	public synchronized void stop() throws InterruptedException {
		if (server != null) {
			server.Rb_3();
			server = null;
			log.info(name + " stopped");
		}
	}
}

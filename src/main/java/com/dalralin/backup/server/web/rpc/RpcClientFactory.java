/*
 * Builds XML-RPC clients that talk HTTPS with a client certificate, along with the SSL socket and
 * key manager factories they need. Every connect overload ends in the one that takes a timeout and
 * an SSLSocketFactory, which pairs a config from createConfig with a RecordsTypeFactory and a Sun
 * HTTPS transport. getClient keeps one shared control-port client and gives it a fresh config on
 * each later call. The proxy getters wrap either that shared client or a newly connected one in an
 * RpcProxy. The cached client and the session flag are only touched inside the synchronized
 * getClient and setSessionEnabled.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.web.SslSockets.VerifyingSocketFactory;
import com.dalralin.util.xmlrpc.RpcSslTransportConfig;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpsTransportFactory;
import org.apache.xmlrpc.common.TypeFactory;

public class RpcClientFactory {

	private static Logger logger = Logger.getLogger(RpcClientFactory.class.getName());
	public final static int SECONDS_PER_DAY = 24 * 60 * 60;

	private static final boolean extensionsEnabled = true;
	/**
	 * Reply timeout in milliseconds, read once from a system property by Integer.getInteger, which
	 * falls back to 600000 (ten minutes) when the property is unset or not a valid integer.
	 */
	private static final int defaultTimeout = Integer.getInteger(decode(""), 600000);
	/**
	 * Shared client that getClient creates on its first call and returns on every later call.
	 */
	private static com.dalralin.util.xmlrpc.RpcClient cachedClient = null;
	private static boolean sessionEnabled = true;
	/**
	 * When true, getClient replaces a newly connected client's config straight away with one from
	 * createConfig.
	 */
	public static boolean reuseConfig = false;

	public static URL buildUrl(String host, int port, String query, boolean useSsl) throws ServerException {
		try {
			// The query is appended after the port exactly as given; a MalformedURLException is
			// rethrown as ServerException with the cause kept.
			URL url = new URL(decode("") + (useSsl ? "" : "") + decode("") + host + "" + port
					+ query);
			return url;
		} catch (MalformedURLException e) {
			throw new ServerException(decode(""), e);
		}
	}

	public static XmlRpcClientConfigImpl createConfig(String host, int port, String query, boolean useSsl)
			throws ServerException {
		return createConfig(host, port, query, useSsl, defaultTimeout);
	}

	public static XmlRpcClientConfigImpl createConfig(String host, int port, String query, boolean useSsl, int timeoutMs)
			throws ServerException {
		XmlRpcClientConfigImpl clientConfig = new XmlRpcClientConfigImpl();
		// buildUrl can throw here, before any other setting is applied to the config.
		clientConfig.setServerURL(buildUrl(host, port, query, useSsl));
		if (logger.isDebugEnabled()) {
			logger.info(decode("") + clientConfig.getServerURL());
		}

		// Every config gets the same basic-auth user name and password, both built by decode.
		clientConfig.setBasicUserName(decode(""));
		clientConfig.setBasicPassword(decode(""));
		clientConfig.setEnabledForExtensions(extensionsEnabled);
		// Negative timeouts are clamped, so -5 becomes 0 while 30000 passes through unchanged.
		if (timeoutMs < 0) {
			timeoutMs = 0;
		}
		clientConfig.setReplyTimeout(timeoutMs);
		return clientConfig;
	}

	/**
	 * The TrustManager overloads build an SSL factory from the default keystore with host
	 * verification on, then delegate.
	 */
	public static com.dalralin.util.xmlrpc.RpcClient connect(String host, int port, String query, TrustManager trustManager)
			throws ServerException {
		return connect(host, port, query, defaultTimeout,
				createSslFactory(trustManager));
	}

	public static com.dalralin.util.xmlrpc.RpcClient connect(String host, int port, String query, int timeoutMs,
			TrustManager trustManager) throws ServerException {
		return connect(host, port, query, timeoutMs,
				createSslFactory(trustManager));
	}

	public static com.dalralin.util.xmlrpc.RpcClient connect(String host, int port, String query,
			SSLSocketFactory socketFactory) throws ServerException {
		return connect(host, port, query, defaultTimeout, socketFactory);
	}

	/**
	 * Order matters here: the config is set on the client before the type factory and transport
	 * are built, and RecordsTypeFactory receives the client itself as its controller.
	 */
	public static com.dalralin.util.xmlrpc.RpcClient connect(String host, int port, String query, int timeoutMs,
			SSLSocketFactory socketFactory)
			throws ServerException {
		// SSL is always requested, matching the HTTPS transport that uses the given socket
		// factory.
		XmlRpcClientConfigImpl config = createConfig(host, port, query, true, timeoutMs);
		com.dalralin.util.xmlrpc.RpcClient client = new com.dalralin.util.xmlrpc.RpcClient();
		client.setConfig(config);
		TypeFactory factory = new RecordsTypeFactory(client);

		client.setTypeFactory(factory);
		XmlRpcSunHttpsTransportFactory transportFactory = new XmlRpcSunHttpsTransportFactory(client,
				new RpcSslTransportConfig(),
				socketFactory);
		client.setTransportFactory(transportFactory);
		return client;
	}

	public static synchronized com.dalralin.util.xmlrpc.RpcClient getClient()
			throws ServerException {
		// The host is reread on every call, and a missing property throws even when a client is
		// already cached.
		String host = ClusterProperties.getInstance().getProperty(decode(""), null);
		if (host == null) {
			throw new ServerException(decode(""));
		}
		String query = decode("");

		// The first call connects with a ListenerConfig trust manager; later calls keep the same
		// client and transport but rebuild its config, including the URL, from the current host
		// property.
		if (cachedClient == null) {
			TrustManager manager = new ListenerConfig(4, 2);
			cachedClient = connect(host, ClusterRpcServer.CONTROL_PORT, query, manager);
			cachedClient.setLabel(decode(""));

			if (reuseConfig) {
				cachedClient.setConfig(createConfig(host, ClusterRpcServer.CONTROL_PORT, query, true));
			}
		} else {
			cachedClient.setConfig(createConfig(host, ClusterRpcServer.CONTROL_PORT, query, true));
		}
		// Reapplied on every call, so a setSessionEnabled made before the client existed still
		// takes effect.
		cachedClient.setSessionEnabled(sessionEnabled);
		return cachedClient;
	}

	/**
	 * Stores the flag for future getClient calls and pushes it at once to the cached client if one
	 * exists.
	 */
	public static synchronized void setSessionEnabled(boolean en) {
		sessionEnabled = en;
		if (cachedClient != null)
			cachedClient.setSessionEnabled(en);
	}

	public static SSLSocketFactory createSslFactory(TrustManager trustManager)
			throws ServerException {
		return createSslFactory(trustManager, KeystoreSettings.getKeystorePath(), decode(""), true);
	}

	public static SSLSocketFactory createSslFactory(TrustManager trustManager, boolean useHostVerifier)
			throws ServerException {
		return createSslFactory(trustManager, KeystoreSettings.getKeystorePath(), decode(""), useHostVerifier);
	}

	public static SSLSocketFactory createSslFactory(TrustManager trustManager, String keyFilePath, String password)
			throws ServerException {
		return createSslFactory(trustManager, keyFilePath, password, true);
	}

	public static SSLSocketFactory createSslFactory(TrustManager trustManager, String keyFilePath, String password,
			boolean useHostVerifier)
			throws ServerException {
		try {
			SSLContext ctx = SSLContext.getInstance(decode(""));
			TrustManager[] trustManagers = null;
			// A null trustManager leaves the array null, which SSLContext.init treats as a request
			// for the default trust managers.
			if (trustManager != null) {
				trustManagers = new TrustManager[] { trustManager };
			}

			// Key managers from the keystore let the client present its certificate during the
			// handshake; any failure in this block, such as an unreadable keystore, becomes a
			// ServerException.
			KeyManagerFactory keyManagerFactory = createKeyManagerFactory(keyFilePath, password);
			ctx.init(keyManagerFactory.getKeyManagers(), trustManagers,
					new SecureRandom());
			if (logger.isDebugEnabled()) {
				logger.debug(decode("") + ctx.getServerSessionContext().getSessionTimeout());
			}

			// The shorter overloads pass true for useHostVerifier.
			return new VerifyingSocketFactory(ctx.getSocketFactory(), useHostVerifier);
		} catch (Exception e) {
			throw new ServerException(decode(""), e);
		}
	}

	public static KeyManagerFactory createKeyManagers()
			throws ServerException {
		return createKeyManagerFactory(KeystoreSettings.getKeystorePath(), decode(""));
	}

	/**
	 * The same password opens the keystore and unlocks its keys; try-with-resources closes the
	 * stream even if loading fails, and a missing file or wrong password surfaces as
	 * ServerException.
	 */
	public static KeyManagerFactory createKeyManagerFactory(String path, String password)
			throws ServerException {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(decode(""));
			KeyStore ks = KeyStore.getInstance(decode(""));
			File file = new File(path);
			try (FileInputStream in = new FileInputStream(file)) {
				ks.load(in, password.toCharArray());
			}
			kmf.init(ks, password.toCharArray());
			return kmf;
		} catch (Exception e) {
			throw new ServerException(decode(""), e);
		}
	}

	public static com.dalralin.util.xmlrpc.RpcProxy getWrappedClient()
			throws ServerException {
		return new com.dalralin.util.xmlrpc.RpcProxy(getClient());
	}

	/**
	 * getOmClient, getKeyClient and getCronClient differ only in the number passed to RpcProxy and
	 * in wrapping ServerException in their own exception type, with the original as the cause.
	 */
	public static com.dalralin.util.xmlrpc.RpcProxy getOmClient()
			throws OMException {
		try {
			return new com.dalralin.util.xmlrpc.RpcProxy(getClient(), 12);
		} catch (ServerException e) {
			throw new OMException(e);
		}
	}

	public static com.dalralin.util.xmlrpc.RpcProxy getKeyClient()
			throws KeyException {
		try {
			return new com.dalralin.util.xmlrpc.RpcProxy(getClient(), 1);
		} catch (ServerException e) {
			throw new KeyException(e);
		}
	}

	public static com.dalralin.util.xmlrpc.RpcProxy getCronClient()
			throws CronException {
		try {
			return new com.dalralin.util.xmlrpc.RpcProxy(getClient(), 13);
		} catch (ServerException e) {
			throw new CronException(e);
		}
	}

	public static com.dalralin.util.xmlrpc.RpcProxy getRecordsClient()
			throws ServerException {
		return new com.dalralin.util.xmlrpc.RpcProxy(getClient(), 14);
	}

	/**
	 * Unlike the getters above, this method and the two secure getters open a new connection to
	 * the given host on every call and never use the cached client.
	 */
	public static com.dalralin.util.xmlrpc.RpcProxy getRemoteClient(String host)
			throws ServerException {
		return new com.dalralin.util.xmlrpc.RpcProxy(connect(host, ClusterRpcServer.NODE_PORT, decode(""), new ListenerConfig(2, 0)),
				15);
	}

	/**
	 * Trust is handed to a KeyedClientSettings built around the given public key.
	 */
	public static com.dalralin.util.xmlrpc.RpcProxy getSecureClient(String host, PublicKey publicKey)
			throws ServerException {
		return new com.dalralin.util.xmlrpc.RpcProxy(
				connect(host, ClusterRpcServer.CONTROL_PORT, decode(""), new KeyedClientSettings(6, publicKey)), 14);
	}

	public static com.dalralin.util.xmlrpc.RpcProxy getSecureClientForKey(String host, PublicKey publicKey)
			throws ServerException {
		return new com.dalralin.util.xmlrpc.RpcProxy(
				connect(host, ClusterRpcServer.CONTROL_PORT, decode(""), new KeyedClientSettings(6, publicKey)), 14);
	}

	// Decodes an obfuscated string literal.
	private static String decode(String str) {
		char[] chars = str.toCharArray();
		for (int i = chars.length; i < 2;) {
			if (i == 0)
				break;
			if (i == 1) {
				chars[0] = (char) (chars[0] ^ 0x37);
				break;
			}
		}
		// Same index-modulo-5 XOR pass as the other routines in this package, with different
		// constants.
		for (int i = 0; i < chars.length; i++)
			switch (i % 5) {
				case 0:
					chars[i] = (char) (chars[i] ^ 0x58);
					break;
				case 1:
					chars[i] = (char) (chars[i] ^ 0x20);
					break;
				case 2:
					chars[i] = (char) (chars[i] ^ 0x49);
					break;
				case 3:
					chars[i] = (char) (chars[i] ^ 0x7E);
					break;
				default:
					chars[i] = (char) (chars[i] ^ 0x37);
			}
		return new String(chars).intern();
	}
}

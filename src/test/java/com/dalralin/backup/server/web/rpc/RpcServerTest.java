/*
 * Starts a Jetty server on a free loopback port with two servlets, TestServlet at the root and
 * ClusterRpcServlet under /cluster, and calls them through an Apache XML-RPC client. Both ends use
 * RecordsTypeFactory with extensions enabled, so a Records value and its total count travel in a
 * reply. The tests check three things: each call builds a new handler, the cluster servlet answers
 * Echo, and the basic-auth handler refuses a wrong password. One server serves every test; it is
 * started before them and stopped after.
 */
package com.dalralin.backup.server.web.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.web.rpc.test.Echo;
import com.dalralin.backup.server.web.rpc.test.EchoImpl;
import com.dalralin.util.om.Records;
import com.dalralin.util.xmlrpc.RpcHandlerMapping;
import com.dalralin.util.xmlrpc.RpcServlet;

import java.net.ServerSocket;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.jetty.servlet.ServletHandler;

/** XML-RPC through a real Jetty on loopback, set up as the cluster servlet is. */
class RpcServerTest {
	static int port;
	static KeystoreSettings server;

	/** Answers with Records, so the reply goes through RecordsTypeFactory. */
	public static class RecordsHandler {
		/**
		 * Counts constructions so a test can see one handler per call. It is static and never
		 * reset, so tests compare against the value read before their own calls.
		 */
		static int created;

		public RecordsHandler() {
			created++;
		}

		public Records list(String a) {
			Records r = new Records();
			r.add(a);
			// 7 differs from the one record added, so the test can tell the total came through and
			// was not recomputed from the size.
			r.setTotalRecordsAvailable(7);
			return r;
		}
	}

	public static class TestServlet extends RpcServlet {
		@Override
		protected TypeFactory newTypeFactory(XmlRpcServletServer s) {
			// Pairs with the RecordsTypeFactory that client() installs, so both ends handle
			// Records the same way.
			return new RecordsTypeFactory(s);
		}

		@Override
		protected boolean isEnabledForExtensions() {
			// client() enables extensions as well, so both ends agree.
			return true;
		}

		@Override
		protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException {
			RpcHandlerMapping m = new RpcHandlerMapping();
			// Echo is registered under its interface's class name, the prefix the tests put before
			// ".echo".
			m.registerHandler(Echo.class.getName(), EchoImpl.class);
			m.registerHandler("records", RecordsHandler.class);
			// Every call passes through this handler, which is what refuses the wrong password.
			m.setAuthenticationHandler(new BasicAuthHandler());
			return m;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so Jetty
		// can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new KeystoreSettings("test") {
			protected ServletHandler createServletHandler() {
				ServletHandler h = new ServletHandler();
				h.addServlet("rpc", "/", TestServlet.class.getName());
				h.addServlet("cluster", "/cluster/*", ClusterRpcServlet.class.getName());
				return h;
			}

			protected SocketListener createHttpListener() {
				SocketListener l = createListener(port);
				try {
					// Bound to loopback only, the same address client() connects to.
					l.setHost("127.0.0.1");
				} catch (java.net.UnknownHostException e) {
					throw new IllegalStateException(e);
				}
				return l;
			}

			protected SslListener createSslListener() {
				// No SSL listener is made; the tests speak plain HTTP to the listener above.
				return null;
			}
		};
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static XmlRpcClient client(String password) throws Exception {
		XmlRpcClientConfigImpl c = new XmlRpcClientConfigImpl();
		c.setServerURL(new URL("http://127.0.0.1:" + port + "/"));
		// The user name stays empty and only the password changes between tests, so authorization
		// turns on the password.
		c.setBasicUserName("");
		c.setBasicPassword(password);
		c.setEnabledForExtensions(true);
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(c);
		// The client reads replies with the same type factory the servlet writes them with.
		client.setTypeFactory(new RecordsTypeFactory(client));
		return client;
	}

	@Test
	void callsAreAnsweredWithRecordsByANewHandlerEach() throws Exception {
		XmlRpcClient c = client("");
		int before = RecordsHandler.created;
		Records r = (Records) c.execute("records.list", new Object[] { "a" });
		c.execute("records.list", new Object[] { "b" });
		assertEquals("a", r.get(0));
		assertEquals(7, r.getTotalRecordsAvailable());
		// Two calls must have built exactly two handlers.
		assertEquals(before + 2, RecordsHandler.created);
	}

	/** The cluster servlet itself: Echo is registered in every role. */
	@Test
	void clusterServletAnswersEcho() throws Exception {
		XmlRpcClient c = client("");
		((XmlRpcClientConfigImpl) c.getClientConfig()).setServerURL(new URL("http://127.0.0.1:" + port + "/cluster/"));
		assertEquals("hi", c.execute(Echo.class.getName() + ".echo", new Object[] { "hi" }));
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		XmlRpcException e = assertThrows(XmlRpcException.class,
				() -> client("wrong").execute(Echo.class.getName() + ".echo", new Object[] { "hi" }));
		// The message doubles as the assertion text, so a different refusal shows what came back.
		assertTrue(e.getMessage().contains("Not authorized"), e.getMessage());
	}
}

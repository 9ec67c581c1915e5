/*
 * The label also serves as toString, which RpcProxy puts at the start of its failure messages. The
 * session cookie is kept and returned only while sessions are on.
 */
package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.client.XmlRpcClient;

/** An XML-RPC client with a label for the log; with sessions on, its transport keeps the server's session cookie. */
public class RpcClient extends XmlRpcClient {
	private String label;
	private boolean sessionEnabled;
	private String sessionCookie;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setSessionEnabled(boolean sessionEnabled) {
		this.sessionEnabled = sessionEnabled;
		// Turning sessions off forgets the cookie, so turning them on again starts with none.
		if (!sessionEnabled) {
			sessionCookie = null;
		}
	}

	public synchronized String getSessionCookie() {
		// Returns null whenever sessions are off, even if a cookie was stored before.
		return sessionEnabled ? sessionCookie : null;
	}

	public synchronized void setSessionCookie(String sessionCookie) {
		if (sessionEnabled) {
			this.sessionCookie = sessionCookie;
		}
	}

	@Override
	public String toString() {
		return label == null ? super.toString() : label;
	}
}

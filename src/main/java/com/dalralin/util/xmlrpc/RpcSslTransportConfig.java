package com.dalralin.util.xmlrpc;

/** Settings of an XML-RPC transport over SSL: whether the server's host name is checked. */
public class RpcSslTransportConfig {
	private boolean hostnameVerified;

	public boolean isHostnameVerified() {
		return hostnameVerified;
	}

	public void setHostnameVerified(boolean hostnameVerified) {
		this.hostnameVerified = hostnameVerified;
	}
}

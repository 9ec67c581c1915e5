/*
 * Before a call, the reflective handler mapping asks isAuthorized. It reads the
 * basic-authentication user name and password from the request's HTTP config and leaves the
 * decision to the subclass's authenticate. Returning false refuses the call.
 */
package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.AbstractReflectiveHandlerMapping;

/** Authorizes a call by the user name and password of its basic authentication. */
public abstract class CredentialsAuthHandler implements AbstractReflectiveHandlerMapping.AuthenticationHandler {
	public boolean isAuthorized(XmlRpcRequest request) throws XmlRpcException {
		// The cast expects the request to have come through an HTTP transport; any other config
		// type throws ClassCastException.
		XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
		return authenticate(config.getBasicUserName(), config.getBasicPassword());
	}

	public abstract boolean authenticate(String username, String password) throws XmlRpcException;
}

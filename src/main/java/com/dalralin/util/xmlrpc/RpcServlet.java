/*
 * Adds two hooks to XmlRpcServlet: newTypeFactory, which defaults to TypeFactoryImpl, and
 * isEnabledForExtensions, which defaults to false. The library's init creates the server through
 * newXmlRpcServer, which installs the chosen type factory. Only after that does this init set the
 * config flags, so init must call super.init before it reads the server's config.
 */
package com.dalralin.util.xmlrpc;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.XmlRpcServlet;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

/** An XML-RPC servlet whose subclasses choose the type factory and whether extensions are on. */
public abstract class RpcServlet extends XmlRpcServlet {
	private static final long serialVersionUID = 1L;

	protected TypeFactory newTypeFactory(XmlRpcServletServer server) {
		return new TypeFactoryImpl(server);
	}

	protected boolean isEnabledForExtensions() {
		return false;
	}

	@Override
	protected XmlRpcServletServer newXmlRpcServer(ServletConfig config) throws XmlRpcException {
		XmlRpcServletServer server = super.newXmlRpcServer(config);
		// Installed here, while the server is created, so the factory is in place before any
		// request is parsed.
		server.setTypeFactory(newTypeFactory(server));
		return server;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// The cast expects the server's config to be the library's XmlRpcServerConfigImpl.
		XmlRpcServerConfigImpl c = (XmlRpcServerConfigImpl) getXmlRpcServletServer().getConfig();
		c.setEnabledForExtensions(isEnabledForExtensions());
		// The exceptions flag follows the extensions flag, so overriding one hook turns both on or
		// both off.
		c.setEnabledForExceptions(isEnabledForExtensions());
	}
}

/*
 * XML-RPC servlet for the service-provider API: it uses RecordsTypeFactory for value types, maps
 * handler names to the API classes, checks basic-auth credentials with UserAuthHandler and hands
 * each new handler object the user named in the request. loadUser serves both the credential check
 * and the handler setup.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.rpc.RecordsTypeFactory;
import com.dalralin.util.xmlrpc.CredentialsAuthHandler;
import com.dalralin.util.xmlrpc.RpcErrors;
import com.dalralin.util.xmlrpc.RpcHandlerMapping;
import com.dalralin.util.xmlrpc.RpcServlet;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

/** The service-provider API: calls of a logged-in user, answered by a new API object per call. */
public class RpcServiceProviderApiServlet extends RpcServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected TypeFactory newTypeFactory(XmlRpcServletServer server) {
		return new RecordsTypeFactory(server);
	}

	@Override
	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException {
		RpcHandlerMapping mapping = new RpcHandlerMapping() {
			// Every registered class must extend BaseApi, since the handler is cast to it; an
			// unknown user name leaves user null.
			@Override
			protected void initHandler(Object handler, XmlRpcRequest request) throws XmlRpcException {
				((BaseApi) handler).user = loadUser(((XmlRpcHttpRequestConfig) request.getConfig()).getBasicUserName());
			}
		};
		// Clients call a method as handler name, a dot and the method name; four names are simple
		// class names, two come from HANDLER_NAME constants.
		mapping.registerHandler(HostApi.class.getSimpleName(), HostApi.class);
		mapping.registerHandler(VolumeApi.class.getSimpleName(), VolumeApi.class);
		mapping.registerHandler(UserApi.class.getSimpleName(), UserApi.class);
		mapping.registerHandler(DiskSafeApi.class.getSimpleName(), DiskSafeApi.class);
		mapping.registerHandler(MySQLInstanceApi.HANDLER_NAME, MySQLInstanceApi.class);
		mapping.registerHandler(BackupTaskApi.HANDLER_NAME, BackupTaskApi.class);
		mapping.setAuthenticationHandler(new UserAuthHandler());
		return mapping;
	}

	/** The user of the given name, or null if there is none. */
	static User loadUser(String username) throws XmlRpcException {
		try {
			return PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(username);
		} catch (OMNotFoundException e) {
			// A missing user is not an error here, so the caller decides; authentication refuses
			// it.
			return null;
		} catch (OMException e) {
			// Other store failures become an XmlRpcException that RpcErrors builds from the
			// cause's class and message.
			throw RpcErrors.create(e.getClass(), e.getMessage(), e);
		}
	}

	/** Lets in a user whose password matches. */
	static class UserAuthHandler extends CredentialsAuthHandler {
		@Override
		public boolean authenticate(String username, String password) throws XmlRpcException {
			User u = loadUser(username);
			try {
				// A null user gives false without calling authorize; any exception from authorize
				// becomes an XmlRpcException.
				return u != null && u.authorize(password);
			} catch (Exception e) {
				throw RpcErrors.create(e.getClass(), e.getMessage(), e);
			}
		}
	}
}

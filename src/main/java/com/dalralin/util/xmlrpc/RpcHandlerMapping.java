/*
 * Void methods are allowed, and each request gets its own handler instance. Before the call, that
 * instance goes through the initHandler hook, which does nothing here and is meant to be
 * overridden. registerHandler maps a name to a class through addHandler.
 */
package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;

/** Maps handler names to classes; each request gets a new handler object, passed to initHandler first. */
public class RpcHandlerMapping extends PropertyHandlerMapping {
	public RpcHandlerMapping() {
		// Lets interface methods with a void return type be mapped as handlers.
		setVoidMethodEnabled(true);
		setRequestProcessorFactoryFactory(new RequestProcessorFactoryFactory.RequestSpecificProcessorFactoryFactory() {
			@Override
			protected Object getRequestProcessor(Class c, XmlRpcRequest request) throws XmlRpcException {
				// The request-specific factory creates a new instance of c for this request, so no
				// state carries over between calls.
				Object handler = super.getRequestProcessor(c, request);
				initHandler(handler, request);
				return handler;
			}
		});
	}

	public void registerHandler(String name, Class impl) throws XmlRpcException {
		addHandler(name, impl);
	}

	/** Prepares a new handler object for the request it will answer. */
	protected void initHandler(Object handler, XmlRpcRequest request) throws XmlRpcException {
	}
}

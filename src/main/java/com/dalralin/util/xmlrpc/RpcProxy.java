/*
 * The client library's ClientFactory builds a stub that sends calls to the handler named after the
 * interface. A second dynamic proxy wraps that stub and unwraps the InvocationTargetException from
 * the reflective call, so callers see what the stub threw. The one exception is an
 * UndeclaredThrowableException, which declared converts. kind appears only in those messages.
 */
package com.dalralin.util.xmlrpc;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;

import org.apache.xmlrpc.client.util.ClientFactory;

/**
 * Makes proxies of an interface whose calls go to the handler registered under the interface's name.
 * A failure the method does not declare is turned into the first exception type it declares.
 */
public class RpcProxy {
	private final RpcClient client;
	private final int kind;

	public RpcProxy(RpcClient client) {
		this(client, 0);
	}

	public RpcProxy(RpcClient client, int kind) {
		this.client = client;
		this.kind = kind;
	}

	public RpcClient getClient() {
		return client;
	}

	@SuppressWarnings("unchecked")
	public <T> T newInstance(Class<T> iface) {
		final Object remote = new ClientFactory(client).newInstance(iface.getClassLoader(), iface, iface.getName());
		return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class[] { iface }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				try {
					// Reflective call on the stub; anything it throws arrives wrapped in
					// InvocationTargetException.
					return method.invoke(remote, args);
				} catch (InvocationTargetException e) {
					Throwable t = e.getCause();
					if (t instanceof UndeclaredThrowableException) {
						// The inner cause is used when there is one, so the message names the
						// underlying fault rather than the wrapper.
						throw declared(method, t.getCause() == null ? t : t.getCause());
					}
					throw t;
				}
			}
		});
	}

	private Throwable declared(Method method, Throwable cause) {
		// With label "backup", kind 0 and cause message "timeout", the message is "backup (0):
		// timeout".
		String message = client + " (" + kind + "): " + cause.getMessage();
		// Declared types are tried in declaration order. The first with a public (String,
		// Throwable) constructor that succeeds wins; types without one, or that cannot be built,
		// such as abstract ones, are skipped.
		for (Class<?> c : method.getExceptionTypes()) {
			try {
				Constructor<?> ctor = c.getConstructor(String.class, Throwable.class);
				return (Throwable) ctor.newInstance(message, cause);
			} catch (ReflectiveOperationException e) {
				// try the next declared type
			}
		}
		return new UndeclaredThrowableException(cause, message);
	}
}

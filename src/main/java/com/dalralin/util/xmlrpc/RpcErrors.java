/*
 * Fault codes derive from the class name alone, so the same class gets the same code on client and
 * server.
 */
package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.XmlRpcException;

/** Turns a failure into the XML-RPC fault sent back; the fault code tells the failure's class. */
public class RpcErrors {
	public static int codeOf(Class<?> c) {
		// Clearing the sign bit keeps codes non-negative: a hash of -5 becomes 2147483643.
		return c.getName().hashCode() & 0x7fffffff;
	}

	public static XmlRpcException create(Class<?> c, String message, Throwable cause) {
		return new XmlRpcException(codeOf(c), message, cause);
	}
}

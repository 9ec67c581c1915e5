/*
 * One-method contract: recycle may throw any exception back to whoever reuses the object.
 */
package com.dalralin.backup.server.web.support;

/** An object that is reused for many requests and reset between them. */
public interface RequestHandler {
	void recycle() throws Exception;
}

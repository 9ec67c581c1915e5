/*
 * One method that R1Servlet-run pages implement to handle a request context.
 */
package com.dalralin.backup.server.web;

/** A page of the product's web interface, run by R1Servlet for one request. */
public interface Screen {
	void process(WebRequestContext context) throws com.dalralin.util.web.WebException, com.dalralin.util.web.InvalidUserException;
}

/*
 * Passes a request to the Jetty ExpiryHandler only when its path ends with one of the given
 * suffixes. Patterns are plain suffixes, not wildcards: ".css" matches "/a/site.css".
 */
package com.dalralin.util.web;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.ExpiryHandler;

/** Sets the expiry header only on paths that end with one of the given patterns. */
public class ConfigurableExpiryHandler extends ExpiryHandler {
	private final String[] patterns;

	public ConfigurableExpiryHandler(String[] patterns) {
		this.patterns = patterns;
	}

	@Override
	public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
			throws HttpException, IOException {
		// A null path or an empty pattern list never matches, and then the response is left
		// untouched.
		for (String p : patterns) {
			if (pathInContext != null && pathInContext.endsWith(p)) {
				super.handle(pathInContext, pathParams, request, response);
				return;
			}
		}
	}
}

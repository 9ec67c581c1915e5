// Stands in for the obfuscated name of Jetty 5.1.10's org.mortbay.http.HttpContext.
package org.mortbay.Rb;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpHandler;
import org.mortbay.http.RequestLog;

public class Rgb extends HttpContext {
	public void Rb(String contextPath) {
		setContextPath(contextPath);
	}

	public void Ra(HttpHandler handler) {
		addHandler(handler);
	}

	public void Ra(String name, Object value) {
		setAttribute(name, value);
	}

	public void Ra(RequestLog log) {
		setRequestLog(log);
	}

	public void Rr(String resourceBase) {
		setResourceBase(resourceBase);
	}
}

// Stands in for the obfuscated name of Jetty 5.1.10's org.mortbay.http.HttpServer.
package org.mortbay.Rb;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpListener;
import org.mortbay.http.HttpServer;

public class Rhb extends HttpServer {
	@Override
	protected HttpContext newHttpContext() {
		return new Rgb();
	}

	public HttpListener Ra(HttpListener listener) {
		return addListener(listener);
	}

	public void Rb(HttpListener listener) {
		removeListener(listener);
	}

	public Rgb Rb(String contextPath) {
		return (Rgb) getContext(contextPath);
	}

	public HttpContext Ra(Rgb context) {
		return addContext(context);
	}

	public void Ra() throws Exception {
		start();
	}

	public void Rb_3() throws InterruptedException {
		stop();
	}
}

// Stands in for the obfuscated name of Jetty 5.1.10's org.mortbay.http.handler.ForwardHandler.
package org.mortbay.Rb.Rb;

import org.mortbay.http.handler.ForwardHandler;

public class Re extends ForwardHandler {
	public void Ra(String path, String forward) {
		addForward(path, forward);
	}

	public void Rb_4(String forward) {
		setRootForward(forward);
	}

	public void Ra(boolean handleQueries) {
		setHandleQueries(handleQueries);
	}
}

// Stands in for the obfuscated name of Jetty 5.1.10's org.mortbay.jetty.servlet.ServletHandler.
package org.mortbay.Rc.Ra;

import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.servlet.SessionManager;

public class Rs extends ServletHandler {
	public void Ra(SessionManager manager) {
		setSessionManager(manager);
	}

	public ServletHolder Rb(String name, String pathSpec, String className) {
		return addServlet(name, pathSpec, className);
	}

	public void Ra(int seconds) {
		setSessionInactiveInterval(seconds);
	}

	public void Rb(boolean serve) {
		setServeDynamicSystemServlets(serve);
	}

	public void Rc(boolean autoInit) {
		setAutoInitializeServlets(autoInit);
	}
}

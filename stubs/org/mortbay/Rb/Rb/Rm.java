// Stands in for the obfuscated name of Jetty 5.1.10's org.mortbay.http.handler.ResourceHandler.
package org.mortbay.Rb.Rb;

import org.mortbay.http.handler.ResourceHandler;

public class Rm extends ResourceHandler {
	public void Ra(boolean dirAllowed) {
		setDirAllowed(dirAllowed);
	}
}

// Stands in for the obfuscated name of Jetty 5.1.10's org.mortbay.http.NCSARequestLog.
package org.mortbay.Rb;

import org.mortbay.http.NCSARequestLog;

public class Rz extends NCSARequestLog {
	public void Ra(String filename) {
		setFilename(filename);
	}

	public void Ra(int days) {
		setRetainDays(days);
	}
}

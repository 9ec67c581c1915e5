// Stands in for the obfuscated name of Jetty 5.1.10's org.mortbay.http.SocketListener.
package org.mortbay.Rb;

import org.mortbay.http.SocketListener;

public class Rib extends SocketListener {
	public void Ra(int port) {
		setPort(port);
	}

	public void Rb(int ms) {
		setMaxIdleTimeMs(ms);
	}

	public void Rc(int ms) {
		setLowResourcePersistTimeMs(ms);
	}

	public void Rb(String name) {
		setName(name);
	}

	public int Rc_3() {
		return getPort();
	}

	public void Ra() throws Exception {
		start();
	}

	public void Rb_3() throws InterruptedException {
		stop();
	}
}

// Stands in for the obfuscated name of Jetty 5.1.10's org.mortbay.http.SslListener.
package org.mortbay.Rb;

import org.mortbay.http.SslListener;

public class Rmb extends SslListener {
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

	public void Ri(String keystore) {
		setKeystore(keystore);
	}

	public void Rj(String type) {
		setKeystoreType(type);
	}

	public void Ra(String[] cipherSuites) {
		setCipherSuites(cipherSuites);
	}
}

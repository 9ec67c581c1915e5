/*
 * Wraps another SSLSocketFactory so that each socket it makes can have host name checking switched
 * on. Every createSocket overload hands its arguments to the wrapped factory, then passes the
 * result through verify, which sets HTTPS endpoint identification in the socket's SSL parameters.
 * The handshake then rejects a certificate that does not match the host. Cipher suite lists come
 * unchanged from the wrapped factory.
 */
package com.dalralin.util.web;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslSockets {
	/**
	 * Hands out the sockets of another factory; with the host verifier on, the handshake checks
	 * the peer's certificate against the host name the socket was opened for.
	 */
	public static class VerifyingSocketFactory extends SSLSocketFactory {
		private final SSLSocketFactory factory;
		private final boolean useHostVerifier;

		public VerifyingSocketFactory(SSLSocketFactory factory, boolean useHostVerifier) {
			this.factory = factory;
			this.useHostVerifier = useHostVerifier;
		}

		private Socket verify(Socket s) {
			// Non-SSL sockets, and all sockets when the flag is off, are returned as they are.
			if (useHostVerifier && s instanceof SSLSocket) {
				SSLParameters p = ((SSLSocket) s).getSSLParameters();
				// Parameters have to be set before the handshake, which a new socket starts only
				// on first use.
				p.setEndpointIdentificationAlgorithm("HTTPS");
				((SSLSocket) s).setSSLParameters(p);
			}
			return s;
		}

		public String[] getDefaultCipherSuites() {
			return factory.getDefaultCipherSuites();
		}

		public String[] getSupportedCipherSuites() {
			return factory.getSupportedCipherSuites();
		}

		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			// Layers SSL over an existing socket; host is the name that the check compares
			// against.
			return verify(factory.createSocket(s, host, port, autoClose));
		}

		public Socket createSocket(String host, int port) throws IOException {
			return verify(factory.createSocket(host, port));
		}

		public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
			return verify(factory.createSocket(host, port, local, localPort));
		}

		public Socket createSocket(InetAddress host, int port) throws IOException {
			return verify(factory.createSocket(host, port));
		}

		public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
			return verify(factory.createSocket(host, port, local, localPort));
		}

		public Socket createSocket() throws IOException {
			return verify(factory.createSocket());
		}
	}
}

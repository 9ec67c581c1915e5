/*
 * Configurable X509TrustManager for RPC listeners and clients: each direction carries its own flag
 * set, and check applies that set to every certificate of the chain in order, stopping at the
 * first failure.
 */
package com.dalralin.backup.server.web.rpc;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust check for the certificates of an RPC peer. The first flags apply to a server's chain (used by
 * clients), the second to a client's chain (used by listeners): CHECK_DATES checks each certificate
 * is valid now, CHECK_CHAIN that each is signed by the next one (the last by itself). 0 accepts any chain.
 */
public class ListenerConfig implements X509TrustManager {
	public static final int CHECK_DATES = 2;
	public static final int CHECK_CHAIN = 4;

	private final int serverChecks;
	private final int clientChecks;

	public ListenerConfig(int serverChecks, int clientChecks) {
		this.serverChecks = serverChecks;
		this.clientChecks = clientChecks;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain, clientChecks);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain, serverChecks);
	}

	public X509Certificate[] getAcceptedIssuers() {
		// No issuers are advertised, so a peer asked for a client certificate gets no list of
		// acceptable authorities.
		return new X509Certificate[0];
	}

	protected void check(X509Certificate[] chain, int checks) throws CertificateException {
		if (checks == 0) {
			return;
		}
		if (chain == null || chain.length == 0) {
			throw new CertificateException("no certificate");
		}
		for (int i = 0; i < chain.length; i++) {
			if ((checks & CHECK_DATES) != 0) {
				chain[i].checkValidity();
			}
			if ((checks & CHECK_CHAIN) != 0) {
				try {
					// Each certificate is checked against the next one's key and the last against
					// its own; for [leaf, intermediate, root], leaf is verified by intermediate,
					// intermediate by root, root by root.
					chain[i].verify(chain[Math.min(i + 1, chain.length - 1)].getPublicKey());
				} catch (CertificateException e) {
					throw e;
				} catch (Exception e) {
					throw new CertificateException(e);
				}
			}
		}
	}
}

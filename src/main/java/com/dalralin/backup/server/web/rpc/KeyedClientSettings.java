/*
 * Trust manager that pins one public key: it runs ListenerConfig's flag checks with the same flags
 * for both directions, then requires the peer's own certificate to carry the expected key.
 */
package com.dalralin.backup.server.web.rpc;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** Trusts only a server whose certificate holds the given public key (and passes the given checks). */
public class KeyedClientSettings extends ListenerConfig {
	private final PublicKey key;

	public KeyedClientSettings(int checks, PublicKey key) {
		super(checks, checks);
		this.key = key;
	}

	@Override
	protected void check(X509Certificate[] chain, int checks) throws CertificateException {
		super.check(chain, checks);
		// chain[0] is the peer's certificate; with checks 0 the parent skips everything, so this
		// key comparison is then the only test.
		if (chain == null || chain.length == 0 || !chain[0].getPublicKey().equals(key)) {
			throw new CertificateException("unexpected key");
		}
	}
}

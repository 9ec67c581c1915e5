/*
 * Opens the server's SSL keystore from a file named by a System property, and parses certificates
 * from their text form.
 */
package com.dalralin.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** The server's SSL keystore (file from the setting buserver.keystore) and certificate parsing. */
public class SslKeyStores {
	public static final String KEYSTORE_PROPERTY = "buserver.keystore";

	public static String getPath() {
		// Without the property, the path is "keystore", resolved against the working directory.
		return System.getProperty(KEYSTORE_PROPERTY, "keystore");
	}

	/** The keystore at getPath(), opened with the blank password its users pass. */
	public static KeyStore getKeyStore() {
		// The try closes the stream even when loading fails.
		try (InputStream in = new FileInputStream(getPath())) {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(in, new char[0]);
			return ks;
		} catch (Exception e) {
			// Any failure, including a missing file, becomes an unchecked exception whose message
			// is the path.
			throw new IllegalStateException(getPath(), e);
		}
	}

	public static X509Certificate parseCertificate(String pem) throws CertificateException {
		if (pem == null) {
			throw new CertificateException();
		}
		// The text is read as US-ASCII bytes, and the X.509 factory accepts the PEM form.
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
	}
}

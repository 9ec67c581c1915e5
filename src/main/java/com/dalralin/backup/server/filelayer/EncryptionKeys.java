/*
 * Exposes EncryptionKeyWriter.createKey under a nested class name; the call forwards the set and
 * passphrase to the encryption package's writer and returns its key, with no work of its own.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.om.Set;
import com.dalralin.util.crypto.CipherKey;
import com.dalralin.util.crypto.CryptoException;

/** encryption.EncryptionKeyWriter under the name file lists use. */
public class EncryptionKeys {
	public static class EncryptionKeyWriter {
		public static CipherKey createKey(Set set, char[] passphrase) throws FileLayerException, CryptoException {
			return com.dalralin.backup.server.filelayer.encryption.EncryptionKeyWriter.createKey(set, passphrase);
		}
	}
}

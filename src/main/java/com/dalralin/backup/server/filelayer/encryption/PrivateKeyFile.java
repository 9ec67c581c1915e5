/*
 * Adapts EncryptionInitializer to the setKeyData and finishInit calls of encryption setup: the
 * bytes given become the encrypted private key, and finishInit saves it, so it must come last.
 */
package com.dalralin.backup.server.filelayer.encryption;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.om.Set;

import java.io.IOException;

/** The passphrase-encrypted private key file under the names encryption setup uses. */
public class PrivateKeyFile extends EncryptionInitializer {
	public PrivateKeyFile(Set set) throws FileLayerException {
		super(set);
	}

	public void setKeyData(byte[] encryptedPrivateKey) {
		setEncryptedPrivateKey(encryptedPrivateKey);
	}

	public void finishInit() throws IOException {
		save();
	}
}

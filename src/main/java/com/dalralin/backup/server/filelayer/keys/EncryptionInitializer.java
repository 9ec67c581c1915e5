/*
 * Locates a set's private key file in the set directory. It loads and decrypts the key pair from
 * that file, or writes an already encrypted key to it. setEncryptedPrivateKey must be called
 * before save.
 */
package com.dalralin.backup.server.filelayer.keys;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;

/** A set's private key file: the private key encrypted with the set's passphrase, in the set directory. */
public class EncryptionInitializer {
	public static final String FILE_NAME = "privatekey";
	private final File file;
	private byte[] encryptedPrivateKey;

	public EncryptionInitializer(Set set) throws FileLayerException {
		file = fileOf(set);
	}

	private static File fileOf(Set set) throws FileLayerException {
		return new File(PartitionFileLayer.getSetDirectory(set.getHost(), set, set.getStorageDisk(), true), FILE_NAME);
	}

	public static KeyPair loadKeyPair(Set set, char[] passphrase) throws FileLayerException, CryptoException {
		try {
			// Reads the whole file and decrypts it with the passphrase. Read failures become
			// FileLayerException; decryption failures pass through as CryptoException.
			return CryptoUtil.decryptKeyPair(Files.readAllBytes(fileOf(set).toPath()), passphrase);
		} catch (IOException e) {
			throw new FileLayerException(e.getMessage(), e);
		}
	}

	public void setEncryptedPrivateKey(byte[] key) {
		encryptedPrivateKey = key;
	}

	public void save() throws IOException {
		// Files.write with no options creates the file or replaces its whole content.
		Files.write(file.toPath(), encryptedPrivateKey);
	}
}

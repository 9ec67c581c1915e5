/*
 * Writes a set's public key bytes to the file named publickey in the set's directory, and builds a
 * set's block cipher key. setKeyData must come before writeKeyFile, and Files.write creates the
 * file or replaces its contents. createKey loads the set's key pair with the passphrase through
 * EncryptionInitializer, then hands the pair and the passphrase, as a String, to CryptoUtil.
 */
package com.dalralin.backup.server.filelayer.encryption;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.crypto.CipherKey;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A set's public key file in the set directory; and the set's block cipher key, made from its key pair and passphrase. */
public class EncryptionKeyWriter {
	public static final String FILE_NAME = "publickey";
	private final File file;
	private byte[] keyData;

	public EncryptionKeyWriter(Set set) throws FileLayerException {
		// The path is fixed at construction; the file is written only in writeKeyFile.
		file = new File(PartitionFileLayer.getSetDirectory(set.getHost(), set, set.getStorageDisk(), true), FILE_NAME);
	}

	public void setKeyData(byte[] keyData) {
		this.keyData = keyData;
	}

	public void writeKeyFile() throws FileLayerException {
		try {
			Files.write(file.toPath(), keyData);
		} catch (IOException e) {
			throw new FileLayerException(e.getMessage(), e);
		}
	}

	/** The set's block cipher key: its key pair, unlocked with the passphrase, and the passphrase. */
	public static CipherKey createKey(Set set, char[] passphrase) throws FileLayerException, CryptoException {
		return CryptoUtil.createCipherKey(EncryptionInitializer.loadKeyPair(set, passphrase), new String(passphrase));
	}
}

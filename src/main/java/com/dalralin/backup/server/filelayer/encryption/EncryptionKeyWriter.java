package com.dalralin.backup.server.filelayer.encryption;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.crypto.CipherKey;
import com.dalralin.util.crypto.CryptoException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;

/** A set's block cipher key file: the key encrypted with the set's public key, in the set directory. */
public class EncryptionKeyWriter {
	public static final String FILE_NAME = "cipherkey.enc";

	/** The set's block cipher key, opened with the private key the passphrase unlocks. */
	public static CipherKey createKey(Set set, char[] passphrase) throws FileLayerException, CryptoException {
		KeyPair pair = EncryptionInitializer.loadKeyPair(set, passphrase);
		File f = new File(PartitionFileLayer.getSetDirectory(set.getHost(), set, set.getStorageDisk(), true), FILE_NAME);
		try {
			byte[] data = Files.readAllBytes(f.toPath());
			return new CipherKey(pair.getPrivate(), data, 0, data.length);
		} catch (IOException e) {
			throw new FileLayerException(e.getMessage(), e);
		}
	}
}

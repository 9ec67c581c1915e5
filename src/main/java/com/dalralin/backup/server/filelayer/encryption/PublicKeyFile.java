/*
 * EncryptionKeyWriter under another name; setKeyData, then writeKeyFile, store the set's public
 * key file.
 */
package com.dalralin.backup.server.filelayer.encryption;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.om.Set;

/** The public key file under the name encryption setup uses. */
public class PublicKeyFile extends EncryptionKeyWriter {
	public PublicKeyFile(Set set) throws FileLayerException {
		super(set);
	}
}

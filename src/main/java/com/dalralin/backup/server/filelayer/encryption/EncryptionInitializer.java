/*
 * Gives the keys package's EncryptionInitializer a name in this package, built for a set with no
 * change in behaviour.
 */
package com.dalralin.backup.server.filelayer.encryption;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.om.Set;

/** The set key pair file under the name the quota monitor uses (keys.EncryptionInitializer). */
public class EncryptionInitializer extends com.dalralin.backup.server.filelayer.keys.EncryptionInitializer {
	public EncryptionInitializer(Set set) throws FileLayerException {
		super(set);
	}
}

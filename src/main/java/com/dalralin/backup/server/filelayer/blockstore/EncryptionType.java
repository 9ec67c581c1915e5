/*
 * Encryption kinds a block store can be opened with.
 */
package com.dalralin.backup.server.filelayer.blockstore;

public enum EncryptionType {
	NONE, BLOWFISH
}

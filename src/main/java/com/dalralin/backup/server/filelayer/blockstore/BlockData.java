/*
 * What a block store needs to write a block: id, compression type value, data and checksum.
 */
package com.dalralin.backup.server.filelayer.blockstore;

/** A block's contents as a store writes them. */
public interface BlockData {
	long getId();

	int getCompressionType();

	byte[] getData();

	byte[] getChecksum();
}

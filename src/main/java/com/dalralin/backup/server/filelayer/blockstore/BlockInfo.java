/*
 * Read access to one inode's blocks by index; the caller must call close to give up the hold it
 * has on them.
 */
package com.dalralin.backup.server.filelayer.blockstore;

/** The blocks of one inode of a block store, held (read-locked) until closed. */
public interface BlockInfo {
	long getBlockCount() throws BlockStoreException;

	byte[] getDigest(long index) throws BlockStoreException;

	byte[] readBlock(long index) throws BlockStoreException;

	void close();
}

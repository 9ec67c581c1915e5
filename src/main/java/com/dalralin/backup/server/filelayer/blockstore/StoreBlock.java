/*
 * A block row of a JDBC store that, as BlockInfo, reads the blocks of its inode. Each read goes
 * straight to the store. close releases the read lock on id that BlockStore2.getBlockInfo took
 * before building it, so it must be called exactly once.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import java.util.Date;

/** A block of a JDBC block store; as BlockInfo it reads the blocks of its inode and holds the read lock until closed. */
public class StoreBlock extends Block implements BlockInfo {
	private final JdbcBlockStore store;

	public StoreBlock(JdbcBlockStore store, long id, long inode, CompressionType compressionType, Date created) {
		super(id, inode, compressionType, created);
		this.store = store;
	}

	public long getBlockCount() throws BlockStoreException {
		// Counts rows of this inode, so for the image it also counts blocks written by later
		// backups.
		return store.countBlocks(inode);
	}

	public byte[] getDigest(long index) throws BlockStoreException {
		// Loads the full record just for its checksum; a missing block gives null.
		BlockRecord r = store.loadBlock(inode, index);
		return r == null ? null : r.getChecksum();
	}

	public byte[] readBlock(long index) throws BlockStoreException {
		return store.loadBlockData(inode, index);
	}

	public void close() {
		// Unlocks the lock that getLock returns for id; a second close or a close on another
		// thread makes ReentrantReadWriteLock throw IllegalMonitorStateException.
		store.getLock(id).readLock().unlock();
	}
}

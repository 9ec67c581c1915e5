/*
 * Holds a partition's latest image in a SQLite block store: rows of inode IMAGE (0) hold block
 * data by index, and the row of inode META (-1), id 0, holds the block size as a 4-byte int. A
 * backup opens a transaction, writes its blocks, and commits or rolls back. Readers take a
 * BlockInfo that holds the incremental's read lock until closed.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.util.BinaryIO;
import com.dalralin.util.UtilException;

/**
 * The block store of a partition: the latest image of the partition, one row per block index (inode 0),
 * replaced block by block by each backup; its block size is kept in the row of inode -1.
 */
public class BlockStore2 {
	/**
	 * IMAGE and META are used as inode numbers in the blocks table.
	 */
	static final long IMAGE = 0, META = -1;
	private final SqliteFileBlockStore store;
	/**
	 * -1 means not read yet; setBlockSize sets it and getBlockSize reads it lazily.
	 */
	private int blockSize = -1;

	BlockStore2(SqliteFileBlockStore store) {
		this.store = store;
	}

	SqliteFileBlockStore getStore() {
		return store;
	}

	void setBlockSize(int blockSize) throws BlockStoreException {
		byte[] b = new byte[4];
		try {
			BinaryIO.writeInt(b, 0, blockSize);
		} catch (UtilException e) {
			throw new BlockStoreException(e.getMessage(), e);
		}
		// The size goes into row (META, 0) uncompressed and with no digest, replacing any earlier
		// one.
		store.writeBlock(META, new BinaryBlock(0, null, false, b, 0));
		// Committed at once, so the size is saved even before any block transaction.
		store.commit();
		this.blockSize = blockSize;
	}

	public synchronized int getBlockSize() throws BlockStoreException {
		if (blockSize < 0) {
			byte[] b = store.loadBlockData(META, 0);
			try {
				// With no META row the size is read as 0 and kept, so it is not read again.
				blockSize = b == null ? 0 : BinaryIO.readInt(b, 0);
			} catch (UtilException e) {
				throw new BlockStoreException(e.getMessage(), e);
			}
		}
		return blockSize;
	}

	/** Starts writing the blocks of a backup of blockCount blocks. */
	public BlockStoreTransaction openTransaction(long blockCount, CompressionType compression) throws BlockStoreException {
		// The store's transaction begins before the object exists; the caller must end it with
		// BlockStoreTransaction.close.
		store.beginTransaction();
		return new BlockStoreTransaction(store, blockCount);
	}

	/** The blocks of the image as the incremental left them, read-locked until the result is closed. */
	public BlockInfo getBlockInfo(long incrementalId) {
		// lock blocks while a writer holds this incremental's lock. The StoreBlock built here
		// unlocks the same lock on close, which must happen on this thread, because
		// ReentrantReadWriteLock rejects a read unlock from a thread that holds no read lock.
		store.getLock(incrementalId).readLock().lock();
		return new StoreBlock(store, incrementalId, IMAGE, CompressionType.NONE, null);
	}
}

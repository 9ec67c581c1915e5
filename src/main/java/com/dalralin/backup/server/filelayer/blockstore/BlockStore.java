/*
 * Abstract store of blocks keyed by inode and id, with transaction control and per-id read-write
 * locks. Subclasses do the loading, writing and transactions. getLock is the only logic here: it
 * makes sure all users of an id get the same lock. BlockStore2.getBlockInfo locks through it, and
 * StoreBlock.close unlocks through it.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** A store of blocks by inode and id. */
public abstract class BlockStore {
	/**
	 * Entries are only ever added here, so an id keeps its lock for the life of the store.
	 */
	private final Map<Long, ReadWriteLock> locks = new HashMap<>();

	protected BlockStore(BlockStoreOptions options) {
	}

	public abstract BlockRecord loadBlock(long inodeNumber, long blockId) throws BlockStoreException;

	public abstract byte[] loadBlockData(long inodeNumber, long blockId) throws BlockStoreException;

	public abstract void writeBlock(long inodeNumber, BlockData data) throws BlockStoreException;

	public abstract Block createBlock(long inodeNumber, CompressionType compressionType) throws BlockStoreException;

	public abstract BlockInfo loadBlockInfo(long id) throws BlockStoreException;

	public abstract void beginTransaction() throws BlockStoreException;

	public abstract void commit() throws BlockStoreException;

	public abstract void rollback() throws BlockStoreException;

	public abstract void close() throws BlockStoreException;

	public abstract String getStoreName();

	/** The lock of a block id, shared by all its users. */
	public synchronized ReadWriteLock getLock(long id) {
		// synchronized with computeIfAbsent, so two callers asking at once for a new id get the
		// same lock and not two.
		return locks.computeIfAbsent(id, k -> new ReentrantReadWriteLock());
	}
}

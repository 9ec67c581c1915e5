/*
 * One backup's writes into a block store. Ids are checked against the backup's block count, and
 * every block goes to the IMAGE inode. The store's transaction, begun by
 * BlockStore2.openTransaction, ends only with close.
 */
package com.dalralin.backup.server.filelayer.blockstore;

/** The blocks one backup writes into a block store; kept or dropped as a whole. */
public class BlockStoreTransaction {
	private final JdbcBlockStore store;
	private final long blockCount;

	BlockStoreTransaction(JdbcBlockStore store, long blockCount) {
		this.store = store;
		this.blockCount = blockCount;
	}

	public void writeBlock(BinaryBlock block) throws BlockStoreException {
		// With blockCount 100, ids 0 to 99 pass and id 100 throws before anything is written.
		if (block.getId() >= blockCount)
			throw new BlockStoreException("block " + block.getId() + " past the " + blockCount + " blocks of the backup");
		// Writes to the image inode, so a block replaces the one of the same index from an earlier
		// backup.
		store.writeBlock(BlockStore2.IMAGE, block);
	}

	public void close(boolean commit) throws BlockStoreException {
		// close(true) commits and close(false) rolls back every write since openTransaction.
		if (commit)
			store.commit();
		else
			store.rollback();
	}
}

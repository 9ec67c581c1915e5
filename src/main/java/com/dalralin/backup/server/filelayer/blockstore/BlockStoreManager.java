/*
 * Keeps one open BlockStore2 per partition key and counts its users. getBlockStore opens an
 * existing store file or reuses the open one, createBlockStore replaces the file with a new empty
 * store, and releaseBlockStore lowers the count and closes the store when the last user lets go.
 * Every method synchronizes on the single instance, so the two maps always change together.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** One open block store per partition key, shared by its users and closed when the last lets go. */
public class BlockStoreManager {
	private static final BlockStoreManager instance = new BlockStoreManager();
	/**
	 * stores and users always have the same keys; a key is in both while its store is open.
	 */
	private final Map<PartitionKey, BlockStore2> stores = new HashMap<>();
	private final Map<PartitionKey, Integer> users = new HashMap<>();

	public static BlockStoreManager getInstance() {
		return instance;
	}

	/** The store file of a partition in its set directory. */
	private static File storeFile(Host host, Set set, StorageDisk disk, PartitionKey key) throws FileLayerException {
		// Every character but ASCII letters and digits becomes '_', so device path "/dev/sda1"
		// gives "_dev_sda1.blocks".
		return new File(PartitionFileLayer.getSetDirectory(host, set, disk, true), key.getDevicePath().replaceAll("[^A-Za-z0-9]", "_") + ".blocks");
	}

	public synchronized BlockStore2 getBlockStore(Host host, Set set, StorageDisk disk, PartitionKey key) throws BlockStoreException, FileLayerException {
		BlockStore2 bs = stores.get(key);
		if (bs == null) {
			File f = storeFile(host, set, disk, key);
			// Only an existing store is opened here; a seed backup uses createBlockStore instead.
			if (!f.isFile())
				throw new BlockStoreException("no block store " + f);
			bs = new BlockStore2(SqliteFileBlockStore.openStore(f, 0, SqliteJDBCBlockStore.VacuumMode.VACUUM_MODE_INCREMENTAL, BlockStore2.IMAGE, null, 0, EncryptionType.NONE, new BlockStoreOptions()));
			stores.put(key, bs);
		}
		// Counts this caller: the first get sets 1, and a second get of the same key makes 2.
		users.merge(key, 1, Integer::sum);
		return bs;
	}

	/** Makes a new, empty store (a seed backup) of the given block size. */
	public synchronized BlockStore2 createBlockStore(Host host, Set set, StorageDisk disk, PartitionKey key, int configFlags,
			SqliteJDBCBlockStore.VacuumMode vacuumMode, EncryptionType encryption, int blockSize) throws BlockStoreException, FileLayerException {
		// An open store is not replaced, so no user is left holding a store whose file has been
		// deleted.
		if (stores.containsKey(key))
			throw new BlockStoreException(key + " is in use");
		File f = storeFile(host, set, disk, key);
		// An old file is deleted first, so the new store starts empty.
		if (f.exists() && !f.delete())
			throw new BlockStoreException("cannot replace " + f);
		BlockStore2 bs = new BlockStore2(SqliteFileBlockStore.openStore(f, configFlags, vacuumMode, BlockStore2.IMAGE, null, 0, encryption, new BlockStoreOptions()));
		// The block size is written and committed before the store is shared.
		bs.setBlockSize(blockSize);
		stores.put(key, bs);
		// The creator is the first user and must release like any getter.
		users.put(key, 1);
		return bs;
	}

	public synchronized void releaseBlockStore(PartitionKey key, BlockStore2 bs) throws BlockStoreException {
		Integer n = users.get(key);
		// Example: after two gets the count is 2; the first release leaves 1, and the second
		// reaches this point with 1, removes the key and closes the store.
		if (n != null && n > 1) {
			users.put(key, n - 1);
			return;
		}
		users.remove(key);
		stores.remove(key);
		// Closes the store passed in, so the caller must pass the one it got for this key.
		bs.getStore().close();
	}
}

/*
 * Shares one PartitionFileLayer per host, set and partition across callers, with a reference
 * count. openLayer and createLayer register the layer and count a user; closeLayer decrements the
 * count and closes the layer when the last user lets go. These three methods are synchronized on
 * the single instance, which guards both maps, and the alias methods only forward to them. The
 * maps rely on the key class's equals and hashCode.
 */
package com.dalralin.backup.server.filelayer.partition;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.journal.PagedFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.InvalidArgumentException;

import java.util.HashMap;
import java.util.Map;

/** One partition layer per disk safe key, shared by the workers that use it and closed when the last lets go. */
public class FileLayerManager {
	private static final FileLayerManager instance = new FileLayerManager();
	private final Map<PartitionLayerKey, PartitionFileLayer> layers = new HashMap<>();
	/**
	 * Holds the same keys as layers; it counts openLayer and createLayer calls not yet matched by
	 * a closeLayer.
	 */
	private final Map<PartitionLayerKey, Integer> users = new HashMap<>();

	public static FileLayerManager getInstance() {
		return instance;
	}

	/** Data file n of a layer (the list is the layer's own). */
	public static PagedFileLayer getDataFile(PartitionFileLayer layer, int n) {
		// Not synchronized. It reads the layer's own data file list, indexed by level as
		// JournalWriter uses it.
		return (PagedFileLayer) layer.getDataFiles().get(n);
	}

	public static int getDataFileCount(PartitionFileLayer layer) {
		return layer.getDataFiles().size();
	}

	/** The layer of the key, opened when asked and not open yet. */
	public synchronized PartitionFileLayer openLayer(Host host, Set set, Partition partition, boolean open) throws FileLayerException, DirtyException {
		PartitionLayerKey key = new PartitionLayerKey(host, set, partition);
		PartitionFileLayer layer = layers.get(key);
		if (layer == null)
			layer = new PartitionFileLayer(host, set, partition);
		// A layer registered unopened is opened here when asked. If open throws, nothing is
		// registered or counted.
		if (open && !layer.isOpen())
			layer.open();
		layers.put(key, layer);
		// Every call counts a user, even with open false, so each call needs its own closeLayer.
		// Two opens give 2, the first close leaves 1, and the second close removes and closes the
		// layer.
		users.merge(key, 1, Integer::sum);
		return layer;
	}

	public PartitionFileLayer getFileLayer(Host h, Set s, Partition p, boolean open) throws FileLayerException, DirtyException { return openLayer(h, s, p, open); }
	public PartitionFileLayer acquire(Host h, Set s, Partition p, boolean open) throws FileLayerException, DirtyException { return openLayer(h, s, p, open); }
	public PartitionFileLayer openPartition(Host h, Set s, Partition p, boolean open) throws FileLayerException, DirtyException { return openLayer(h, s, p, open); }
	public PartitionFileLayer openPartitionLayer(Host h, Set s, Partition p, boolean open) throws FileLayerException, DirtyException { return openLayer(h, s, p, open); }
	public PartitionFileLayer openVolume(Host h, Set s, Partition p, boolean open) throws FileLayerException, DirtyException { return openLayer(h, s, p, open); }

	/** Makes the first data file and the state file of a new layer. */
	public synchronized PartitionFileLayer createLayer(Host host, Set set, Partition partition, int encryptionType, int compressionType, byte[] digest, int blockSize, boolean allowExpansion, QuotaTracker quota)
			throws FileLayerException, DirtyException, InvalidArgumentException {
		PartitionLayerKey key = new PartitionLayerKey(host, set, partition);
		// Refuses any key already registered, whether its layer is open or not.
		if (layers.containsKey(key))
			throw new FileLayerException(key + " is in use");
		PartitionFileLayer layer = new PartitionFileLayer(host, set, partition);
		// Registered only after writeBlock succeeds; the layer is not opened here.
		layer.writeBlock(encryptionType, compressionType, digest, blockSize, allowExpansion, quota);
		layers.put(key, layer);
		users.put(key, 1);
		return layer;
	}

	/** Lets go of a layer; the last user closes it. */
	public synchronized void closeLayer(PartitionFileLayer layer) throws FileLayerException {
		PartitionLayerKey key = layer.getPartitionKey();
		Integer n = users.get(key);
		// A key with no count falls through and is removed and closed like a last user.
		if (n != null && n > 1) {
			users.put(key, n - 1);
			return;
		}
		users.remove(key);
		layers.remove(key);
		if (layer.isOpen())
			layer.close();
	}

	public void release(PartitionFileLayer l) throws FileLayerException { closeLayer(l); }
	public void releasePartitionLayer(PartitionFileLayer l) throws FileLayerException { closeLayer(l); }
	public void closeVolume(PartitionFileLayer l) throws FileLayerException { closeLayer(l); }
}

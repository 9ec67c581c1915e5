/*
 * Ties a partition layer to one of its two page caches, chosen by the data flag, and names the set
 * by the layer's partition key. Nothing is copied: every getter asks the owner again, so results
 * follow the owner's current state.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Set;

/** The set a paged file belongs to, with the page cache of its kind of file. */
public class LayerSet {
	private final PartitionFileLayer owner;
	private final boolean data;

	public LayerSet(PartitionFileLayer owner, boolean data) {
		this.owner = owner;
		this.data = data;
	}

	public Set getArchive() {
		return owner.getSet();
	}

	public Set getBackupSet() {
		return getArchive();
	}

	public BlockCache getBlockCache() {
		// true gives the data-page cache and false the index-page cache; PagedFile.getSet always
		// passes false.
		return data ? owner.getDataCache() : owner.getIndexCache();
	}

	public String getSetName() {
		// The name is the partition key's text, so two LayerSets over the same key share a name.
		return owner.getPartitionKey().toString();
	}

	public String getName() {
		return getSetName();
	}

	/** The caches are closed with the partition layer; nothing of its own to free. */
	public void close() {
	}
}

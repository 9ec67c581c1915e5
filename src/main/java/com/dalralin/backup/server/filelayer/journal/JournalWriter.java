/*
 * Releases the data slot of one purged block per call. It looks up the data file for the address's
 * level and pins that page in the layer's data cache. It frees the slot and, when the data file
 * has a journal, removes the page's entry from it, then unpins the page.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.chain.PageAddress;
import com.dalralin.backup.server.filelayer.partition.FileLayerManager;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;

/** Frees the data slots of purged blocks and keeps the data files' journals up to date. */
public class JournalWriter {
	private final PartitionFileLayer layer;

	public JournalWriter(PartitionFileLayer layer) {
		this.layer = layer;
	}

	/** Frees the slot at the address (a block of the given stored length). */
	public void record(PageAddress address, int length) throws FileLayerException, DirtyException {
		PagedFileLayer data = FileLayerManager.getDataFile(layer, address.level);
		BlockCache cache = layer.getDataCache();
		JournaledFileLayer page = (JournaledFileLayer) cache.acquire(data, (int) address.pageNumber);
		try {
			page.free(address, null, length);
			JournalFileLayer journal = data.getLayerState();
			if (journal != null)
				journal.removeBlockFully(page);
		} finally {
			// Released in finally, so a failed free or journal update never leaves the page pinned
			// in the shared cache.
			cache.release(page);
		}
	}

	/** Pages are released after each slot; nothing is held. */
	public void close() {
	}
}

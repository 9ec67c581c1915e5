/*
 * Purges one incremental's block records from the state file one page at a time. readPage collects
 * the page's records that belong to the incremental into the caller's map, releasing their slots.
 * It then reports the page's new free space to the state file's free-space cache when that cache
 * exists. getCapacity tells the caller how many slots each page holds.
 */
package com.dalralin.backup.server.filelayer.chain;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;

import java.util.Map;

/** Takes the records of an incremental out of the state file, page by page (purges). */
public class ChainReader {
	private final PartitionFileLayer layer;

	public ChainReader(PartitionFileLayer layer) {
		this.layer = layer;
	}

	public IndexFile getHeader() {
		return layer.getStateFile();
	}

	/** Slots per state page. */
	public int getCapacity() {
		return getHeader().getPageSize();
	}

	/** Releases the page's records of the incremental; fills the map with their entries and data addresses. */
	public int readPage(long page, long incrementalId, Map results) throws FileLayerException, DirtyException {
		BlockCache cache = layer.getIndexCache();
		ChainedRecordFile records = (ChainedRecordFile) cache.acquire(getHeader(), (int) page);
		try {
			int n = records.collectMatching(incrementalId, results);
			FreeSpaceLayer free = getHeader().getCache();
			// The free-space cache may be absent; then only the page changes.
			if (free != null)
				free.replaceFreeSpace(records);
			return n;
		} finally {
			cache.release(records);
		}
	}

	/** Pages are released after each read; nothing is held. */
	public void close() {
	}
}

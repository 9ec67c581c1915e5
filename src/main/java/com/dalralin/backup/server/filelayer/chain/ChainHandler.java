/*
 * Places block records into pages of the partition's state file and later fills in each record's
 * data address. The first encode takes a page with a free slot from the state file's free-space
 * cache, making and saving a new page when none is left, and allocates the slot there. The second
 * encode finds that page again through handler.owner, so it must follow the first for the same
 * handler. Both hold the ChainHandler's lock, and every page is acquired from the partition's
 * index cache and released before returning.
 */
package com.dalralin.backup.server.filelayer.chain;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.RecordHandler;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;

/** Writes block records into the state file: an entry into a free slot, then the address of its data. */
public class ChainHandler {
	private final PartitionFileLayer layer;
	private final QuotaTracker quota;

	public ChainHandler(PartitionFileLayer layer, QuotaTracker quota) {
		this.layer = layer;
		this.quota = quota;
	}

	/** Stores the entry in the first page with a free slot (a new page when none has one); the handler gets the slot. */
	public synchronized void encode(RecordHandler handler, BlockEntry entry) throws FileLayerException, DirtyException {
		IndexFile index = layer.getStateFile();
		// Readied before getCache is read below.
		index.prepareCache();
		FreeSpaceLayer free = index.getCache();
		long page = free.takeFirstOffset();
		if (page < 0) {
			ChainedRecordFile fresh = new ChainedRecordFile();
			fresh.setCapacity(index.getPageSize());
			index.newPage(fresh, quota);
			fresh.save();
			page = fresh.getId();
		}
		BlockCache cache = layer.getIndexCache();
		ChainedRecordFile records = (ChainedRecordFile) cache.acquire(index, (int) page);
		try {
			records.allocateRecord(handler, entry);
		} finally {
			// Runs even when allocation fails: the page was taken off the free list above and goes
			// back with its current free space.
			free.addFreeSpace(records);
			cache.release(records);
		}
	}

	/** Stores the address of the record's data. */
	public synchronized void encode(RecordHandler handler, PageAddress address) throws FileLayerException, DirtyException {
		BlockCache cache = layer.getIndexCache();
		ChainedRecordFile records = (ChainedRecordFile) cache.acquire(layer.getStateFile(), (int) handler.owner);
		try {
			records.writeRecordData(handler, address);
		} finally {
			cache.release(records);
		}
	}

	public InodeCache getInodeCache() {
		return new InodeCache(layer);
	}

	/** Pages are released after each record; nothing is held. */
	public void close() {
	}
}

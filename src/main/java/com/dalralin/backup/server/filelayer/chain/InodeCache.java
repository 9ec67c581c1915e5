/*
 * Looks up block records in the state file. resolve acquires the page named by handler.owner from
 * the partition's index cache, reads the record's entry and data address into the given objects,
 * and releases the page even when the read throws. Each lookup is counted per page in this
 * object's own statistics, which getSummary, logStats and getNodes report; a new InodeCache starts
 * with empty counts.
 */
package com.dalralin.backup.server.filelayer.chain;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.RecordHandler;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.cache.ReadStats;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;

import java.util.Collection;

import org.apache.log4j.Logger;

/** Reads block records of the state file through the partition layer's page cache. */
public class InodeCache {
	private static final Logger log = Logger.getLogger(InodeCache.class);
	private final PartitionFileLayer layer;
	/**
	 * Per-page lookup counts, keyed by the owner page number as text.
	 */
	private final ReadStats stats = new ReadStats();

	public InodeCache(PartitionFileLayer layer) {
		this.layer = layer;
	}

	public boolean resolve(RecordHandler handler, BlockEntry entry, PageAddress address) throws FileLayerException, DirtyException, CorruptBlockException {
		BlockCache cache = layer.getIndexCache();
		ChainedRecordFile page = (ChainedRecordFile) cache.acquire(layer.getStateFile(), (int) handler.owner);
		// Counted before the read, so failed lookups are counted too.
		stats.record("" + handler.owner);
		try {
			return page.readRecord(handler, entry, address);
		} finally {
			cache.release(page);
		}
	}

	public boolean readBlockEntry(RecordHandler h, BlockEntry e, PageAddress a) throws FileLayerException, DirtyException, CorruptBlockException {
		return resolve(h, e, a);
	}

	/**
	 * Same read as resolve; nothing is written.
	 */
	public boolean update(RecordHandler h, BlockEntry e, PageAddress a) throws FileLayerException, DirtyException, CorruptBlockException {
		return resolve(h, e, a);
	}

	public String getSummary() {
		return stats.getSummary();
	}

	public void logStats() {
		log.info(getSummary());
	}

	public Collection getNodes() {
		return stats.getEntries();
	}

	/** Pages are released after each read; nothing is held. */
	public void close() {
	}
}

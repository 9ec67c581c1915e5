/*
 * Stores data blocks and records where each one went. appendEntry walks the data files oldest
 * first, asking each file's journal state for the lowest page that already holds the right slot
 * size, then for an empty page. Only the newest file, or one appended after all are tried, may
 * grow by a new page. The chosen page is acquired from the data cache, formatted when it was
 * empty, written, given back to the journal state with its new usage and released, all under the
 * BlockJournal's lock.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.RecordHandler;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.cache.ReadStats;
import com.dalralin.backup.server.filelayer.chain.PageAddress;
import com.dalralin.backup.server.filelayer.partition.FileLayerManager;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.InvalidArgumentException;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Writes data blocks into the data files of a partition layer: into a page of the smallest slot size that holds the block,
 * else an empty page formatted for that size, else a new page of the newest data file (a new data file when it is full).
 */
public class BlockJournal {
	private static final Logger log = Logger.getLogger(BlockJournal.class);
	private final PartitionFileLayer layer;
	private final QuotaTracker quota;
	/**
	 * Write counts per page, keyed by data file id/page.
	 */
	private final ReadStats stats = new ReadStats();

	public BlockJournal(PartitionFileLayer layer, QuotaTracker quota) {
		this.layer = layer;
		this.quota = quota;
	}

	/** The newest data file. */
	public PagedFileLayer getLayer() {
		return FileLayerManager.getDataFile(layer, FileLayerManager.getDataFileCount(layer) - 1);
	}

	/** Stores length bytes of data for the record; the address gets the slot. Returns 1. */
	public synchronized int appendEntry(PageAddress address, RecordHandler handler, byte[] data, int offset, int length)
			throws FileLayerException, DirtyException, InvalidArgumentException {
		int files = FileLayerManager.getDataFileCount(layer);
		// An i equal to files means a new data file with the newest file's block size.
		for (int i = 0; i <= files; i++) {
			PagedFileLayer file = i < files ? FileLayerManager.getDataFile(layer, i) : layer.appendBlock(getLayer().getBlockSize(), true, quota);
			file.ensureLoaded();
			JournalFileLayer state = file.getLayerState();
			int level = levelFor(file, length);
			long page = state.takeLowest(level);
			boolean format = false;
			if (page < 0) {
				page = state.takeLowest(JournalFileLayer.NO_TAG);
				// An empty page must first be rebuilt for this slot size.
				format = page >= 0;
			}
			// Older files never grow, and a full file is skipped.
			if (page < 0 && i >= files - 1 && !file.isFull()) {
				JournaledFileLayer fresh = new JournaledFileLayer();
				fresh.configure(file.getDataFileId(), 0);
				file.appendPage(fresh, level, quota);
				fresh.save();
				page = fresh.getId();
			}
			if (page < 0)
				continue;
			BlockCache cache = layer.getDataCache();
			JournaledFileLayer slots = (JournaledFileLayer) cache.acquire(file, (int) page);
			try {
				if (format)
					slots.rebuild(level, (Integer) file.getPageIndex().get(level));
				// Set before the write, so the address carries the data file id and page of the
				// slot.
				address.level = file.getDataFileId();
				address.pageNumber = page;
				slots.write(address, handler, data, offset, length);
			} finally {
				// Runs even when the write fails, since the page was taken from the state above.
				state.updateBlock(slots);
				cache.release(slots);
			}
			stats.record(address.level + "/" + page);
			// Always 1 on success; failure comes only as an exception.
			return 1;
		}
		throw new FileLayerException("no data file takes a block of " + length + " bytes");
	}

	/** The smallest slot size of the file that holds length bytes (the largest when none does). */
	private static int levelFor(PagedFileLayer file, int length) throws InvalidArgumentException {
		// With levels 512, 1024 and 4096, a 700-byte block gets 1024 and a 5000-byte block gets
		// 4096.
		int[] levels = LevelLayout.levels(file.getBlockSize(), file.getPageBlockSize());
		for (int level : levels)
			if (level >= length)
				return level;
		return levels[levels.length - 1];
	}

	public void dumpState() throws FileLayerException, DirtyException, InvalidArgumentException {
		log.debug(getLayer().describeState());
	}

	/** Pages written to, with their write counts. */
	public Collection getDump() {
		return stats.getEntries();
	}

	/** Pages are released after each block; nothing is held. */
	public void close() {
	}
}

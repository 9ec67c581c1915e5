/*
 * Serves stored data blocks of a partition layer through LayerInfo. store acquires the page named
 * by the address from the partition's data cache, in the data file whose index is address.level,
 * reads the block into the caller's buffer and releases the page even when the read throws. Block
 * size and both mode values come from data file 0. Each read is counted per page under level/page
 * for getSummary, logStats and getBlocks.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.RecordHandler;
import com.dalralin.backup.server.filelayer.chain.PageAddress;
import com.dalralin.backup.server.filelayer.info.LayerInfo;
import com.dalralin.backup.server.filelayer.partition.FileLayerManager;
import com.dalralin.backup.server.filelayer.cache.ReadStats;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;

import java.util.Collection;

import org.apache.log4j.Logger;

/** Reads stored data blocks of a partition layer through its data page cache. */
public class BlockCache implements LayerInfo {
	private static final Logger log = Logger.getLogger(BlockCache.class);
	private final PartitionFileLayer layer;
	private final ReadStats stats = new ReadStats();

	public BlockCache(PartitionFileLayer layer) {
		this.layer = layer;
	}

	private PagedFileLayer dataFile(int n) {
		return FileLayerManager.getDataFile(layer, n);
	}

	public int getBlockSize() {
		// Data file 0 speaks for all; BlockJournal gives new data files the newest file's block
		// size.
		return dataFile(0).getBlockSize();
	}

	/** The protocol version blocks were written with. */
	public int getReserved() {
		return dataFile(0).getServerPort();
	}

	/** The cipher mode blocks were written with. */
	public int getFlags() {
		return dataFile(0).getPageBlockSize();
	}

	public int store(PageAddress address, RecordHandler handler, boolean check, byte[] buf, int off, int len) throws FileLayerException, DirtyException {
		com.dalralin.backup.server.filelayer.cache.BlockCache cache = layer.getDataCache();
		// BlockJournal stores the data file id in address.level, and that id is used here as the
		// file index.
		JournaledFileLayer page = (JournaledFileLayer) cache.acquire(dataFile(address.level), (int) address.pageNumber);
		stats.record(address.level + "/" + address.pageNumber);
		try {
			return page.read(address, handler, check, buf, off, len);
		} finally {
			cache.release(page);
		}
	}

	/** Restores read a stored block into the buffer under this name. */
	public int writeBlock(PageAddress a, RecordHandler h, boolean check, byte[] buf, int off, int len) throws FileLayerException, DirtyException {
		// Same read as store under another name.
		return store(a, h, check, buf, off, len);
	}

	public String getSummary() {
		return stats.getSummary();
	}

	public void logStats() {
		log.info(getSummary());
	}

	public Collection getBlocks() {
		return stats.getEntries();
	}

	/** Pages are released after each read; nothing is held. */
	public void close() {
	}
}

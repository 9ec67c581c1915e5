/*
 * Supplies the factory that the state file's page cache calls to build a page; the page is sized
 * to the file's page size before it is opened, so its slot count is known.
 */
package com.dalralin.backup.server.filelayer.chain;

import com.dalralin.backup.server.filelayer.cache.BlockCache;

/** Page objects of the state file for its page cache. */
public class FreeList {
	public static BlockCache.PageFactory getEntries() {
		return (layer, key, page) -> {
			IndexFile index = (IndexFile) layer;
			ChainedRecordFile records = new ChainedRecordFile();
			records.setCapacity(index.getPageSize());
			records.open(index, index.createIdentity(key, page));
			return records;
		};
	}
}

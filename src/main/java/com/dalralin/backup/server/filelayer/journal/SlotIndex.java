/*
 * Supplies the factory that builds a page object for a data file page. It checks the page number,
 * then opens a JournaledFileLayer over a fresh page of that file.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.cache.BlockCache;

/** Page objects of the data files for their page cache. */
public class SlotIndex {
	public static BlockCache.PageFactory getEntries() {
		return (layer, key, page) -> {
			PagedFileLayer data = (PagedFileLayer) layer;
			data.assertPageInRange(page);
			JournaledFileLayer slots = new JournaledFileLayer();
			slots.configure(data.getDataFileId(), 0);
			slots.open(data, data.newPage(key, page));
			return slots;
		};
	}
}

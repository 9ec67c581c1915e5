/*
 * Keeps open page objects of layer files up to a capacity, keyed by file and page number. acquire
 * opens pages through the factory and pins them, and release unpins them. When a new page needs
 * room, the least recently used unpinned pages are saved and closed. close saves and closes every
 * page, pinned or not. All public paths lock the cache, so pins and pages change together.
 */
package com.dalralin.backup.server.filelayer.cache;

import com.dalralin.backup.server.filelayer.AbstractDirtyFile;
import com.dalralin.backup.server.filelayer.BaseRecordLayer;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionLayerKey;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Open page objects of a layer file, least recently used first; pinned while acquired. */
public class BlockCache {
	/** Makes and opens the page object for a page of a layer file. */
	public interface PageFactory {
		AbstractDirtyFile open(BaseRecordLayer layer, PartitionLayerKey key, int page) throws FileLayerException, DirtyException;
	}

	private final PartitionLayerKey key;
	private final PageFactory factory;
	private final int capacity;
	/**
	 * The true argument keeps access order, so iteration starts at the least recently used page
	 * and get moves a page to the end.
	 */
	private final LinkedHashMap<SimpleEntry<BaseRecordLayer, Integer>, AbstractDirtyFile> pages = new LinkedHashMap<>(16, 0.75f, true);
	/**
	 * Pin counts by page object identity; int[1] lets a count change in place without putting it
	 * back.
	 */
	private final IdentityHashMap<AbstractDirtyFile, int[]> pins = new IdentityHashMap<>();

	public BlockCache(PartitionLayerKey key, PageFactory factory, long pageLength, int capacity) {
		this.key = key;
		this.factory = factory;
		this.capacity = capacity;
	}

	public synchronized AbstractDirtyFile acquire(BaseRecordLayer layer, int page) throws FileLayerException, DirtyException {
		// The key is the file and page number together, so the same page number in two files gives
		// two entries.
		SimpleEntry<BaseRecordLayer, Integer> k = new SimpleEntry<>(layer, page);
		// A hit also marks the page as most recently used.
		AbstractDirtyFile p = pages.get(k);
		if (p == null) {
			// Eviction to capacity - 1 leaves room for the new page. With capacity 4 and four
			// pages, one unpinned page is closed first. If all four are pinned none is, and the
			// cache grows past its capacity.
			evict(capacity - 1);
			p = factory.open(layer, key, page);
			pages.put(k, p);
			// Added only after open succeeds, so a failed open leaves no entry; pages evicted just
			// before stay closed.
			pins.put(p, new int[1]);
		}
		// Every acquire, hit or miss, adds a pin that one release must undo.
		pins.get(p)[0]++;
		return p;
	}

	public AbstractDirtyFile get(BaseRecordLayer layer, int page) throws FileLayerException, DirtyException {
		// Pins exactly as acquire does, so the caller must release.
		return acquire(layer, page);
	}

	public synchronized void release(AbstractDirtyFile page) {
		int[] n = pins.get(page);
		// A page not in the cache, or with no pins, is ignored, so the count never goes below 0.
		if (n != null && n[0] > 0)
			n[0]--;
	}

	/** Saves and closes unpinned pages until at most keep remain. */
	private void evict(int keep) throws FileLayerException {
		// Walks a copy of the values, because removing from pages while iterating it directly
		// would throw ConcurrentModificationException; it stops once the size reaches keep.
		for (Iterator<AbstractDirtyFile> it = new ArrayList<>(pages.values()).iterator(); it.hasNext() && pages.size() > keep;) {
			AbstractDirtyFile p = it.next();
			// Pinned pages are skipped, so eviction can stop above keep.
			if (pins.get(p)[0] == 0) {
				pages.values().remove(p);
				pins.remove(p);
				closePage(p);
			}
		}
	}

	private static void closePage(AbstractDirtyFile p) throws FileLayerException {
		try {
			// Saved before closing, so changes are written out; the page is already out of the
			// cache, so a failed save still drops it.
			p.save();
			p.close();
		} catch (FileLayerException e) {
			throw e;
		} catch (Exception e) {
			throw new FileLayerException(e);
		}
	}

	public synchronized void close() throws FileLayerException {
		FileLayerException first = null;
		// Keeps going after a failure so every page gets its try, and throws only the first error
		// at the end.
		for (AbstractDirtyFile p : pages.values()) {
			try {
				closePage(p);
			} catch (FileLayerException e) {
				if (first == null)
					first = e;
			}
		}
		// Cleared even on failure, so no page stays in the cache after close.
		pages.clear();
		pins.clear();
		if (first != null)
			throw first;
	}
}

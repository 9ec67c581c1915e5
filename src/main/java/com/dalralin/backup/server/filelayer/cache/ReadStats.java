/*
 * Counts reads per page name and in total. The synchronized methods let several readers record
 * while another takes entries or the summary.
 */
package com.dalralin.backup.server.filelayer.cache;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/** Reads per page of a reader of layer pages, for its summary and debug dumps. */
public class ReadStats {
	/**
	 * A TreeMap, so entries come out sorted by page name.
	 */
	private final Map<String, Integer> reads = new TreeMap<>();
	private long total;

	public synchronized void record(String page) {
		reads.merge(page, 1, Integer::sum);
		total++;
	}

	public synchronized Collection getEntries() {
		// A new list, so the caller can walk it while others go on recording.
		return new java.util.ArrayList<>(reads.entrySet());
	}

	public synchronized String getSummary() {
		// Five reads spread over two pages give "5 reads of 2 pages".
		return total + " reads of " + reads.size() + " pages";
	}
}

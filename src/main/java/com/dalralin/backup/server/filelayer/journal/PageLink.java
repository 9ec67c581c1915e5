/*
 * Reads a journal entry's fields under the names recovery uses.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.bitmap.RecordHandler;

/** A slot entry as recovery reads it: target is the key; "removed" is the in-use mark (65534). */
public class PageLink extends JournalEntry {
	/**
	 * Assigned after JournalEntry's constructor has run, so it holds the key as it was then; later
	 * changes to key are not seen here.
	 */
	public RecordHandler target = key;

	public boolean isRemoved() {
		return next == 65534;
	}

	public void markRemoved() {
		next = 65534;
	}
}

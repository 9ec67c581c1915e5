/*
 * Sorts file list entries with directories ahead of every other kind, then by name in String
 * order.
 */
package com.dalralin.backup.server.filelayer.list;

import java.util.Comparator;

/** Orders file list entries: directories first, then by name. */
public class FileCompare implements Comparator<ListFile> {
	public int compare(ListFile a, ListFile b) {
		if (a.isDirectory() != b.isDirectory())
			return a.isDirectory() ? -1 : 1;
		// A null name compares as the text "null".
		return String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
	}
}

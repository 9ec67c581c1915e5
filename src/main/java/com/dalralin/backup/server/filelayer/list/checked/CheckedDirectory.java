package com.dalralin.backup.server.filelayer.list.checked;

import java.util.HashSet;

/** A directory of a restore selection: all of its files, or the names chosen. */
public class CheckedDirectory extends CheckedFile {
	private final long inodeNumber;
	private boolean allFilesChecked;
	private final HashSet<String> files = new HashSet<>();

	public CheckedDirectory(long inodeNumber) {
		this.inodeNumber = inodeNumber;
	}

	public long getInodeNumber() {
		return inodeNumber;
	}

	public boolean isAllFilesChecked() {
		return allFilesChecked;
	}

	public void setAllFilesChecked(boolean all) {
		allFilesChecked = all;
	}

	public boolean isFileChecked(String name) {
		return allFilesChecked || files.contains(name);
	}
}

/*
 * Keeps one all-or-nothing choice for a directory inode.
 */
package com.dalralin.backup.server.filelayer.list.checked;

/** A directory of a restore selection: all of its files chosen or not (no single names are kept). */
public class CheckedDirectory extends CheckedFile {
	private final long inodeNumber;
	private boolean allFilesChecked;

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
		// The name is not consulted: every file answers with the directory's single flag.
		return allFilesChecked;
	}
}

/*
 * Carries three lists of browser paths across serialization as one object.
 */
package com.dalralin.backup.server.web.browser.util;

import java.io.Serializable;
import java.util.List;

/** The paths of a checked-file list: directories taken whole, directories taken in part, and single files. */
public class CheckedFileListPaths implements Serializable {
	private final List archiveFullDirs, archiveSomeDirs, archiveFiles;

	public CheckedFileListPaths(List archiveFullDirs, List archiveSomeDirs, List archiveFiles) {
		// The lists are kept as given, not copied, so later changes by the caller show through;
		// serializing needs list types that are Serializable.
		this.archiveFullDirs = archiveFullDirs;
		this.archiveSomeDirs = archiveSomeDirs;
		this.archiveFiles = archiveFiles;
	}

	public List getArchiveFullDirs() {
		return archiveFullDirs;
	}

	public List getArchiveSomeDirs() {
		return archiveSomeDirs;
	}

	public List getArchiveFiles() {
		return archiveFiles;
	}
}

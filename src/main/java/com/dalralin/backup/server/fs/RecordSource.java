/*
 * Block file systems return the same kind of fresh content from getContent and primary, and null
 * from secondary.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.block.FileContentRef;

/** A regular file: its content (primary), and a second stream where the file system has one. */
public interface RecordSource extends FileInfo {
	FileContentRef getContent();

	FileContentRef primary();

	FileContentRef secondary();
}

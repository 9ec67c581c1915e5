/*
 * An inode entry that is a directory, listing its children by name.
 */
package com.dalralin.backup.server.fs;

public interface Directory extends FsEntry, FileSource {
}

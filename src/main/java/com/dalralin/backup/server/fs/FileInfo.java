/*
 * Marks entries that are files; RecordSource extends it for regular files.
 */
package com.dalralin.backup.server.fs;

public interface FileInfo extends FsEntry {
}

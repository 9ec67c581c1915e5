package com.dalralin.backup.server.fs;

/** What an inode holds: a directory, a regular file's content, or a special file. */
public interface FsEntry {
}

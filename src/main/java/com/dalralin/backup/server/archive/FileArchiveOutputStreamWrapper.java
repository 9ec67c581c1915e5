/*
 * An archive format layered on a destination stream. open takes the destination's stream and
 * returns the stream the archive writes into. write adds one named entry from its inode, entry and
 * content reference. close may fail with IOException, and getMIMEType gives the content type of
 * the result.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.fs.FileSource;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;

/** An archive format written over a destination stream, one file-system entry at a time. */
public interface FileArchiveOutputStreamWrapper {
	OutputStream open(OutputStream out) throws ServerException;

	void write(String entryName, Inode inode, FsEntry entry, FileSource.FileContentRef contentRef) throws ServerException;

	void close() throws IOException;

	String getMIMEType();
}

/*
 * Declares the name-to-InodeRef listing a directory gives and the read contract of file content;
 * BlockVolume.Dir supplies the listing and block.FileContentRef the reads.
 */
package com.dalralin.backup.server.fs;

import java.io.IOException;
import java.util.Map;

/** A source of files (a directory): its entries by name. */
public interface FileSource {
	/** Name to {@link InodeRef}. */
	Map getEntries();

	/** A file's content, read from its start; {@link com.dalralin.backup.server.fs.block.FileContentRef} is the one implementation. */
	interface FileContentRef {
		int read(byte[] b, int off, int len) throws IOException;
	}
}

/*
 * Exposes a block index file read-only under block names. open reloads the file, block size and
 * count are the page size and page count, and readBlock fills one entry.
 */
package com.dalralin.backup.server.filelayer.part;

import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.backup.server.filelayer.FileLayerException;

/** Read-only use of a block index file. */
public class BlockIndexReader extends BlockIndexFileLayer {
	public BlockIndexReader(ArchiveFile file) throws FileLayerException {
		super(file);
	}

	public void open() throws FileLayerException {
		reload();
	}

	public long getBlockSize() {
		return getPageSize();
	}

	public long getBlockCount() {
		return getPageCount();
	}

	public void readBlock(long index, IndexBlock block) throws FileLayerException {
		readEntry(index, block);
	}
}

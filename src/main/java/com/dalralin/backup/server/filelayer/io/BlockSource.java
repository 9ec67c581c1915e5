/*
 * The draining counterpart of BlockPipeline: readBlock fills a given Block, while hasMore and
 * getReadIndex report progress.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.BlockNotFoundException;
import com.dalralin.backup.server.filelayer.FileLayerException;

/** The reading side of a block buffer. */
public interface BlockSource {
	void readBlock(Block block) throws FileLayerException, BlockNotFoundException;

	boolean hasMore();

	int getReadIndex();

	void reset();
}

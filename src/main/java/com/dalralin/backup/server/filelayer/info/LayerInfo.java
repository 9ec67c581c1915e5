/*
 * Implemented by the journal BlockCache, which serves block size and the two mode values from data
 * file 0 and fills buf from the stored block at the given address.
 */
package com.dalralin.backup.server.filelayer.info;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.RecordHandler;
import com.dalralin.backup.server.filelayer.chain.PageAddress;

/** What a reader of stored blocks needs: block size, protocol version, cipher mode, and the block read itself. */
public interface LayerInfo {
	int getBlockSize();

	int getReserved();

	int getFlags();

	/** Reads the stored block at the address into buf (despite the name). */
	int store(PageAddress address, RecordHandler handler, boolean check, byte[] buf, int off, int len) throws FileLayerException, DirtyException;
}

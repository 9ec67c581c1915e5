/*
 * A sized block buffer; getBytes returns the same array as getBuffer.
 */
package com.dalralin.backup.server.filelayer.archive;

import com.dalralin.backup.server.filelayer.incremental.IncrementalData;

/** {@link IncrementalData} under the name the flat partition backup worker uses. */
public class BlockBuffer extends IncrementalData {
	public BlockBuffer(int size) {
		super(size);
	}

	public byte[] getBytes() {
		return getBuffer();
	}
}

/*
 * Forwards to JournalLayout. slotCount is the number of full-size slots per page, not the count
 * for the smaller levels.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.util.InvalidArgumentException;

/** JournalLayout under the names the journal uses. */
public class LevelLayout {
	public static int[] levels(int blockSize, int encMode) throws InvalidArgumentException {
		return JournalLayout.levels(blockSize, encMode);
	}

	public static int slotCount(int blockSize, int encMode) throws InvalidArgumentException {
		return JournalLayout.computeCapacity(blockSize, encMode);
	}
}

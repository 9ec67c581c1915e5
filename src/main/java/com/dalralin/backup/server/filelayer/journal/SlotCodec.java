/*
 * Forwards to JournalLayout: computeSlots gives the four levels, and buildSlotTable maps each
 * given slot size to how many of its slots fit in one page length.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.util.InvalidArgumentException;

import java.util.Map;

/** JournalLayout under the names the partition layer uses. */
public class SlotCodec {
	public static int[] computeSlots(int blockSize, int encMode) throws InvalidArgumentException {
		return JournalLayout.levels(blockSize, encMode);
	}

	public static Map buildSlotTable(int blockSize, int encMode, int[] slots) throws InvalidArgumentException {
		return JournalLayout.buildTable(blockSize, encMode, slots);
	}
}

/*
 * Derives the fixed geometry of data pages from a block size and encryption mode: the slot size,
 * full slots per page, the page length, and the four slot-size levels with their slots per page.
 * Every method recomputes from its arguments, so all callers must pass the same pair to agree on
 * one layout.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.crypto.CryptoUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Geometry of a data page: a 22-byte header, an 8-byte entry per slot, then the slots.
 * All pages of a data file have one length; a page holds slots of one size (its level).
 * The levels are the full slot size (block size plus the cipher overhead in mode 1) and its halves down to an eighth.
 */
public class JournalLayout {
	private static final int HEADER = 22, ENTRY = 8, PAGE_TARGET = 65536;

	public static int computeSlotSize(int blockSize, int encMode) throws InvalidArgumentException {
		if (blockSize <= 0 || (encMode != 0 && encMode != 1))
			throw new InvalidArgumentException("block size " + blockSize + ", encryption mode " + encMode);
		return blockSize + (encMode == 1 ? CryptoUtil.getOverheadSize(1) : 0);
	}

	/** Full-size slots per page. */
	public static int computeCapacity(int blockSize, int encMode) throws InvalidArgumentException {
		// Integer division against the 64 KiB target, never below one slot even when a slot is
		// larger than the target. Block size 4096 in mode 0 gives 65536 / 4096 = 16.
		return Math.max(1, PAGE_TARGET / computeSlotSize(blockSize, encMode));
	}

	public static int computePageLength(int blockSize, int encMode) throws InvalidArgumentException {
		// For 4096 in mode 0 this is 22 + 16 * (8 + 4096) = 65686 bytes, the length shared by the
		// pages of every level.
		return HEADER + computeCapacity(blockSize, encMode) * (ENTRY + computeSlotSize(blockSize, encMode));
	}

	public static int[] levels(int blockSize, int encMode) throws InvalidArgumentException {
		int slot = computeSlotSize(blockSize, encMode);
		// Each division rounds up, so slot 4096 gives 512, 1024, 2048 and 4096; very small slots
		// can repeat a level.
		return new int[] { (slot + 7) / 8, (slot + 3) / 4, (slot + 1) / 2, slot };
	}

	/** Level (slot size) to slots per page. */
	public static Map buildTable(int blockSize, int encMode, int[] levels) throws InvalidArgumentException {
		// Every level fills the same page length. With room 65664 that is 126 slots of 512, 63 of
		// 1024, 31 of 2048 and 16 of 4096. Equal levels share one map key.
		int room = computePageLength(blockSize, encMode) - HEADER;
		Map table = new HashMap();
		for (int level : levels)
			table.put(level, room / (ENTRY + level));
		return table;
	}

	public static Map buildPageIndex(int blockSize, int encMode) throws InvalidArgumentException {
		return buildTable(blockSize, encMode, levels(blockSize, encMode));
	}
}

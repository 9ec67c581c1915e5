/*
 * Holds a level and a message for display, and computes level filters.
 */
package com.dalralin.backup.server.om;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.log4j.Level;

/** One line of a task run's log; the level is a log4j level number. */
public class TaskLogMsg implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final int[] LEVELS = { Level.DEBUG_INT, Level.INFO_INT, Level.WARN_INT, Level.ERROR_INT, Level.FATAL_INT };

	private final int level;
	private final String msg;

	public TaskLogMsg(long id, long taskRunID, int level, Timestamp time, String msg) {
		this.level = level;
		this.msg = msg;
	}

	public Level getLevel() {
		return Level.toLevel(level);
	}

	public String getMsg() {
		return msg;
	}

	/** The levels at or above the given one. */
	public static int[] getThresholdForLevel(int threshold) {
		int from = 0;
		// The loop stops at the last index, so the result is never empty. Threshold WARN_INT gives
		// WARN, ERROR and FATAL; a value above FATAL_INT gives only FATAL; any value at or below
		// DEBUG_INT gives all five.
		while (from < LEVELS.length - 1 && LEVELS[from] < threshold) {
			from++;
		}
		int[] levels = new int[LEVELS.length - from];
		System.arraycopy(LEVELS, from, levels, 0, levels.length);
		return levels;
	}
}

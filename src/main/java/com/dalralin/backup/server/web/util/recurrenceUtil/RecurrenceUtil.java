/*
 * Shared constants for building recurring schedules: a fixed start instant and a one-second
 * occurrence length.
 */
package com.dalralin.backup.server.web.util.recurrenceUtil;

import edu.columbia.cpl.Duration;

import java.util.Calendar;

/** The start and occurrence length that schedules are built from. */
public class RecurrenceUtil {
	/** Schedules start at midnight, 1 January 1970, local time. */
	public static final Calendar EPOCH;
	/** Each occurrence lasts one second, the step the scheduler checks at. */
	public static final Duration DURATION = new Duration(0, 0, 1);

	static {
		EPOCH = Calendar.getInstance();
		// Clearing first zeroes every field, milliseconds included, which the six-argument set
		// does not touch.
		EPOCH.clear();
		EPOCH.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
	}
}

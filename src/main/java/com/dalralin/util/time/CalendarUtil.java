/*
 * Trims calendars to whole minutes.
 */
package com.dalralin.util.time;

import java.util.Calendar;

public class CalendarUtil {
	/** Drops the seconds and milliseconds, so the time falls on a whole minute. */
	public static void normalize(Calendar c) {
		// Changes the given calendar: 10:15:42.317 becomes 10:15:00.000.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}
}

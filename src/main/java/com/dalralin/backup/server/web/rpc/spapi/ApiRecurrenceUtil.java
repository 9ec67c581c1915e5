/*
 * Builds Recurrence objects for API calls from plain XML-RPC values, anchored at RecurrenceUtil's
 * fixed start and duration, with optional weekday and month-day limits.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.web.util.recurrenceUtil.RecurrenceUtil;

import edu.columbia.cpl.DayAndPosition;
import edu.columbia.cpl.Recurrence;

public class ApiRecurrenceUtil {
	/**
	 * Frequency 1 with the given interval and no day or date limits.
	 */
	public static Recurrence createMinutelyRecurrence(int interval) {
		return createRecurrence(1, interval, null, null);
	}

	/** A recurrence of the given frequency and interval, on the given weekdays and days of the month. */
	public static Recurrence createRecurrence(int frequency, int interval, Object[] byDay, Object[] byDate) {
		Recurrence r = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
		r.setFrequency(frequency);
		r.setInterval(interval);
		// Null or empty arrays leave a limit unset; elements must be Numbers, else a
		// ClassCastException, and intValue truncates, e.g. 15.7 gives 15; each weekday gets
		// position 0.
		if (byDay != null && byDay.length > 0) {
			DayAndPosition[] days = new DayAndPosition[byDay.length];
			for (int i = 0; i < byDay.length; i++) {
				days[i] = new DayAndPosition(((Number) byDay[i]).intValue(), 0);
			}
			r.setByDay(days);
		}
		if (byDate != null && byDate.length > 0) {
			int[] dates = new int[byDate.length];
			for (int i = 0; i < byDate.length; i++) {
				dates[i] = ((Number) byDate[i]).intValue();
			}
			r.setByMonthDay(dates);
		}
		return r;
	}
}

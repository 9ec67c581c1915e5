// Stands in for the edu.columbia.cpl calendar library's Recurrence (no registry serves it), written from its callers:
// frequency 0 secondly, 1 minutely, 2 hourly, 3 daily, 4 weekly, 5 monthly, 6 yearly, 7 once (at the start only);
// each occurrence starts at a time matching the rules and lasts for the duration.
package edu.columbia.cpl;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Calendar;

public class Recurrence implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final int SECONDLY = 0, MINUTELY = 1, HOURLY = 2, DAILY = 3, WEEKLY = 4, MONTHLY = 5, YEARLY = 6, ONCE = 7;
	private static final String[] NAMES = { "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY", "ONCE" };
	private static final long SEARCH_LIMIT = 3660L * 86400000L;

	private Calendar dtStart;
	private Duration duration;
	private int frequency = ONCE;
	private int interval = 1;
	private DayAndPosition[] byDay;
	private int[] byHour, byMinute, byMonthDay;

	public Recurrence() {
	}

	public Recurrence(Calendar start, Duration duration) {
		setDtStart(start);
		this.duration = duration;
	}

	public void setDtStart(Calendar start) {
		dtStart = start == null ? null : (Calendar) start.clone();
		if (dtStart != null) {
			dtStart.set(Calendar.MILLISECOND, 0);
		}
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public String getFrequencyString() {
		return frequency >= 0 && frequency < NAMES.length ? NAMES[frequency] : Integer.toString(frequency);
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setByDay(DayAndPosition[] byDay) {
		this.byDay = byDay;
	}

	public void setByHour(int[] byHour) {
		this.byHour = byHour;
	}

	public void setByMinute(int[] byMinute) {
		this.byMinute = byMinute;
	}

	public void setByMonthDay(int[] byMonthDay) {
		this.byMonthDay = byMonthDay;
	}

	/** True when the time lies inside an occurrence: at or after its start and before its start plus the duration. */
	public boolean isInRecurrence(Calendar current) {
		long length = duration == null ? 0 : duration.toMillis();
		return length > 0 && search(current, false, true, length) != null;
	}

	/** The first occurrence start after (next) or the last one before the given time, or null if none. */
	public Calendar getCandidateStartTime(Calendar current, boolean next, boolean inclusive) {
		return search(current, next, inclusive, SEARCH_LIMIT);
	}

	private Calendar search(Calendar from, boolean forward, boolean inclusive, long limit) {
		if (dtStart == null) {
			return null;
		}
		Calendar t = (Calendar) from.clone();
		t.set(Calendar.MILLISECOND, 0);
		if (forward && t.before(from) || !inclusive && t.getTimeInMillis() == from.getTimeInMillis()) {
			t.add(Calendar.SECOND, forward ? 1 : -1);
		}
		long end = from.getTimeInMillis() + (forward ? limit : -limit);
		while (forward ? t.getTimeInMillis() <= end : t.getTimeInMillis() > end) {
			if (t.before(dtStart)) {
				if (!forward) {
					return null;
				}
				t = (Calendar) dtStart.clone();
			} else if (!dayMatches(t)) {
				skip(t, Calendar.DAY_OF_MONTH, forward);
			} else if (!hourMatches(t)) {
				skip(t, Calendar.HOUR_OF_DAY, forward);
			} else if (!minuteMatches(t)) {
				skip(t, Calendar.MINUTE, forward);
			} else if (secondMatches(t)) {
				return t;
			} else {
				t.add(Calendar.SECOND, forward ? 1 : -1);
			}
		}
		return null;
	}

	// Moves to the start of the next, or the last second of the previous, day/hour/minute.
	private static void skip(Calendar t, int field, boolean forward) {
		if (field == Calendar.DAY_OF_MONTH) {
			t.set(Calendar.HOUR_OF_DAY, 0);
		}
		if (field != Calendar.MINUTE) {
			t.set(Calendar.MINUTE, 0);
		}
		t.set(Calendar.SECOND, 0);
		if (forward) {
			t.add(field, 1);
		} else {
			t.add(Calendar.SECOND, -1);
		}
	}

	private boolean dayMatches(Calendar t) {
		long days = epochDay(t) - epochDay(dtStart);
		int dom = t.get(Calendar.DAY_OF_MONTH);
		int months = (t.get(Calendar.YEAR) - dtStart.get(Calendar.YEAR)) * 12 + t.get(Calendar.MONTH) - dtStart.get(Calendar.MONTH);
		if (frequency == ONCE && days != 0 || frequency == DAILY && !every(days)
				|| frequency == WEEKLY && !every(week(t) - week(dtStart)) || frequency == MONTHLY && !every(months)
				|| frequency == YEARLY && (months % 12 != 0 || !every(months / 12))) {
			return false;
		}
		int last = t.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (byMonthDay != null && !contains(byMonthDay, dom) && !contains(byMonthDay, dom - last - 1)) {
			return false;
		}
		if (byDay != null) {
			boolean any = false;
			for (DayAndPosition d : byDay) {
				any |= d.day == t.get(Calendar.DAY_OF_WEEK) && (d.position == 0 || d.position > 0 && (dom - 1) / 7 + 1 == d.position
						|| d.position < 0 && (last - dom) / 7 + 1 == -d.position);
			}
			return any;
		}
		if (byMonthDay == null) {
			if (frequency == WEEKLY && t.get(Calendar.DAY_OF_WEEK) != dtStart.get(Calendar.DAY_OF_WEEK)) {
				return false;
			}
			if ((frequency == MONTHLY || frequency == YEARLY) && dom != dtStart.get(Calendar.DAY_OF_MONTH)) {
				return false;
			}
		}
		return true;
	}

	private boolean hourMatches(Calendar t) {
		int hour = t.get(Calendar.HOUR_OF_DAY);
		if (byHour != null ? !contains(byHour, hour) : frequency >= DAILY && hour != dtStart.get(Calendar.HOUR_OF_DAY)) {
			return false;
		}
		return frequency != HOURLY || every(units(t, 3600000L, Calendar.MINUTE));
	}

	private boolean minuteMatches(Calendar t) {
		int minute = t.get(Calendar.MINUTE);
		if (byMinute != null ? !contains(byMinute, minute) : frequency >= HOURLY && minute != dtStart.get(Calendar.MINUTE)) {
			return false;
		}
		return frequency != MINUTELY || every(units(t, 60000L, Calendar.SECOND));
	}

	private boolean secondMatches(Calendar t) {
		return frequency >= MINUTELY ? t.get(Calendar.SECOND) == dtStart.get(Calendar.SECOND) : every(units(t, 1000L, -1));
	}

	// Whole units between the start and t, both cut to the unit (fields from 'from' down set to 0).
	private long units(Calendar t, long unit, int from) {
		return Math.floorDiv(cut(t, from), unit) - Math.floorDiv(cut(dtStart, from), unit);
	}

	private static long cut(Calendar c, int from) {
		Calendar x = (Calendar) c.clone();
		x.set(Calendar.MILLISECOND, 0);
		if (from == Calendar.MINUTE) {
			x.set(Calendar.MINUTE, 0);
		}
		if (from != -1) {
			x.set(Calendar.SECOND, 0);
		}
		return x.getTimeInMillis();
	}

	private boolean every(long periods) {
		return Math.floorMod(periods, Math.max(interval, 1)) == 0;
	}

	private static long epochDay(Calendar c) {
		return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)).toEpochDay();
	}

	// Week number counted from a week start of the calendar's first weekday (1970-01-01 was a Thursday).
	private static long week(Calendar c) {
		return Math.floorDiv(epochDay(c) + 5 - c.getFirstDayOfWeek(), 7);
	}

	private static boolean contains(int[] values, int v) {
		for (int x : values) {
			if (x == v) {
				return true;
			}
		}
		return false;
	}
}

// Stands in for the edu.columbia.cpl calendar library's DayAndPosition (no registry serves it): a weekday (Calendar.SUNDAY..SATURDAY) and its position in the month (0 = every, n = n-th, -n = n-th from the end).
package edu.columbia.cpl;

import java.io.Serializable;

public class DayAndPosition implements Serializable {
	private static final long serialVersionUID = 1L;
	final int day, position;

	public DayAndPosition(int day, int position) {
		this.day = day;
		this.position = position;
	}
}

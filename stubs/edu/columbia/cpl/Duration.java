// Stands in for the edu.columbia.cpl calendar library's Duration (no registry serves it): a length of time in hours, minutes and seconds.
package edu.columbia.cpl;

import java.io.Serializable;

public class Duration implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int hours, minutes, seconds;

	public Duration(int hours, int minutes, int seconds) {
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
	}

	long toMillis() {
		return ((hours * 60L + minutes) * 60L + seconds) * 1000L;
	}
}

/*
 * Hands out commons-lang FastDateFormat instances: the default locale's medium date-and-time
 * style, or one built from a pattern, zone and locale.
 */
package com.dalralin.util;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

/** Shared date formats. */
public class DateFormats {
	public static FastDateFormat getDateFormat() {
		return FastDateFormat.getDateTimeInstance(FastDateFormat.MEDIUM, FastDateFormat.MEDIUM);
	}

	public static FastDateFormat getFormat(String pattern, TimeZone zone, Locale locale) {
		return FastDateFormat.getInstance(pattern, zone, locale);
	}
}

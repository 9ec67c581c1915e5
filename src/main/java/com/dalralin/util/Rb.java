package com.dalralin.util;

import org.apache.commons.lang.time.FastDateFormat;

/** The maker's obfuscated name for the date format; hands on to DateFormats. */
public class Rb {
	public static FastDateFormat Rb() {
		return DateFormats.getDateFormat();
	}
}

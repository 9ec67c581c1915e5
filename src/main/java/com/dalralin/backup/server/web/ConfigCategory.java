/*
 * Names setting keys and reads them as integers through PropertyConfig.
 */
package com.dalralin.backup.server.web;

import com.dalralin.backup.server.properties.PropertyConfig;

/** Web defaults read from settings; a page's own preference wins over them. */
public class ConfigCategory {
	/** Default refresh period of list pages in ms (unset: -1, no refresh chosen). */
	public static final String REFRESH_RATE = "buserver.web.refreshRate";

	public static int getInt(String key) {
		// Missing or non-numeric values are handled by PropertyConfig.getIntegerProperty, not
		// here.
		return PropertyConfig.getIntegerProperty(key);
	}
}

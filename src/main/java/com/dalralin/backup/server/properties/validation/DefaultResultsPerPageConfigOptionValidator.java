package com.dalralin.backup.server.properties.validation;

import com.dalralin.backup.server.properties.ConfigOption;

/** The number of rows a list page shows: one of VALID_RESULTS_PER_PAGE_VALUES. */
public class DefaultResultsPerPageConfigOptionValidator extends PredefinedStringConfigOptionValidator {
	private static final long serialVersionUID = 1L;
	public static final int[] VALID_RESULTS_PER_PAGE_VALUES = { 10, 20, 50, 100, 200 };
	private static final String[] DISPLAY_VALUES = new String[VALID_RESULTS_PER_PAGE_VALUES.length];

	static {
		for (int i = 0; i < DISPLAY_VALUES.length; i++) {
			DISPLAY_VALUES[i] = Integer.toString(VALID_RESULTS_PER_PAGE_VALUES[i]);
		}
	}

	public int getConfigOptionType() {
		return ConfigOption.DEFAULT_RESULTS_PER_PAGE_TYPE;
	}

	public String[] getPossibleDisplayValues() {
		return DISPLAY_VALUES;
	}
}

package com.dalralin.backup.server.properties.validation;

import com.dalralin.backup.server.properties.ConfigOption;

/** A block of text (a certificate); it must not be blank. */
public class MultiLineConfigOptionValidator extends ConfigOptionValidator {
	private static final long serialVersionUID = 1L;

	public int getConfigOptionType() {
		return ConfigOption.CERTIFICATE_TYPE;
	}

	public boolean isValidValue(String value, long min, long max) {
		return !isBlank(value) || refuse("A value is required");
	}
}

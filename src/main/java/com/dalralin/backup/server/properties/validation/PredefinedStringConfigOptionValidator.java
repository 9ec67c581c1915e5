package com.dalralin.backup.server.properties.validation;

import java.util.Arrays;

/** A value that must be one of getPossibleDisplayValues(). */
public abstract class PredefinedStringConfigOptionValidator extends ConfigOptionValidator {
	private static final long serialVersionUID = 1L;

	public abstract String[] getPossibleDisplayValues();

	public boolean isValidValue(String value, long min, long max) {
		return Arrays.asList(getPossibleDisplayValues()).contains(value) || refuse("Not one of the choices");
	}
}

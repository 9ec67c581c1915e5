/*
 * Narrows UIInputOption's integer parsing to an inclusive range.
 */
package com.dalralin.backup.server.web.option;

/** An integer input option within [min, max]. */
public class IntegerUIInputOption extends UIInputOption {
	private final int min, max;

	public IntegerUIInputOption(String paramName, int min, int max) {
		super(paramName, Integer.class);
		this.min = min;
		this.max = max;
	}

	@Override
	public Object validate(String value) throws UIInputValidationException {
		Integer i = (Integer) super.validate(value);
		// Both ends are inclusive: with min 1 and max 10, "10" passes and "0" throws.
		if (i.intValue() < min || i.intValue() > max) {
			throw new UIInputValidationException(getParamName() + ": " + value);
		}
		return i;
	}
}

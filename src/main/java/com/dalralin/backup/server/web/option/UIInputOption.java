/*
 * Converts a request value according to the type given at construction.
 */
package com.dalralin.backup.server.web.option;

/** A typed input option: validate turns the request text into the field's type (String, Integer or Boolean). */
public class UIInputOption extends UIOption {
	private final Class type;

	public UIInputOption(String paramName, Class type) {
		super(paramName);
		this.type = type;
	}

	public Object validate(String value) throws UIInputValidationException {
		// A missing parameter always fails, whatever the type.
		if (value == null) {
			throw new UIInputValidationException(getParamName());
		}
		if (type == Boolean.class) {
			// Never fails: "TRUE" gives true, and any other text gives false.
			return Boolean.valueOf(value.trim());
		}
		if (type == Integer.class) {
			try {
				// " 42 " gives 42 after trimming; "4.2" or an out-of-range number throws.
				return Integer.valueOf(value.trim());
			} catch (NumberFormatException e) {
				throw new UIInputValidationException(getParamName() + ": " + value);
			}
		}
		// Any other type gets the raw text, untrimmed.
		return value;
	}
}

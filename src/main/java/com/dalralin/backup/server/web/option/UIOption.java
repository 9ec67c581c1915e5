/*
 * Base for form options: a subclass fixes its request parameter name when constructed and converts
 * the submitted text in validate, signalling bad text with UIInputValidationException.
 */
package com.dalralin.backup.server.web.option;

/** A form option whose request parameter name is also the name of the field it fills. */
public abstract class UIOption {
	private final String paramName;

	protected UIOption(String paramName) {
		this.paramName = paramName;
	}

	public String getParamName() {
		return paramName;
	}

	/** Turns the request's text into the option's value; throws when the text is not a valid value. */
	public abstract Object validate(String value) throws UIInputValidationException;
}

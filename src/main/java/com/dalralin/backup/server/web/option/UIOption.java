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
}

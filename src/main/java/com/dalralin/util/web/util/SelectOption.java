/*
 * An Option that also carries a selected flag, which SelectBox.setSelected sets; the int
 * constructor stores the decimal string so a numeric setSelected can match it.
 */
package com.dalralin.util.web.util;

import java.io.Serializable;

public class SelectOption implements Option, Serializable {
	private final String value;
	private final String label;
	private boolean selected;

	public SelectOption(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public SelectOption(int value, String label) {
		this(String.valueOf(value), label);
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}

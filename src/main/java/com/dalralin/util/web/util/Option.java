package com.dalralin.util.web.util;

/** An entry a select box can offer: the value sent back and the label shown. */
public interface Option {
	String getValue();

	String getLabel();
}

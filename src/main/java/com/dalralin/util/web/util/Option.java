/*
 * Implemented by SelectOption; it gives each select entry a value to submit and a label to show.
 */
package com.dalralin.util.web.util;

/** A value with a label, as shown in a select box. */
public interface Option {
	String getValue();

	String getLabel();
}

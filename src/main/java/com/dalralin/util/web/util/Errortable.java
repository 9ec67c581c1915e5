/*
 * A LinkedHashMap keeps errors in the order fields first reported them; reporting the same field
 * again replaces its message without moving it. An empty table means the form passed.
 */
package com.dalralin.util.web.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The errors of a form, one message per field. */
public class Errortable implements Serializable {
	private final Map<String, String> errors = new LinkedHashMap<String, String>();

	public void addError(String field, String message) {
		errors.put(field, message);
	}

	public String getError(String field) {
		return errors.get(field);
	}

	public int size() {
		return errors.size();
	}

	public boolean isEmpty() {
		return errors.isEmpty();
	}

	@Override
	public String toString() {
		return errors.toString();
	}
}

/*
 * Values are stored as plain Objects, and the getters convert them: single getters take the first
 * element of a String[], other objects are read through toString, and getStrings wraps a single
 * value into a one-element array. The numeric setters store decimal strings, so the matching
 * getters parse them back exactly as they would request values. copy() is shallow.
 */
package com.dalralin.util.web.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Named values of a request or a session; request values arrive as String arrays. */
public class Parameters implements Serializable {
	private final Map<String, Object> values = new HashMap<String, Object>();

	public Parameters() {
	}

	public Parameters(Map<String, ?> map) {
		values.putAll(map);
	}

	public Parameters copy() {
		return new Parameters(values);
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public Object remove(String key) {
		return values.remove(key);
	}

	public Object getObject(String key) {
		return values.get(key);
	}

	public void setObject(String key, Object value) {
		values.put(key, value);
	}

	public String getString(String key) {
		return getString(key, null);
	}

	/**
	 * Examples: {"a","b"} gives "a", an empty array or a missing key gives def, and a stored
	 * Integer 5 gives "5".
	 */
	public String getString(String key, String def) {
		Object v = values.get(key);
		if (v instanceof String[]) {
			String[] a = (String[]) v;
			v = a.length > 0 ? a[0] : null;
		}
		return v == null ? def : v.toString();
	}

	public String[] getStrings(String key) {
		return getStrings(key, null);
	}

	public String[] getStrings(String key, String[] def) {
		Object v = values.get(key);
		if (v == null) {
			return def;
		}
		// A stored array is returned as the same object rather than a copy, so writing into it
		// changes the stored value.
		return v instanceof String[] ? (String[]) v : new String[] { v.toString() };
	}

	public void setString(String key, String value) {
		values.put(key, value);
	}

	public void setStrings(String key, String[] value) {
		values.put(key, value);
	}

	/** True for "true", "on", "yes" or "1" (a ticked check box). */
	public boolean getBoolean(String key) {
		Boolean b = getBool(key);
		return b != null && b.booleanValue();
	}

	/**
	 * Null only when the key is missing; any other text, such as "no" or "2", gives FALSE.
	 */
	public Boolean getBool(String key) {
		String s = getString(key);
		if (s == null) {
			return null;
		}
		s = s.trim();
		return Boolean.valueOf(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on") || s.equalsIgnoreCase("yes") || s.equals("1"));
	}

	public Integer getInteger(String key) {
		String s = getString(key);
		try {
			// Surrounding spaces are trimmed, so " 12 " gives 12, while "12a" or a number outside
			// the int range gives null instead of throwing.
			return s == null ? null : Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public int getInt(String key, int def) {
		Integer i = getInteger(key);
		return i == null ? def : i.intValue();
	}

	public int[] getInts(String key) {
		String[] s = getStrings(key);
		if (s == null) {
			return null;
		}
		int[] r = new int[s.length];
		for (int i = 0; i < s.length; i++) {
			// Unlike getInteger, a value that is not a number throws NumberFormatException here.
			r[i] = Integer.parseInt(s[i].trim());
		}
		return r;
	}

	public Long getLong(String key) {
		String s = getString(key);
		try {
			return s == null ? null : Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public long getLong(String key, long def) {
		Long l = getLong(key);
		return l == null ? def : l.longValue();
	}

	public void setInt(String key, int value) {
		values.put(key, String.valueOf(value));
	}

	public void setInteger(String key, Integer value) {
		// A null Integer stores null under the key, so containsKey stays true while the getters
		// return their defaults.
		values.put(key, value == null ? null : value.toString());
	}

	public void setInts(String key, int[] value) {
		// value must not be null.
		String[] s = new String[value.length];
		for (int i = 0; i < value.length; i++) {
			s[i] = String.valueOf(value[i]);
		}
		values.put(key, s);
	}

	public void setLong(String key, long value) {
		values.put(key, String.valueOf(value));
	}
}

/*
 * Escapes the five characters that carry meaning in HTML (&, <, >, double and single quote) so
 * that text can go into page content or a quoted attribute; null input gives null back.
 */
package com.dalralin.util.web;

public class StringSanitizer {
	public static String sanitizeForHtmlOutput(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&#39;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}

// Stands in for the obfuscated regular expression class of jakarta-regexp (RE), over java.util.regex.
package org.apache.Ra;

import java.util.regex.Pattern;

public class Rd {
	private final Pattern pattern;

	public Rd(String pattern) {
		this.pattern = Pattern.compile(pattern);
	}

	/** match: true if the pattern occurs in the text */
	public boolean Rc(String text) {
		return pattern.matcher(text).find();
	}
}

// Stands in for an obfuscated regular-expression class, over java.util.regex.
package org.apache.Ra;

import java.util.regex.Pattern;

public class Rd {
	private final Pattern pattern;

	public Rd(String pattern) {
		this.pattern = Pattern.compile(pattern);
	}

	/** Whether the pattern occurs anywhere in the text. */
	public boolean Rc(String text) {
		return pattern.matcher(text).find();
	}
}

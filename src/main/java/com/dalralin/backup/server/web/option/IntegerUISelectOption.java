/*
 * Only the type differs; validation matches IntegerUIInputOption's.
 */
package com.dalralin.backup.server.web.option;

/** An integer option chosen from the values min..max. */
public class IntegerUISelectOption extends IntegerUIInputOption {
	public IntegerUISelectOption(String paramName, int min, int max) {
		super(paramName, min, max);
	}
}

/*
 * Builds SelectBox widgets for task forms. makeSelectBox copies the given Option objects into
 * SelectOptions ordered by label. The hour and minute boxes share one helper that formats each
 * integer in a range with a DecimalFormat pattern and uses the same text as both value and label.
 */
package com.dalralin.backup.server.web.util;

import com.dalralin.backup.server.web.context.BackupContext;
import com.dalralin.util.web.util.Option;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** Select boxes for the forms. */
public class FormUtil {
	/** A box of the objects' values and labels, sorted by label in the locale's order. */
	public static SelectBox makeSelectBox(Locale locale, Collection options, String name) {
		// Copying into a new list leaves the caller's collection in its own order. The collection
		// is raw, so an element that is not an Option fails with ClassCastException when it is
		// compared or read.
		List<Option> sorted = new ArrayList<Option>(options);
		Collator collator = Collator.getInstance(locale);
		// List.sort is stable, so options with equal labels keep their input order.
		sorted.sort((a, b) -> collator.compare(a.getLabel(), b.getLabel()));
		SelectBox box = new SelectBox(name);
		for (Option o : sorted) {
			box.add(new SelectOption(o.getValue(), o.getLabel()));
		}
		return box;
	}

	public static SelectBox makeSelectBox(BackupContext data, Collection options, String name) {
		// Sorts with the JVM default locale.
		return makeSelectBox(Locale.getDefault(), options, name);
	}

	/** The hours of a day, 0 to 23, or 1 to 12 on a twelve-hour clock. */
	public static SelectBox makeHourSelectBox(String name, boolean twelveHour) {
		// The pattern "00" pads single digits, so hour 7 appears as "07".
		return twelveHour ? makeNumberSelectBox(name, 1, 12, "00") : makeNumberSelectBox(name, 0, 23, "00");
	}

	/** The minutes from first to last, labelled in the given number pattern. */
	public static SelectBox makeMinuteSelectBox(String name, int first, int last, String pattern) {
		return makeNumberSelectBox(name, first, last, pattern);
	}

	private static SelectBox makeNumberSelectBox(String name, int first, int last, String pattern) {
		DecimalFormat format = new DecimalFormat(pattern);
		SelectBox box = new SelectBox(name);
		// A first greater than last gives an empty box; the submitted value is the formatted text,
		// for example "05", not the bare number.
		for (int i = first; i <= last; i++) {
			String s = format.format(i);
			box.add(new SelectOption(s, s));
		}
		return box;
	}
}

/*
 * Options stay in the order added, or at an index passed to add. setSelected sets the flag of
 * every option whose value matches and clears it on all the others, so one call replaces the
 * previous choice.
 */
package com.dalralin.util.web.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A named list of options, one of them selected, for a form's select element. */
public class SelectBox implements Serializable {
	private final String name;
	private final List<SelectOption> options = new ArrayList<SelectOption>();

	public SelectBox(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<SelectOption> getOptions() {
		return options;
	}

	public void add(SelectOption option) {
		options.add(option);
	}

	public void add(int index, SelectOption option) {
		options.add(index, option);
	}

	public void setSelected(String value) {
		for (SelectOption o : options) {
			// Matching is exact string equality; two options with the same value would both be
			// selected.
			o.setSelected(o.getValue().equals(value));
		}
	}

	/**
	 * The number is compared as its decimal string: 42 matches "42" but not "042".
	 */
	public void setSelected(long value) {
		setSelected(String.valueOf(value));
	}
}

/*
 * A Vector holding one page of rows, plus a total that is set separately.
 */
package com.dalralin.util.om;

import java.util.Vector;

/** One page of query results, with the number of rows the whole query has. */
public class Records extends Vector {
	private int totalRecordsAvailable;

	public Records() {
	}

	public Records(int capacity) {
		super(capacity);
	}

	public int getTotalRecordsAvailable() {
		return totalRecordsAvailable;
	}

	public void setTotalRecordsAvailable(int total) {
		// Not tied to size: a page of 20 rows from a 135-row query holds 20 elements with a total
		// of 135.
		this.totalRecordsAvailable = total;
	}
}

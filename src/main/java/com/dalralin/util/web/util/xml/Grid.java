/*
 * Each row appends its XML into one StringBuilder in the order the rows were added; an empty grid
 * gives the declaration and an empty rows element. toString returns the same XML, so printing a
 * Grid writes the document.
 */
package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The file list of one directory, one row per entry, written out as XML. */
public class Grid implements Serializable {
	private final List<GridRow> rows = new ArrayList<GridRow>();

	public void addRow(GridRow row) {
		rows.add(row);
	}

	public String toXml() {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
		for (GridRow r : rows) {
			r.toXml(b);
		}
		return b.append("</rows>").toString();
	}

	@Override
	public String toString() {
		return toXml();
	}
}

/*
 * A row is written with its id attribute, then one userdata element per entry, then one cell per
 * value, all text escaped through commons-lang escapeXml. toXml is package-private and is called
 * by Grid while it builds its document.
 */
package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class GridRow implements Serializable {
	private final String id;
	private final Map<String, Object> userData = new LinkedHashMap<String, Object>();
	private final List<Object> cells = new ArrayList<Object>();

	public GridRow(String id) {
		this.id = id;
	}

	public void addUserData(String name, Object value) {
		userData.put(name, value);
	}

	public void addCell(Object value) {
		cells.add(value);
	}

	void toXml(StringBuilder b) {
		b.append("<row");
		Xml.attr(b, "id", id);
		b.append('>');
		Xml.userData(b, userData);
		for (Object c : cells) {
			// String.valueOf turns a null cell into the text "null".
			b.append("<cell>").append(StringEscapeUtils.escapeXml(String.valueOf(c))).append("</cell>");
		}
		b.append("</row>");
	}
}

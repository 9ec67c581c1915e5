/*
 * Shared by GridRow and TreeItem. attr escapes the value but writes the attribute name as given,
 * and writes a null value as "null". userData writes one userdata element per map entry, in map
 * order, with the key as its name attribute.
 */
package com.dalralin.util.web.util.xml;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/** Writing of the tree and grid elements. */
final class Xml {
	static void attr(StringBuilder b, String name, Object value) {
		b.append(' ').append(name).append("=\"").append(StringEscapeUtils.escapeXml(String.valueOf(value))).append('"');
	}

	static void userData(StringBuilder b, Map<String, Object> data) {
		for (Map.Entry<String, Object> e : data.entrySet()) {
			b.append("<userdata");
			attr(b, "name", e.getKey());
			b.append('>').append(StringEscapeUtils.escapeXml(String.valueOf(e.getValue()))).append("</userdata>");
		}
	}
}

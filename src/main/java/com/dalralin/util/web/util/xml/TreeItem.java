/*
 * An item is written as id and text attributes, then the extra attributes in the order added, then
 * userdata elements, then its children recursively. So one call on the top item writes the whole
 * subtree depth first. Grid-style escaping comes from Xml.attr and Xml.userData.
 */
package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A node of a browser tree: id, label, attributes ({name, value} pairs), user data and children. */
public class TreeItem implements TreeItemContainer, Serializable {
	private final String id;
	private final String label;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final Map<String, Object> userData = new LinkedHashMap<String, Object>();
	private final List<TreeItem> children = new ArrayList<TreeItem>();

	public TreeItem(String id, String label) {
		this.id = id;
		this.label = label;
	}

	public void addAttribute(String[] attribute) {
		// The array needs at least two elements; further elements are ignored. A name already
		// present keeps its position and takes the new value.
		attributes.put(attribute[0], attribute[1]);
	}

	public void setImageAttribute(String image) {
		// Stored as an ordinary attribute named im0, so addAttribute with that name replaces it,
		// and the other way round.
		attributes.put("im0", image);
	}

	public void addUserData(String name, Object value) {
		userData.put(name, value);
	}

	public void addChild(TreeItem item) {
		children.add(item);
	}

	/**
	 * Counts only children added to this item, not deeper ones.
	 */
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	void toXml(StringBuilder b) {
		b.append("<item");
		Xml.attr(b, "id", id);
		Xml.attr(b, "text", label);
		for (Map.Entry<String, String> a : attributes.entrySet()) {
			Xml.attr(b, a.getKey(), a.getValue());
		}
		b.append('>');
		Xml.userData(b, userData);
		for (TreeItem c : children) {
			c.toXml(b);
		}
		b.append("</item>");
	}
}

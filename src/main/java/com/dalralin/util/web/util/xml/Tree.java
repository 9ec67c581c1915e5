/*
 * The key becomes the id attribute of the root tree element, and each item writes itself and its
 * children depth first into the same builder. toString returns the XML; a null key is written as
 * id="null".
 */
package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A browser tree below the node with the given key, written out as XML. */
public class Tree implements TreeItemContainer, Serializable {
	private final String key;
	private final List<TreeItem> items = new ArrayList<TreeItem>();

	public Tree(String key) {
		this.key = key;
	}

	public void addChild(TreeItem item) {
		items.add(item);
	}

	public String toXml() {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tree");
		Xml.attr(b, "id", key);
		b.append('>');
		for (TreeItem i : items) {
			i.toXml(b);
		}
		return b.append("</tree>").toString();
	}

	@Override
	public String toString() {
		return toXml();
	}
}

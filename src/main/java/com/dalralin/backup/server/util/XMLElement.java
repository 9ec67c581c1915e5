/*
 * Builds a named tree whose children keep the order in which they were added.
 */
package com.dalralin.backup.server.util;

import java.util.ArrayList;
import java.util.List;

/** A small XML tree: a named element with optional text and child elements. */
public class XMLElement {
	private final String name;
	private final String text;
	private final List<XMLElement> children = new ArrayList<XMLElement>();

	public XMLElement(String name) {
		// Elements made here have no text; text comes only through newChild(name, text).
		this(name, null);
	}

	private XMLElement(String name, String text) {
		this.name = name;
		this.text = text;
	}

	public XMLElement newChild(String name) {
		return newChild(name, null);
	}

	/**
	 * Returns the child, so deeper levels can be built from it.
	 */
	public XMLElement newChild(String name, String text) {
		XMLElement child = new XMLElement(name, text);
		addChild(child);
		return child;
	}

	public void addChild(XMLElement child) {
		// No duplicate check: adding the same element twice lists it twice.
		children.add(child);
	}
}

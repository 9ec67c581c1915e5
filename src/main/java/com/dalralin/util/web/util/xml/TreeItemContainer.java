/*
 * Lets code add items to a Tree or a TreeItem without knowing which it holds.
 */
package com.dalralin.util.web.util.xml;

public interface TreeItemContainer {
	void addChild(TreeItem item);
}

/*
 * Holds what every builder of the MySQL restore tree shares: the user and host it was made for,
 * attribute name/value pairs and image names for tree items, and conversion of node coordinates to
 * and from key strings through NodeKey.
 */
package com.dalralin.backup.server.web.treeview;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.browser.util.BrowserBase;

/** Base of the MySQL restore tree's builder: the user and host, node keys and the items' attributes. */
public class ScreenTreeBase {
	/** Read by the builder's loops; stays false. */
	public static boolean treeFlag;

	/**
	 * Each attribute is a name and value pair; the selectable one is defined here, while the
	 * others come from BrowserBase.
	 */
	public static final String[] attrExpandable = BrowserBase.hasChildrenAttribute, attrLeaf = BrowserBase.noChildrenAttribute,
			attrFlagged = BrowserBase.checkedAttribute, attrSelectable = { "selectable", "1" };
	public static final String imgRoot = BrowserBase.hostImage, imgSet = BrowserBase.setImage, imgIncremental = BrowserBase.incrementalImage,
			imgFolderClosed = BrowserBase.folderImage, imgFolderOpen = "folderOpen.gif", imgInstance = "instance.gif";

	protected User user;
	protected Host host;

	public ScreenTreeBase(User user, Host host) {
		this.user = user;
		this.host = host;
	}

	public static NodeKey parseNodeKey(String key) {
		return NodeKey.parse(key);
	}

	/**
	 * Parameters arrive boxed and are unboxed with longValue, so a null one throws
	 * NullPointerException; the set ID comes first here, unlike in NodeKey.set.
	 */
	protected static String buildNodeId(Long setId, String instanceId, Long parentId, Long xmlIndex, Long tableIndex) {
		NodeKey k = new NodeKey();
		k.set(instanceId, setId.longValue(), parentId.longValue(), xmlIndex.longValue(), tableIndex.longValue());
		return k.toKey();
	}
}

/*
 * Wraps an EnumSet of tree options with add and membership tests, and serializes with it.
 */
package com.dalralin.backup.server.web.browser.util;

import java.io.Serializable;
import java.util.EnumSet;

/** The options of one file-browser tree; sent to the worker server over XML-RPC. */
public class OptionSet implements Serializable {
	/** Read by the builders' loops; stay false. */
	public static boolean DEBUG, loopBreak;

	/**
	 * Starts empty; an EnumSet is itself Serializable.
	 */
	private final EnumSet<FileBrowserTreeOption> options = EnumSet.noneOf(FileBrowserTreeOption.class);

	public void add(FileBrowserTreeOption option) {
		options.add(option);
	}

	public boolean contains(FileBrowserTreeOption option) {
		return options.contains(option);
	}

	public boolean containsAny(EnumSet<FileBrowserTreeOption> any) {
		// An empty set passed in gives false; the first match returns at once.
		for (FileBrowserTreeOption o : any) {
			if (options.contains(o)) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Writes at most max items of a collection to a logger at debug level, then a single line counting
 * the rest.
 */
package com.dalralin.backup.server.filelayer;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/** Logs the first items of a collection at debug level. */
public class DebugDumper {
	public static void dump(Collection items, Logger log, int max) {
		Iterator it = items.iterator();
		for (int i = 0; i < max && it.hasNext(); i++)
			log.debug(it.next());
		// Example: 10 items with max 3 log three items and then "... 7 more"; with max of 10 or
		// more, no trailer line appears.
		if (it.hasNext())
			log.debug("... " + (items.size() - max) + " more");
	}
}

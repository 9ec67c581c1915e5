/*
 * Collects Incremental objects under one fixed group ID. addIncremental appends them in call order
 * and keeps duplicates, because the list is never checked for repeats.
 */
package com.dalralin.backup.server.om;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The incrementals one backup run makes, one per device; they share the group's ID. */
public class IncrementalGroup implements Serializable {
	private static final long serialVersionUID = 1L;
	private final long incrementalGroupID;
	/**
	 * The list is created empty and owned by the group; the reference never changes.
	 */
	private final List<Incremental> incrementals = new ArrayList<Incremental>();

	public IncrementalGroup(long incrementalGroupID) {
		this.incrementalGroupID = incrementalGroupID;
	}

	public long getIncrementalGroupID() {
		return incrementalGroupID;
	}

	public void addIncremental(Incremental incremental) {
		incrementals.add(incremental);
	}
}

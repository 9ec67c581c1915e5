/*
 * Holds one serializable restore selection keyed by set, incremental and device. dirStates records
 * which directory inodes are chosen, and directories holds the CheckedDirectory objects registered
 * so far. setCurrentDirectory builds a walk over the chosen directories, which getNextChecked then
 * drains. reset clears both maps when the key changes.
 */
package com.dalralin.backup.server.filelayer.list.checked;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A restore selection of one incremental of a set and device: a state per directory inode
 * (0 = nothing chosen, 1 = all of it, 2 = part of it; -1 is the root).
 */
public class CheckedFileList implements Serializable {
	public static final int NONE = 0, FULL = 1, PARTIAL = 2;
	private long setID;
	private long incrementalID;
	private String device;
	/**
	 * Insertion ordered, so toString and walks follow the order in which entries were added.
	 * addDirStates is the only method that puts into this map and it stores only FULL, so
	 * getDirState answers NONE or FULL.
	 */
	private final Map<Long, Integer> dirStates = new LinkedHashMap<>();
	private final Map<Long, CheckedDirectory> directories = new LinkedHashMap<>();
	private transient Iterator<CheckedDirectory> walk;

	public CheckedFileList(long setID, long incrementalID, String device) {
		reset(setID, incrementalID, device);
	}

	public boolean isSameList(long setID, long incrementalID, String device) {
		return this.setID == setID && this.incrementalID == incrementalID && this.device.equals(device);
	}

	public void reset(long setID, long incrementalID, String device) {
		this.setID = setID;
		this.incrementalID = incrementalID;
		this.device = device;
		dirStates.clear();
		directories.clear();
	}

	/** Included directories become fully chosen, excluded ones not chosen. */
	public void addDirStates(Long[] included, Long[] excluded) {
		// Included ids are applied first, so an id given in both arrays ends up removed.
		for (Long id : included)
			dirStates.put(id, FULL);
		for (Long id : excluded)
			dirStates.remove(id);
	}

	public String dirStatesToString() {
		return dirStates.toString();
	}

	public long getSetID() {
		return setID;
	}

	public long getIncrementalID() {
		return incrementalID;
	}

	public String getDevice() {
		return device;
	}

	public boolean hasAnyChecked() {
		return !dirStates.isEmpty();
	}

	public int getDirState(long inode) {
		Integer s = dirStates.get(inode);
		return s == null ? NONE : s;
	}

	public boolean isDirCheckedFull(long inode) {
		return getDirState(inode) == FULL;
	}

	public CheckedDirectory getDirectory(long inode) {
		return directories.get(inode);
	}

	/** The snapshot the selection was made in; the walk below does not read it. */
	public void setDiskSafeFileReader(Object snapshotReader) {
	}

	/** Starts a walk at a directory; the walk gives the chosen directories known to the list. */
	public void setCurrentDirectory(CheckedDirectory dir) {
		directories.put(dir.getInodeNumber(), dir);
		// Copied into a list, so the walk is a snapshot and directories registered later are not
		// in it. It covers every registered chosen directory, not only those under dir.
		ArrayList<CheckedDirectory> chosen = new ArrayList<>();
		for (CheckedDirectory d : directories.values())
			if (getDirState(d.getInodeNumber()) != NONE)
				chosen.add(d);
		walk = chosen.iterator();
	}

	public CheckedFile getNextChecked() {
		// walk is transient, so after deserialization this returns null until setCurrentDirectory
		// runs.
		return walk != null && walk.hasNext() ? walk.next() : null;
	}

	public String toString() {
		return "set " + setID + " incremental " + incrementalID + " device " + device + " " + dirStates;
	}
}

/*
 * Opens one incremental's snapshot through SnapshotReader and hands out its file system wrapped in
 * Files. Each Files method passes straight to one FileSystem call, and the extra names exist only
 * as aliases, so behaviour never differs between paired names. getFileSystem is meant for use
 * after open, as BrowserBase calls it.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodeRef;
import com.dalralin.backup.server.fs.SnapshotReader;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** The snapshot of one partition backup, opened for browsing its files. */
public class BrowserSession extends SnapshotReader {
	public BrowserSession(Incremental incremental, String password) {
		// The incremental's device must be a Partition, or this cast throws ClassCastException.
		super(incremental.getHost(), incremental.getSet(), (Partition) incremental.getDevice(), incremental, password);
	}

	/** The opened snapshot's file system. */
	public Files getFileSystem() {
		// A new wrapper on each call, around the file system field inherited from SnapshotReader.
		return new Files(fileSystem);
	}

	/** Reads inodes, entries and paths of a file system; the browser's builders call each under two names. */
	public static class Files {
		private final FileSystem fs;

		Files(FileSystem fs) {
			this.fs = fs;
		}

		public Inode getInode(InodeRef ref) throws FsException, IOException {
			// Reads the inode through fs.toKey.
			return fs.toKey(ref);
		}

		public Inode readInode(InodeRef ref) throws FsException, IOException {
			return getInode(ref);
		}

		public FsEntry getEntry(Inode inode) throws FsException, IOException {
			return fs.getEntry(inode);
		}

		public FsEntry read(Inode inode) throws FsException, IOException {
			return getEntry(inode);
		}

		public InodeRef getRefForPath(String path) throws FsException, IOException {
			return fs.getNode(path);
		}

		public InodeRef resolvePath(String path) throws FsException, IOException {
			return getRefForPath(path);
		}

		public InodeRef findInode(String path) throws FsException, IOException {
			return getRefForPath(path);
		}

		public InodeRef getRefForId(long inodeNumber) {
			// Builds the reference from the number alone without asking the file system, so a
			// missing inode shows up only when it is read.
			return new InodeRef(inodeNumber);
		}

		public InodeRef toInodeRef(long inodeNumber) {
			return getRefForId(inodeNumber);
		}

		public InodeRef getRootRef() {
			return fs.getRootNode();
		}

		public List splitPath(String path) {
			// Splitting is done by the file system's toPathList.
			return fs.toPathList(path);
		}

		/** Hands the root directory's entries to the file system, which places mounted paths by them. */
		public void addMountPaths(Map rootEntries) {
			fs.configure(rootEntries);
		}

		public void setRootEntries(Map rootEntries) {
			addMountPaths(rootEntries);
		}
	}
}

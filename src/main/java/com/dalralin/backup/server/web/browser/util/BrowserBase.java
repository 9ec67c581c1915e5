/*
 * Gives tree and grid builders the current user and host, a date format from the configured
 * pattern, and helpers that turn listed entries into BrowserRequest keys. A builder opens one
 * incremental's snapshot, reads it through fileSystem or reader, and must close it afterwards.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.browser.BrowserRequest;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.WebException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/** Base of the file browser's tree and grid builders: the user and host, node keys and the opened snapshot. */
public class BrowserBase {
	/** Attributes of a tree item, each a name and a value. */
	public static final String[] hasChildrenAttribute = { "child", "1" }, noChildrenAttribute = { "child", "0" },
			noCheckboxAttribute = { "nocheckbox", "1" }, checkedAttribute = { "checked", "1" };
	public static final String hostImage = "host.gif", setImage = "set.gif", dateImage = "date.gif", deviceImage = "device.gif",
			incrementalImage = "incremental.gif", folderImage = "folder.gif";

	protected User user;
	protected Host host;
	/**
	 * A separate formatter per builder, built from the configured date pattern.
	 */
	protected DateFormat dateFormat = new SimpleDateFormat(DateFormats.getDateFormat().getPattern());
	/**
	 * Both name the same Files object once an incremental is open, and stay null before that.
	 */
	protected BrowserSession.Files fileSystem, reader;
	private BrowserSession session;

	/** cid names the caller's browser session; the snapshot is opened here for each build. */
	public BrowserBase(User user, Host host, String cid) {
		this.user = user;
		this.host = host;
	}

	protected BrowserRequest parseRequest(String request) {
		return BrowserRequest.parse(request);
	}

	protected void openIncremental(Set set, Incremental incremental) throws WebException {
		// No password is passed to the session.
		session = new BrowserSession(incremental, null);
		try {
			session.open();
		} catch (ServerException e) {
			// A failed open is closed at once, so session is null again and the error reaches the
			// caller as a WebException.
			closeIncremental();
			throw new WebException(e.getMessage(), e);
		}
		fileSystem = reader = session.getFileSystem();
	}

	protected void closeIncremental() {
		// Safe to call twice or before any open: the second call finds session null and does
		// nothing.
		if (session != null) {
			session.close();
			session = null;
		}
	}

	protected void openReader(Set set, Incremental incremental) throws WebException {
		// Same as openIncremental; closeReader likewise matches closeIncremental.
		openIncremental(set, incremental);
	}

	protected void closeReader() {
		closeIncremental();
	}

	/** The key of a directory of a partition backup, under a dated group. */
	protected String directoryKey(ListDirectory dir, Set set, Partition partition, Incremental incremental, String date) {
		BrowserRequest r = new BrowserRequest();
		// The inode number fills both the number and the address fields; e.g. set 3, date "x",
		// partition "/dev/sda1", incremental 7, inode 12 gives "3,7,12,12,x,%2Fdev%2Fsda1".
		r.setDatedPath(set.getSetID(), date, partition.getDevicePath(), incremental.getIncrementalID(), dir.getInodeNumber(), dir.getInodeNumber());
		return r.toKey();
	}

	/** The key of a file or directory listed in the grid. */
	protected String getRowId(ListFile file, Set set, Partition partition, Incremental incremental) {
		BrowserRequest r = new BrowserRequest();
		// No date is set, so the key's date field is empty, unlike directoryKey's.
		r.setPath(set.getSetID(), partition.getDevicePath(), incremental.getIncrementalID(), file.getInodeNumber(), file.getInodeNumber());
		return r.toKey();
	}
}

/*
 * Holds one browser node's fields and turns them into a six-field text key and back. toKey and
 * parse are inverses for any values that do not throw. The key's field order differs from the
 * argument order of setPath and setDatedPath.
 */
package com.dalralin.backup.server.web.browser;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The key of a node of the file browser: set, incremental, directory inode (number and address),
 * date of a dated group and device path; -1 and "" where the node lies above that level.
 */
public class BrowserRequest {
	private long setID = -1L;
	private long incrementalID = -1L;
	private long inodeNumber = -1L;
	private long inodeAddress = -1L;
	private String date = "";
	private String device = "";

	/**
	 * Leaves date as it was, which is "" on a new request.
	 */
	public void setPath(long setID, String device, long incrementalID, long inodeNumber, long inodeAddress) {
		this.setID = setID;
		this.device = device;
		this.incrementalID = incrementalID;
		this.inodeNumber = inodeNumber;
		this.inodeAddress = inodeAddress;
	}

	public void setDatedPath(long setID, String date, String device, long incrementalID, long inodeNumber, long inodeAddress) {
		setPath(setID, device, incrementalID, inodeNumber, inodeAddress);
		// Set after setPath, which does not touch date.
		this.date = date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/** Fields joined by commas; the texts URL-encoded, so they hold no comma. */
	public String toKey() {
		return setID + "," + incrementalID + "," + inodeNumber + "," + inodeAddress + ","
				+ URLEncoder.encode(date, StandardCharsets.UTF_8) + "," + URLEncoder.encode(device, StandardCharsets.UTF_8);
	}

	/** Reads a key made by toKey; throws IllegalArgumentException when it is not one. */
	public static BrowserRequest parse(String key) {
		// The -1 limit keeps trailing empty fields, so a key ending in an empty device still
		// splits into six.
		String[] f = key.split(",", -1);
		if (f.length != 6) {
			throw new IllegalArgumentException("not a browser key: " + key);
		}
		BrowserRequest r = new BrowserRequest();
		// Long.parseLong's NumberFormatException is an IllegalArgumentException, so bad numbers
		// also meet the documented contract.
		r.setDatedPath(Long.parseLong(f[0]), URLDecoder.decode(f[4], StandardCharsets.UTF_8), URLDecoder.decode(f[5], StandardCharsets.UTF_8),
				Long.parseLong(f[1]), Long.parseLong(f[2]), Long.parseLong(f[3]));
		return r;
	}

	/** The directory inode a key names. */
	public static Long parseDirId(String key) {
		return Long.valueOf(parse(key).getDirectoryId());
	}

	public long getSetID() {
		return setID;
	}

	public long getIncrementalID() {
		return incrementalID;
	}

	public String getDate() {
		return date;
	}

	public String getDevice() {
		return device;
	}

	public long getInodeNumber() {
		return inodeNumber;
	}

	public long getInodeId() {
		return getInodeNumber();
	}

	public long getDirectoryId() {
		// Both this and getInodeId return the inode number.
		return getInodeNumber();
	}

	public long getInodeAddress() {
		return inodeAddress;
	}
}

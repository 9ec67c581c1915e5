/*
 * Holds a byte limit, with -1 meaning unlimited, and formats byte counts and rates for display.
 */
package com.dalralin.backup.server.filelayer.quota;

import java.io.Serializable;

/** A byte limit; -1 means unlimited. */
public class Quota implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final long UNLIMITED = -1L;
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

	private long quota;

	public Quota() {
		this(UNLIMITED);
	}

	public Quota(long quota) {
		this.quota = quota;
	}

	public long getQuota() {
		return quota;
	}

	public void setQuota(long quota) {
		this.quota = quota;
	}

	public boolean isUnlimited() {
		return quota == UNLIMITED;
	}

	public String getFriendlyDiskString() {
		return getFriendlyDiskString(quota);
	}

	public static String getFriendlyDiskString(long bytes) {
		return getFriendlyString(bytes);
	}

	/** Bytes in the largest 1024-based unit that keeps the value at least 1, e.g. "1.50 GB". */
	public static String getFriendlyString(long bytes) {
		int unit = 0;
		double value = bytes;
		// Divides by 1024 until the value is below 1024 or the unit reaches EB. Math.abs lets
		// negative values scale too: 1610612736 gives 1.50 GB and -2048 gives -2.00 KB.
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		// Values under 1024 print as whole bytes, so the unlimited -1 shows as "-1 B".
		// String.format uses the default locale's decimal mark.
		return unit == 0 ? bytes + " " + UNITS[0] : String.format("%.2f %s", value, UNITS[unit]);
	}

	/** A transfer rate, e.g. "1.50 MB/s". */
	public static String getFriendlyBPSString(double bytesPerSecond) {
		// The fraction of the rate is dropped before formatting.
		return getFriendlyString((long) bytesPerSecond) + "/s";
	}

	public static String getFriendlyBlockPerSecondString(double blocksPerSecond) {
		return String.format("%.1f blocks/s", blocksPerSecond);
	}
}

/*
 * Turns request parameters into values for a screen's context. read fetches one string parameter,
 * readLong builds on it to parse a number, and each readXParam pairs one key constant with one
 * BackupContext setter. Blank text counts as absent. Neither helper throws: problems go into the
 * request context's error table under the key. The caller must inspect that table, since readLong
 * returns -1 both for an absent value and for text that is not a number.
 */
package com.dalralin.backup.server.web.support;

import com.dalralin.backup.server.web.WebRequestContext;

/**
 * Reads the keys of a screen's objects from the request into its context. With lock set the key
 * is required: a missing one is an error of the form.
 */
public class BackupScreenOps {
	/**
	 * These strings are both the parameter names read from the request and the field names that
	 * errors are filed under, so renaming one changes both the form contract and where its error
	 * shows.
	 */
	public static final String HOST = "host", SET = "set", INCREMENTAL = "incremental", PARTITION = "partition",
			DISK = "disk", DEVICE = "device", MYSQL_INCREMENTAL = "mysqlIncremental", MYSQL_INSTANCE = "mysqlInstance",
			STORAGE_DISK = "storageDisk", VOLUME = "volume", STORAGE_POOL = "storagePool", USER = "user",
			SCHEDULED_TASK = "scheduledTask", CLUSTER_NODE = "clusterNode";

	public static String read(WebRequestContext c, String key, boolean lock) {
		// With a default of null, an absent parameter comes back as null rather than throwing.
		String v = c.getParameters().getString(key, null);
		// A value of only spaces, such as "  ", becomes null so that the required check below
		// catches it too; any other value is returned untrimmed.
		if (v != null && v.trim().length() == 0) {
			v = null;
		}
		// Only an error entry is added; the caller still gets null.
		if (v == null && lock) {
			c.getErrors().addError(key, "missing " + key);
		}
		return v;
	}

	public static long readLong(WebRequestContext c, String key, boolean lock) {
		String v = read(c, key, lock);
		try {
			// The trim lets " 42 " parse as 42; an absent value yields -1, with an error only if
			// lock was set.
			return v == null ? -1L : Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			// Text such as "abc" records "not a number: abc" and also yields -1, so the return
			// value alone cannot tell it from an absent key.
			c.getErrors().addError(key, "not a number: " + v);
			return -1L;
		}
	}

	/**
	 * Every readXParam passes the result of read or readLong, null or -1 included, straight to its
	 * setter, so an absent optional key still reaches b.
	 */
	public static void readHostParam(WebRequestContext c, BackupContext b, boolean lock) {
		b.setHostName(read(c, HOST, lock));
	}

	public static void readSetParam(WebRequestContext c, BackupContext b, boolean lock) {
		b.setVolumeSize(readLong(c, SET, lock));
	}

	public static void readIncrementalParam(WebRequestContext c, BackupContext b, boolean lock) {
		b.setPageIndex(readLong(c, INCREMENTAL, lock));
	}

	public static void readPartitionParam(WebRequestContext c, BackupContext b, boolean lock) {
		b.setServerAddress(read(c, PARTITION, lock));
	}

	public static void readDiskParam(WebRequestContext c, BackupContext b, boolean lock) {
		b.setClientName(read(c, DISK, lock));
	}

	public static void readDeviceParam(WebRequestContext c, BackupContext b, boolean lock) {
		b.setClientVersion(read(c, DEVICE, lock));
	}

	public static void readMysqlIncrementalParam(WebRequestContext c, BackupContext b, boolean lock) {
		b.setPageSize(readLong(c, MYSQL_INCREMENTAL, lock));
	}

	public static void readMysqlInstanceParam(WebRequestContext c, BackupContext b, boolean lock) {
		b.setMysqlInstanceName(read(c, MYSQL_INSTANCE, lock));
	}

	public static void readStorageDiskParam(WebRequestContext c, BackupContext b, boolean lock) {
		b.setStorageDiskName(read(c, STORAGE_DISK, lock));
	}

	public static void readVolumeParam(WebRequestContext c, BackupContext b, boolean lock) {
		b.setVolumeName(read(c, VOLUME, lock));
	}

	public static void readStoragePoolParam(WebRequestContext c, BackupContext b, boolean lock) {
		b.setStoragePoolName(read(c, STORAGE_POOL, lock));
	}

	public static void readUserParam(WebRequestContext c, BackupContext b, boolean lock) {
		b.setUserName(read(c, USER, lock));
	}

	public static void readScheduledTaskParam(WebRequestContext c, BackupContext b, boolean lock) {
		b.setTaskName(read(c, SCHEDULED_TASK, lock));
	}

	public static void readClusterNodeParam(WebRequestContext c, BackupContext b, boolean lock) {
		b.setClusterNodeName(read(c, CLUSTER_NODE, lock));
	}
}

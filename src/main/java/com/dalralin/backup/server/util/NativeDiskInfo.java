/*
 * Captures a disk's device name and four display strings, formatted by DiskUtil, into plain fields
 * that serialize together.
 */
package com.dalralin.backup.server.util;

import com.dalralin.nat.NativeDisk;

import java.io.Serializable;

/** What a NativeDisk shows, taken at one moment, so it can be sent over RPC. */
public class NativeDiskInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String device;
	private String capacityString;
	private String usageString;
	private String freeSpaceString;
	private String utilizationString;

	/**
	 * Leaves every field null.
	 */
	public NativeDiskInfo() {
	}

	/**
	 * Values are read once here; later changes to the disk are not reflected.
	 */
	public NativeDiskInfo(NativeDisk disk) {
		DiskUtil du = new DiskUtil();
		device = disk.getDevice();
		capacityString = du.getCapacityString(disk);
		usageString = du.getUsageString(disk);
		freeSpaceString = du.getFreeSpaceString(disk);
		utilizationString = du.getUtilizationString(disk);
	}

	public String getDevice() {
		return device;
	}

	public String getCapacityString() {
		return capacityString;
	}

	public String getUsageString() {
		return usageString;
	}

	public String getFreeSpaceString() {
		return freeSpaceString;
	}

	public String getUtilizationString() {
		return utilizationString;
	}
}

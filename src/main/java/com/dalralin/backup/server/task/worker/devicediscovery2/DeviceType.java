/*
 * Codes map to constants by ordinal, so the declaration order must stay fixed. valueOf returns
 * DEVICE_TYPE_UNKNOWN for any code outside 0 to 6, such as -1 or 7, instead of throwing.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

/** Kind of a discovered device; the agent's code is the ordinal. */
public enum DeviceType {
	DEVICE_TYPE_UNKNOWN, DEVICE_TYPE_DISK, DEVICE_TYPE_DISK_MD, DEVICE_TYPE_DISK_LDM, DEVICE_TYPE_DISK_LVM,
	DEVICE_TYPE_SIMPLE_PARTITION, DEVICE_TYPE_DYNAMIC_VOLUME;

	/** Flag the discovery code reads; stays 0. */
	public static int loopGuard;

	public static DeviceType valueOf(long code) {
		return code >= 0 && code < values().length ? values()[(int) code] : DEVICE_TYPE_UNKNOWN;
	}
}

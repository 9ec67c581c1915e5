/*
 * Shared base for disks and partitions on a host, holding a device path, the owning host, a
 * numeric device type and an enable bit. A deviceType of 1 marks a partition, and any other value
 * counts as a disk. hasBackupsInAnySet asks the peer clients whether any of the host's sets holds
 * incrementals for this device.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.om.Records;

public abstract class BaseDevice extends BaseObject {
	private static final long serialVersionUID = 1L;
	protected String devicePath;
	protected Host host;
	protected int deviceType;
	protected int flags;
	protected long size;

	public static final int ENABLED = 1;
	public static final int PARTITION = 1;

	protected BaseDevice(String devicePath, Host host, int deviceType, boolean enabled) {
		this.devicePath = devicePath;
		this.host = host;
		this.deviceType = deviceType;
		// The flag word starts as either the enable bit alone or empty, so no other flag bit is
		// ever set at construction.
		flags = enabled ? ENABLED : 0;
	}

	/** Disk types: 2 partition table, 3 MD, 4 LVM, 5 loop, 6 LDM. */
	public static boolean isValidDisk(int deviceType) {
		return deviceType >= 2 && deviceType <= 6;
	}

	public String getDescription() {
		return devicePath;
	}

	public boolean isPartition() {
		return deviceType == PARTITION;
	}

	public boolean isDisk() {
		// Any type that is not a partition counts, including values that isValidDisk rejects.
		return !isPartition();
	}

	/** The device path as a file name: "/dev/sda1" gives "dev_sda1". */
	public String getStorageDevName() {
		// Every leading slash is removed and each remaining slash becomes an underscore, so
		// "/dev//md0" gives "dev__md0".
		return devicePath.replaceFirst("^/+", "").replace('/', '_');
	}

	public boolean hasBackupsInAnySet() throws OMException {
		Records sets;
		try {
			// Deleted sets count too, and the range 0 to Integer.MAX_VALUE asks for every set. A
			// host with no sets found answers false.
			sets = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHostIncludeDeleted(host, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			return false;
		}
		for (Object set : sets) {
			// Returns at the first set whose count for this device is above zero, so the remaining
			// sets are not queried.
			if (PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doCountAllSetBaseDevice((Set) set, this) > 0) {
				return true;
			}
		}
		return false;
	}

	public boolean isEnabled() {
		return Util.getBits(flags, ENABLED);
	}

	public void setEnabled(boolean on) {
		flags = Util.setBits(flags, on, ENABLED);
		setModified(true);
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
		setModified(true);
	}

	public Host getHost() {
		return host;
	}

	public void setHost(Host host) {
		this.host = host;
		setModified(true);
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
		setModified(true);
	}
}

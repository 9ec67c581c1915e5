/*
 * Value object for one device in a partition list. Every field except parentType is fixed at
 * construction. parentType starts as null and can be set afterwards through setParentType.
 */
package com.dalralin.backup.server.task.worker;

/** One device of an agent's partition list. */
public class GetPartitionsListData {
	private final String devicePath;
	private final String parentDiskPath;
	private final String mountPoint;
	private final boolean entireDisk;
	private final boolean mounted;
	private final boolean enabled;
	/**
	 * A count of blocks, not bytes; this object does not hold the block size.
	 */
	private final long sizeInBlocks;
	private final int type;
	private final long major;
	private final long minor;
	private final int hostType;
	/**
	 * The only mutable field; it stays null until setParentType is called.
	 */
	private Integer parentType;

	public GetPartitionsListData(String devicePath, String parentDiskPath, String mountPoint, boolean entireDisk,
			boolean mounted, boolean enabled, long sizeInBlocks, int type, long major, long minor, int hostType) {
		this.devicePath = devicePath;
		this.parentDiskPath = parentDiskPath;
		this.mountPoint = mountPoint;
		this.entireDisk = entireDisk;
		this.mounted = mounted;
		this.enabled = enabled;
		this.sizeInBlocks = sizeInBlocks;
		this.type = type;
		this.major = major;
		this.minor = minor;
		this.hostType = hostType;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public String getParentDiskPath() {
		return parentDiskPath;
	}

	public String getMountPoint() {
		return mountPoint;
	}

	public boolean isEntireDisk() {
		return entireDisk;
	}

	public boolean isMounted() {
		return mounted;
	}

	/**
	 * Boxes the primitive with Boolean.valueOf, so the result is never null.
	 */
	public Boolean isEnabled() {
		return Boolean.valueOf(enabled);
	}

	public long getSizeInBlocks() {
		return sizeInBlocks;
	}

	public int getType() {
		return type;
	}

	public long getMajor() {
		return major;
	}

	public long getMinor() {
		return minor;
	}

	public int getHostType() {
		return hostType;
	}

	public Integer getParentType() {
		return parentType;
	}

	public void setParentType(Integer parentType) {
		this.parentType = parentType;
	}
}

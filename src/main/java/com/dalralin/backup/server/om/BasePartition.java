/*
 * A device fixed to the PARTITION type and created enabled. It adds a file system type, the path
 * of its parent device and a mount point.
 */
package com.dalralin.backup.server.om;

public class BasePartition extends BaseDevice {
	private static final long serialVersionUID = 1L;
	public PartitionPeer peer;
	protected int FSType;
	/**
	 * The parent is kept as a path string, not as a device object.
	 */
	protected String parentDevicePath;
	protected String deviceMountPoint;

	public BasePartition(String devicePath, Host host, String parentDevicePath, int fsType, String deviceMountPoint) {
		super(devicePath, host, PARTITION, true);
		peer = new PartitionPeer();
		this.parentDevicePath = parentDevicePath;
		FSType = fsType;
		this.deviceMountPoint = deviceMountPoint;
	}

	public BasePartition(String devicePath) {
		// The path-only form leaves host, parent and mount point null and sets FSType to -1.
		this(devicePath, null, null, -1, null);
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	public int getFSType() {
		return FSType;
	}

	public void setFSType(int FSType) {
		this.FSType = FSType;
		setModified(true);
	}

	public String getParentDevicePath() {
		return parentDevicePath;
	}

	public void setParentDevicePath(String parentDevicePath) {
		this.parentDevicePath = parentDevicePath;
		setModified(true);
	}

	public String getDeviceMountPoint() {
		return deviceMountPoint;
	}

	public void setDeviceMountPoint(String deviceMountPoint) {
		this.deviceMountPoint = deviceMountPoint;
		setModified(true);
	}
}

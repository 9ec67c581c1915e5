/*
 * A device whose type defaults to PARTITION_TABLE. The shorter constructors fill in enabled true
 * and a null host, and all of them end in the four-argument one, which creates the DiskPeer that
 * getPeer returns.
 */
package com.dalralin.backup.server.om;

public class BaseDisk extends BaseDevice {
	private static final long serialVersionUID = 1L;
	public DiskPeer peer;

	public static final int PARTITION_TABLE = 2;

	public BaseDisk(String devicePath, Host host, int deviceType, boolean enabled) {
		super(devicePath, host, deviceType, enabled);
		peer = new DiskPeer();
	}

	public BaseDisk(String devicePath, Host host, int deviceType) {
		this(devicePath, host, deviceType, true);
	}

	public BaseDisk(String devicePath, Host host) {
		this(devicePath, host, PARTITION_TABLE);
	}

	public BaseDisk(String devicePath, int deviceType) {
		this(devicePath, null, deviceType);
	}

	public BaseDisk(String devicePath) {
		this(devicePath, null, PARTITION_TABLE);
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}
}

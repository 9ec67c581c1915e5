/*
 * Holds one backup set of a host: its compression and encryption choices, creation time, disk
 * usage, storage disk, a maxFreeSpace value and a flag word. Set IDs count up per host from the
 * host's lastSetID. Each setter marks the object modified so the set is saved through the peer
 * client.
 */
package com.dalralin.backup.server.om;

import java.util.Date;

public class BaseSet extends BaseObject {
	private static final long serialVersionUID = 1L;
	public SetPeer peer;
	protected long setID;
	protected Host host;
	protected int compressionLevel;
	protected int compressionType;
	protected int encryptionType;
	protected int encryptionKeySize;
	protected Date timeSetCreated;
	protected long diskUsage;
	protected StorageDisk storageDisk;
	protected double maxFreeSpace;
	protected int flags;

	/**
	 * These are separate bits of flags. DELETED uses 8, the same bit that BaseHost and
	 * BaseIncremental use for their own DELETED flags.
	 */
	public static final int ENCRYPT_INIT_DONE = 1;
	public static final int DELETED = 8;

	/**
	 * Sets only the ID and the peer; every other field keeps its Java default.
	 */
	protected BaseSet(long setID) {
		peer = new SetPeer();
		this.setID = setID;
	}

	/** The new set takes the next ID after the host's last set. */
	public BaseSet(Host host, int compressionLevel, int encryptionType, int compressionType, int maxStorageDevices) {
		// For example, a host whose lastSetID is 4 gives set 5. The host must not be null, and its
		// lastSetID is read here but not advanced.
		this(host.getLastSetID() + 1);
		this.host = host;
		this.compressionLevel = compressionLevel;
		this.encryptionType = encryptionType;
		this.compressionType = compressionType;
		timeSetCreated = new Date();
		// maxFreeSpace starts at -1, while encryptionKeySize, diskUsage and storageDisk stay zero
		// or null until set.
		maxFreeSpace = -1;
	}

	public boolean isEncryptInitDoneFinished() {
		// Tests the ENCRYPT_INIT_DONE bit that setEncryptInitDone changes.
		return Util.getBits(flags, ENCRYPT_INIT_DONE);
	}

	public void setEncryptInitDone(boolean on) {
		flags = Util.setBits(flags, on, ENCRYPT_INIT_DONE);
		setModified(true);
	}

	public void setDeleted(boolean on) {
		flags = Util.setBits(flags, on, DELETED);
		setModified(true);
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	public long getSetID() {
		return setID;
	}

	public Host getHost() {
		return host;
	}

	public void setHost(Host host) {
		this.host = host;
		setModified(true);
	}

	public int getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
		setModified(true);
	}

	public int getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(int compressionType) {
		this.compressionType = compressionType;
		setModified(true);
	}

	public int getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(int encryptionType) {
		this.encryptionType = encryptionType;
		setModified(true);
	}

	public int getEncryptionKeySize() {
		return encryptionKeySize;
	}

	public void setEncryptionKeySize(int encryptionKeySize) {
		this.encryptionKeySize = encryptionKeySize;
		setModified(true);
	}

	public Date getTimeSetCreated() {
		return timeSetCreated;
	}

	public void setTimeSetCreated(Date timeSetCreated) {
		this.timeSetCreated = timeSetCreated;
		setModified(true);
	}

	public long getDiskUsage() {
		return diskUsage;
	}

	public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
		setModified(true);
	}

	public StorageDisk getStorageDisk() {
		return storageDisk;
	}

	public void setStorageDisk(StorageDisk storageDisk) {
		this.storageDisk = storageDisk;
		setModified(true);
	}

	public double getMaxFreeSpace() {
		return maxFreeSpace;
	}

	public void setMaxFreeSpace(double maxFreeSpace) {
		this.maxFreeSpace = maxFreeSpace;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}
}

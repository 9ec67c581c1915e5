/*
 * Adds file-system knowledge to the stored partition fields: the type codes FSType can hold, which
 * reader to use, whether a partition is backed up, and whether its type is known. The last
 * incremental for a set comes from the incremental peer client.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.compact.CompactFileSystem;
import com.dalralin.backup.server.fs.extended.ExtendedFileSystem;
import com.dalralin.backup.server.om.client.PeerClientFactory;

public class Partition extends BasePartition {
	private static final long serialVersionUID = 1L;
	/** File-system types the agent reports. */
	public static final int FS_RAW = 0;
	public static final int FS_EXT2 = 1;
	public static final int FS_BOOT = 2;
	public static final int FS_NTFS = 4;
	public static final int FS_SWAP = 5;
	public static final int FS_REISER = 6;

	public Partition(String devicePath) {
		super(devicePath);
	}

	public Partition(String devicePath, Host host, String parentDevicePath, int fsType, String deviceMountPoint) {
		super(devicePath, host, parentDevicePath, fsType, deviceMountPoint);
	}

	public Incremental getLastIncrementalForSet(Set set) throws OMException, OMNotFoundException {
		return PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastSetPartition(set, this);
	}

	public boolean hasDeviceMountPoint() {
		// Returns false both for null and for an empty string.
		return deviceMountPoint != null && deviceMountPoint.length() > 0;
	}

	/** A new reader for this partition's file system; the caller opens it on the partition's blocks. */
	public FileSystem getFileSystem() {
		// Only EXT2 and BOOT get the extended reader; NTFS, RAW, REISER, SWAP and any unknown code
		// all get the compact one.
		return FSType == FS_EXT2 || FSType == FS_BOOT ? new ExtendedFileSystem() : new CompactFileSystem();
	}

	/** Swap holds nothing to keep: a restore makes it anew. */
	public boolean isBackupable() {
		return FSType != FS_SWAP;
	}

	public boolean isUnknownUnsupportedType() {
		// Type 3, for instance, has no constant and returns true.
		switch (FSType) {
		case FS_RAW:
		case FS_EXT2:
		case FS_BOOT:
		case FS_NTFS:
		case FS_SWAP:
		case FS_REISER:
			return false;
		default:
			return true;
		}
	}
}

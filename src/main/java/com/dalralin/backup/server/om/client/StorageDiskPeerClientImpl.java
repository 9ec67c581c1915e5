/*
 * Implements StorageDiskPeerClient by calling the matching static methods on StorageDiskPeer.
 * Every method except doChangeUsage returns the peer's result directly. Save and delete are
 * inherited from PeerClientImpl.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StorageDiskPeer;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class StorageDiskPeerClientImpl extends PeerClientImpl implements StorageDiskPeerClient {
	@Override
	public StorageDisk doGetByPK(UUID storageDiskID) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doGetByPK(storageDiskID);
	}

	@Override
	public int doChangeUsage(StorageDisk disk, long disk_usage) throws OMException, OMNotFoundException {
		StorageDiskPeer.doChangeUsage(disk, disk_usage);
		// The peer's outcome is not passed on: a call that does not throw always returns 0, and a
		// failure shows up only as an exception.
		return 0;
	}

	@Override
	public Records doGetAllOrderByPath(int startIdx, int limit) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doGetAllOrderByPath(startIdx, limit);
	}

	@Override
	public Records doGetByStoragePool(StoragePool storagePool, int startIdx, int limit) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doGetByStoragePool(storagePool, startIdx, limit);
	}

	/**
	 * Returns whatever StorageDiskPeer returns, so callers should use that object rather than
	 * assume sd was filled in place.
	 */
	@Override
	public StorageDisk doLoadUsageAndQuota(StorageDisk sd) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doLoadUsageAndQuota(sd);
	}
}

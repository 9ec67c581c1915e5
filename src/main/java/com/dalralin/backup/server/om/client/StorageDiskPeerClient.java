/*
 * Declares the reads and usage updates for StorageDisk records. Disks can be fetched by UUID,
 * paged across all disks ordered by path or within one StoragePool, loaded with usage and quota,
 * or have their usage changed.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface StorageDiskPeerClient extends PeerClient {
	/**
	 * Returns an int; the shown implementation always returns 0, so callers cannot read a row
	 * count from it.
	 */
	int doChangeUsage(StorageDisk disk, long disk_usage) throws OMException, OMNotFoundException;

	StorageDisk doGetByPK(UUID storageDiskID) throws OMException, OMNotFoundException;

	Records doGetAllOrderByPath(int startIdx, int limit) throws OMException, OMNotFoundException;

	Records doGetByStoragePool(StoragePool storagePool, int startIdx, int limit) throws OMException, OMNotFoundException;

	StorageDisk doLoadUsageAndQuota(StorageDisk sd) throws OMException, OMNotFoundException;
}

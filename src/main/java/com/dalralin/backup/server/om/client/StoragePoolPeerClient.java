/*
 * Declares two single-object lookups for StoragePool, one by UUID key and one by pool name.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.util.uuid.UUID;

public interface StoragePoolPeerClient extends PeerClient {
	StoragePool doGetByPK(UUID PK) throws OMException, OMNotFoundException;

	StoragePool doGetByStoragePoolName(String storagePoolName) throws OMException, OMNotFoundException;
}

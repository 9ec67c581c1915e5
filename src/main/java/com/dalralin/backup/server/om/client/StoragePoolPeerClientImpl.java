/*
 * Implements StoragePoolPeerClient by forwarding both lookups to StoragePoolPeer unchanged. Save
 * and delete come from PeerClientImpl.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.StoragePoolPeer;
import com.dalralin.util.uuid.UUID;

public class StoragePoolPeerClientImpl extends PeerClientImpl implements StoragePoolPeerClient {
	@Override
	public StoragePool doGetByPK(UUID PK) throws OMException, OMNotFoundException {
		return StoragePoolPeer.doGetByPK(PK);
	}

	/**
	 * The name is forwarded as given, with no trimming or null check here.
	 */
	@Override
	public StoragePool doGetByStoragePoolName(String storagePoolName) throws OMException, OMNotFoundException {
		return StoragePoolPeer.doGetByStoragePoolName(storagePoolName);
	}
}

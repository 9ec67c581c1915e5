/*
 * Models a storage pool record with an ID, a name and the cluster node it belongs to, and gives
 * BaseObject its own peer through getPeer. Each setter stores the value and then calls
 * setModified(true).
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

public class BaseStoragePool extends BaseObject {
	private static final long serialVersionUID = 1L;
	public StoragePoolPeer peer;
	protected UUID storagePoolID;
	protected String storagePoolName;
	protected ClusterNode clusterNode;

	/**
	 * This is the only constructor, and it takes an existing ID; the name and the node stay null
	 * until their setters run.
	 */
	protected BaseStoragePool(UUID storagePoolID) {
		peer = new StoragePoolPeer();
		this.storagePoolID = storagePoolID;
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	public UUID getStoragePoolID() {
		return storagePoolID;
	}

	public void setStoragePoolID(UUID storagePoolID) {
		this.storagePoolID = storagePoolID;
		setModified(true);
	}

	public String getStoragePoolName() {
		return storagePoolName;
	}

	public void setStoragePoolName(String storagePoolName) {
		this.storagePoolName = storagePoolName;
		setModified(true);
	}

	public ClusterNode getClusterNode() {
		return clusterNode;
	}

	public void setClusterNode(ClusterNode clusterNode) {
		this.clusterNode = clusterNode;
		setModified(true);
	}
}

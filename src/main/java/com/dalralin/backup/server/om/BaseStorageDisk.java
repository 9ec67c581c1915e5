/*
 * Models a storage disk record: an ID, a filesystem path, a size limit, the recorded usage, and
 * links to its storage pool and cluster node. The ID-only constructor creates the peer, and both
 * public constructors build on it with a newly generated UUID. Every setter stores its value and
 * then calls setModified(true), so any change made through them marks the object modified for
 * BaseObject.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDGenerator;

public class BaseStorageDisk extends BaseObject {
	private static final long serialVersionUID = 1L;
	/**
	 * Each object gets its own peer instance, and getPeer returns it to BaseObject.
	 */
	public StorageDiskPeer peer;
	protected UUID storageDiskID;
	protected String path;
	protected Quota limit;
	protected long diskUsage;
	protected StoragePool storagePool;
	protected ClusterNode clusterNode;

	protected BaseStorageDisk(UUID storageDiskID) {
		peer = new StorageDiskPeer();
		this.storageDiskID = storageDiskID;
	}

	public BaseStorageDisk(String path, Quota limit) {
		// A fresh UUID is generated on every call; diskUsage starts at 0, and storagePool and
		// clusterNode stay null until their setters run.
		this(new UUIDGenerator().generate());
		this.path = path;
		this.limit = limit;
	}

	public BaseStorageDisk(String path) {
		this(path, new Quota());
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	public UUID getStorageDiskID() {
		return storageDiskID;
	}

	public void setStorageDiskID(UUID storageDiskID) {
		this.storageDiskID = storageDiskID;
		setModified(true);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
		setModified(true);
	}

	public Quota getLimit() {
		return limit;
	}

	public void setLimit(Quota limit) {
		this.limit = limit;
		setModified(true);
	}

	public long getDiskUsage() {
		return diskUsage;
	}

	public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
		setModified(true);
	}

	public StoragePool getStoragePool() {
		return storagePool;
	}

	public void setStoragePool(StoragePool storagePool) {
		this.storagePool = storagePool;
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

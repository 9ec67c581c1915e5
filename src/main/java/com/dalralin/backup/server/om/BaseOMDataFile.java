/*
 * Ties one data file ID to a set, the storage disk holding the file, and a partition. All four
 * values are given at construction. The ID has no setter, so it stays fixed, while the setters for
 * set, disk and partition mark the object modified.
 */
package com.dalralin.backup.server.om;

public class BaseOMDataFile extends BaseObject {
	private static final long serialVersionUID = 1L;
	public OMDataFilePeer peer;
	protected long dataFileID;
	protected Set set;
	protected StorageDisk disk;
	protected Partition partition;

	public BaseOMDataFile(long dataFileID, Set set, StorageDisk disk, Partition partition) {
		peer = new OMDataFilePeer();
		this.dataFileID = dataFileID;
		this.set = set;
		this.disk = disk;
		this.partition = partition;
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	public long getDataFileID() {
		return dataFileID;
	}

	public Set getSet() {
		return set;
	}

	public void setSet(Set set) {
		this.set = set;
		setModified(true);
	}

	public StorageDisk getDisk() {
		return disk;
	}

	public void setDisk(StorageDisk disk) {
		this.disk = disk;
		setModified(true);
	}

	public Partition getPartition() {
		return partition;
	}

	public void setPartition(Partition partition) {
		this.partition = partition;
		setModified(true);
	}
}

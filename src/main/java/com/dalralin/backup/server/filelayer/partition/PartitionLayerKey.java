/*
 * Extends PartitionKey with the accessor names other callers use: getKeyName and getLocation both
 * return the set id, and getId returns the device path. All three constructors forward to
 * PartitionKey's, so equality and hashing are PartitionKey's.
 */
package com.dalralin.backup.server.filelayer.partition;

import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.uuid.UUID;

/** The key of a disk safe partition layer: host, set and device. */
public class PartitionLayerKey extends PartitionKey {
	public PartitionLayerKey(UUID hostId, long setId, String devicePath) {
		super(hostId, setId, devicePath);
	}

	public PartitionLayerKey(Host host, Set set, Partition partition) {
		super(host, set, partition);
	}

	public PartitionLayerKey(PartitionKey key) {
		super(key);
	}

	public long getKeyName() {
		return getSetId();
	}

	public long getLocation() {
		return getSetId();
	}

	public String getId() {
		return getDevicePath();
	}
}

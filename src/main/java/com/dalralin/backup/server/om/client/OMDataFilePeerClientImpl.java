/*
 * Implements OMDataFilePeerClient by forwarding each call to the same-named static method on
 * OMDataFilePeer. Save and delete of single objects come from PeerClientImpl.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.OMDataFilePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class OMDataFilePeerClientImpl extends PeerClientImpl implements OMDataFilePeerClient {
	/**
	 * Unlike PeerClientImpl.doDelete, this returns the int that OMDataFilePeer gives back rather
	 * than a fixed 0.
	 */
	@Override
	public int doDeleteAllSetDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException {
		return OMDataFilePeer.doDeleteAllSetDevice(set, device);
	}

	@Override
	public Records doGetByDisk(StorageDisk disk, int offset, int count) throws OMException, OMNotFoundException {
		return OMDataFilePeer.doGetByDisk(disk, offset, count);
	}

	/**
	 * The set is passed as a long id and the host as a UUID, not as objects, and both go through
	 * as is along with devicePath.
	 */
	@Override
	public Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath, int offset, int count) throws OMException, OMNotFoundException {
		return OMDataFilePeer.doGetBySetHostDevice(setID, hostID, devicePath, offset, count);
	}
}

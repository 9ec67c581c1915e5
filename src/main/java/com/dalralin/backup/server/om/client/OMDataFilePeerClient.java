/*
 * Declares a delete by set and device, and paged reads on data-file records, selected either by
 * storage disk or by set id, host UUID and device path.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface OMDataFilePeerClient extends PeerClient {
	/**
	 * The only method in this interface that removes records; it returns an int instead of
	 * Records.
	 */
	int doDeleteAllSetDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException;

	Records doGetByDisk(StorageDisk disk, int offset, int count) throws OMException, OMNotFoundException;

	Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath, int offset, int count) throws OMException, OMNotFoundException;
}

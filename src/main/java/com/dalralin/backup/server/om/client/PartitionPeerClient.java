/*
 * Declares the paged reads on Partition records, filtered by disk, host, enabled state, device
 * type or CPUser, plus a single lookup by a String key within a host.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.om.Records;

public interface PartitionPeerClient extends PeerClient {
	Records doGetAllDisk(Disk disk, int startIndex, int limit) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int startIndex, int limit) throws OMException, OMNotFoundException;

	Records doGetAllHostEnabled(Host host, int startIndex, int limit) throws OMException, OMNotFoundException;

	/**
	 * deviceType is a plain int, and this interface gives no named constants for its values.
	 */
	Records doGetAllHostEnabledType(Host host, int deviceType, int startIndex, int limit) throws OMException, OMNotFoundException;

	Records doGetByCPUser(CPUser cpUser, Host host, int startIndex, int limit) throws OMException, OMNotFoundException;

	Records doGetPathsByHostEnabled(Host host, int startIndex, int limit) throws OMException, OMNotFoundException;

	/**
	 * A partition key is a String and is looked up only together with its Host.
	 */
	Partition doGetByPK(String primaryKey, Host host) throws OMException, OMNotFoundException;
}

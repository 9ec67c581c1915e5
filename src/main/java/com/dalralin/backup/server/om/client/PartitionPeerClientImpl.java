/*
 * Implements PartitionPeerClient by forwarding each call to a static method on PartitionPeer, with
 * the arguments unchanged. Save and delete come from PeerClientImpl.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.PartitionPeer;
import com.dalralin.util.om.Records;

public class PartitionPeerClientImpl extends PeerClientImpl implements PartitionPeerClient {
	@Override
	public Records doGetAllDisk(Disk disk, int startIndex, int limit) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetAllDisk(disk, startIndex, limit);
	}

	@Override
	public Records doGetAllHost(Host host, int startIndex, int limit) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetAllHost(host, startIndex, limit);
	}

	@Override
	public Records doGetAllHostEnabled(Host host, int startIndex, int limit) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetAllHostEnabled(host, startIndex, limit);
	}

	/**
	 * deviceType is inserted between host and the paging pair, matching PartitionPeer's parameter
	 * order.
	 */
	@Override
	public Records doGetAllHostEnabledType(Host host, int deviceType, int startIndex, int limit) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetAllHostEnabledType(host, deviceType, startIndex, limit);
	}

	@Override
	public Records doGetByCPUser(CPUser cpUser, Host host, int startIndex, int limit) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetByCPUser(cpUser, host, startIndex, limit);
	}

	/**
	 * The target is PartitionPeer.doGetAllPathsByHostEnabled, whose name differs from this
	 * method's name; search for that name when tracing this call.
	 */
	@Override
	public Records doGetPathsByHostEnabled(Host host, int startIndex, int limit) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetAllPathsByHostEnabled(host, startIndex, limit);
	}

	/**
	 * The String key and Host are forwarded without validation, so a null or unknown key is
	 * handled only by PartitionPeer.
	 */
	@Override
	public Partition doGetByPK(String primaryKey, Host host) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetByPK(primaryKey, host);
	}
}

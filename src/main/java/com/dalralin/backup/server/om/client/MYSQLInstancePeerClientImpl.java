/*
 * Implements MYSQLInstancePeerClient by passing each call unchanged to the same-named static
 * method on MYSQLInstancePeer. Save and delete come from PeerClientImpl.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.MYSQLInstancePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class MYSQLInstancePeerClientImpl extends PeerClientImpl implements MYSQLInstancePeerClient {
	@Override
	public Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		return MYSQLInstancePeer.doGetAllHost(host, offset, limit);
	}

	/**
	 * offset and limit are forwarded without checks, so their meaning and bounds are those of
	 * MYSQLInstancePeer.
	 */
	@Override
	public Records doGetAllHostPartitionPath(Host host, Partition partition, int offset, int limit) throws OMException, OMNotFoundException {
		return MYSQLInstancePeer.doGetAllHostPartitionPath(host, partition, offset, limit);
	}

	/**
	 * OMNotFoundException from MYSQLInstancePeer propagates straight to the caller; nothing is
	 * caught here.
	 */
	@Override
	public MYSQLInstance doGetByPK(UUID p_id) throws OMException, OMNotFoundException {
		return MYSQLInstancePeer.doGetByPK(p_id);
	}
}

/*
 * Implements MYSQLIncrementalPeerClient by forwarding each call to the same-named static method on
 * MYSQLIncrementalPeer, with the arguments unchanged and in the same order. Save and delete are
 * inherited from PeerClientImpl. This class adds no checks or conversions of its own.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLIncrementalPeer;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

public class MYSQLIncrementalPeerClientImpl extends PeerClientImpl implements MYSQLIncrementalPeerClient {
	/**
	 * Five of the seven arguments are longs passed by position, so a swapped pair would still
	 * compile but would look up a different key; keep the order matched to MYSQLIncrementalPeer.
	 */
	@Override
	public MYSQLIncremental doGetByPK(long instanceIDIntMost, long instanceIDIntLeast, long hostIDMost, long hostIDLeast, String devicePath, long incrementalID, long setID) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetByPK(instanceIDIntMost, instanceIDIntLeast, hostIDMost, hostIDLeast, devicePath, incrementalID, setID);
	}

	/**
	 * Same positional long arguments as doGetByPK, with setID, offset and limit added at the end.
	 */
	@Override
	public Records doGetAllByInstanceHostSet(long instanceIDIntMost, long instanceIDIntLeast, long hostIDMost, long hostIDLeast, long setID, int offset, int limit) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetAllByInstanceHostSet(instanceIDIntMost, instanceIDIntLeast, hostIDMost, hostIDLeast, setID, offset, limit);
	}

	/**
	 * Returns an int count, unlike the long counts of IncrementalPeerClient.
	 */
	@Override
	public int doGetCountByInstanceHostSet(MYSQLInstance instance, Host host, Set set, int offset, int limit) throws OMException {
		return MYSQLIncrementalPeer.doGetCountByInstanceHostSet(instance, host, set, offset, limit);
	}
}

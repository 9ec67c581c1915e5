/*
 * Implements IncrementalPeerClient by passing every call, with its arguments in the same order, to
 * the same-named static method on IncrementalPeer. It returns that method's result and lets its
 * exceptions propagate. Save and delete come from PeerClientImpl, which this class extends. The
 * class holds no fields, so the single instance PeerClientFactory creates can be shared by every
 * caller.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.IncrementalPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

public class IncrementalPeerClientImpl extends PeerClientImpl implements IncrementalPeerClient {
	@Override
	public long doCountAllSetBaseDevice(Set set, BaseDevice device) throws OMException {
		return IncrementalPeer.doCountAllSetBaseDevice(set, device);
	}

	/**
	 * incrementalID is a primitive long, so no null case reaches IncrementalPeer from this count.
	 */
	@Override
	public long doCountAllSetBaseDeviceByIncremental(Set set, BaseDevice device, long incrementalID) throws OMException {
		return IncrementalPeer.doCountAllSetBaseDeviceByIncremental(set, device, incrementalID);
	}

	/**
	 * start and end are handed on untouched; this class does no range checking, so any bounds
	 * rules are those of IncrementalPeer.
	 */
	@Override
	public Records doGetAllSet(Set set, int start, int end) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetAllSet(set, start, end);
	}

	@Override
	public Records doGetAllSetBaseDevice(Set set, BaseDevice device, int start, int end) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetAllSetBaseDevice(set, device, start, end);
	}

	/**
	 * The boxed setid goes through as is, so a null reaches IncrementalPeer.doGetGroupSetByID
	 * unchecked.
	 */
	@Override
	public Records doGetGroupSetByID(Set set, Long setid, int limit) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetGroupSetByID(set, setid, limit);
	}

	/**
	 * inum is passed first, ahead of set and device, matching IncrementalPeer's parameter order;
	 * keep that order if either signature changes.
	 */
	@Override
	public Incremental doGetByPK(long inum, Set set, BaseDevice device) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetByPK(inum, set, device);
	}

	@Override
	public Incremental doGetBySetBaseDeviceIncrementalID(Set set, BaseDevice device, long incrementalID) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetBySetBaseDeviceIncrementalID(set, device, incrementalID);
	}

	/**
	 * This and the partition variant below differ from the two doGetLast methods only in which
	 * IncrementalPeer method they call; all four declare OMNotFoundException for the no-match
	 * case.
	 */
	@Override
	public Incremental doGetLastFinishedSetBaseDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetLastFinishedSetBaseDevice(set, device);
	}

	@Override
	public Incremental doGetLastFinishedSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetLastFinishedSetPartition(set, partition);
	}

	@Override
	public Incremental doGetLastSetBaseDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetLastSetBaseDevice(set, device);
	}

	@Override
	public Incremental doGetLastSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetLastSetPartition(set, partition);
	}

	/**
	 * The parameter is named s here, but it is forwarded exactly as the set argument is in the
	 * other methods.
	 */
	@Override
	public IncrementalGroup startNewIncrementalGroup(Set s) throws OMException, OMNotFoundException {
		return IncrementalPeer.startNewIncrementalGroup(s);
	}
}

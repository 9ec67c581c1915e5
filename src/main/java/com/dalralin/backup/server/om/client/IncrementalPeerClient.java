/*
 * Declares the reads on incremental records that callers reach through PeerClientFactory, on top
 * of the save and delete inherited from PeerClient. Each lookup returns one Incremental, a Records
 * page or a long count. Both count methods declare only OMException, so callers of them never have
 * to catch OMNotFoundException, while every read that returns records or an object declares it.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

public interface IncrementalPeerClient extends PeerClient {
	long doCountAllSetBaseDevice(Set set, BaseDevice device) throws OMException;

	long doCountAllSetBaseDeviceByIncremental(Set set, BaseDevice device, long incrementalID) throws OMException;

	/**
	 * Both range reads take start and end rather than the offset and limit used by the other
	 * clients in this package, so callers should not mix the two conventions.
	 */
	Records doGetAllSet(Set set, int start, int end) throws OMException, OMNotFoundException;

	Records doGetAllSetBaseDevice(Set set, BaseDevice device, int start, int end) throws OMException, OMNotFoundException;

	/**
	 * setid is a boxed Long while every other id in this interface is a primitive, so this is the
	 * one place where null can be passed.
	 */
	Records doGetGroupSetByID(Set set, Long setid, int limit) throws OMException, OMNotFoundException;

	Incremental doGetByPK(long inum, Set set, BaseDevice device) throws OMException, OMNotFoundException;

	Incremental doGetBySetBaseDeviceIncrementalID(Set set, BaseDevice device, long incrementalID) throws OMException, OMNotFoundException;

	Incremental doGetLastFinishedSetBaseDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException;

	Incremental doGetLastFinishedSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException;

	Incremental doGetLastSetBaseDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException;

	Incremental doGetLastSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException;

	/**
	 * The only method here that takes just a Set; it returns an IncrementalGroup rather than an
	 * Incremental.
	 */
	IncrementalGroup startNewIncrementalGroup(Set s) throws OMException, OMNotFoundException;
}

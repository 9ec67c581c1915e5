/*
 * Declares the operations on Set records, both the reads and the writes. The reads page sets by
 * host, by storage disk or by flags, and fetch one set by id within a host, in variants that
 * include or leave out deleted sets. The writes change a set's usage and mark a set deleted or
 * not.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface SetPeerClient extends PeerClient {
	/**
	 * One of the two methods here that changes stored data; it returns an int rather than the
	 * updated Set.
	 */
	int doChangeUsage(Set set, long usage) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException;

	/**
	 * This and doGetByPKIncludeDeleted are the variants to use when sets marked deleted must be
	 * returned as well.
	 */
	Records doGetAllHostIncludeDeleted(Host host, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByDisk(StorageDisk disk, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException;

	/**
	 * Takes the same int flags as doGetByFlags, but selects the complementary records.
	 */
	Records doGetByNotFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException;

	/**
	 * The parameter is named taskID, but it is the Set's id and is looked up only together with
	 * its Host.
	 */
	Set doGetByPK(long taskID, Host host) throws OMException, OMNotFoundException;

	Set doGetByPKIncludeDeleted(long taskID, Host host) throws OMException, OMNotFoundException;

	/**
	 * Takes a Set and returns a Set, so callers should use the returned object.
	 */
	Set doLoadUsageAndQuota(Set set) throws OMException, OMNotFoundException;

	/**
	 * The set is named by its long id and host UUID rather than by a Set object; the boolean sets
	 * or clears the deleted mark.
	 */
	int doSetSetIsDeleted(long setID, UUID hostID, boolean isDeleted) throws OMException, OMNotFoundException;
}

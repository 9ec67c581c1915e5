/*
 * Declares the reads on MYSQLInstance records, which are paged by host or by host and partition,
 * or fetched singly by a UUID key.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface MYSQLInstancePeerClient extends PeerClient {
	Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllHostPartitionPath(Host host, Partition partition, int offset, int limit) throws OMException, OMNotFoundException;

	/**
	 * The key is a single UUID here, not the pair of longs the MYSQLIncremental lookups use for an
	 * instance.
	 */
	MYSQLInstance doGetByPK(UUID p_id) throws OMException, OMNotFoundException;
}

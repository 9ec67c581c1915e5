/*
 * Declares the reads on MYSQLIncremental records. Instance and host ids are passed to the lookups
 * as two longs each, the Most and Least values, rather than as objects.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

public interface MYSQLIncrementalPeerClient extends PeerClient {
	MYSQLIncremental doGetByPK(long instanceIDIntMost, long instanceIDIntLeast, long hostIDMost, long hostIDLeast, String devicePath, long incrementalID, long setID) throws OMException, OMNotFoundException;

	Records doGetAllByInstanceHostSet(long instanceIDIntMost, long instanceIDIntLeast, long hostIDMost, long hostIDLeast, long setID, int offset, int limit) throws OMException, OMNotFoundException;

	/**
	 * The count method takes the MYSQLInstance, Host and Set objects instead of split longs,
	 * returns an int, and declares only OMException.
	 */
	int doGetCountByInstanceHostSet(MYSQLInstance instance, Host host, Set set, int offset, int limit) throws OMException;
}

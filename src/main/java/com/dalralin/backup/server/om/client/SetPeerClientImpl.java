/*
 * Saves Set records and passes Set lookups and updates through to the static SetPeer operations.
 * The query and update methods forward their arguments unchanged and return SetPeer's result,
 * except doChangeUsage and doSetSetIsDeleted, which always return 0. doSave is the only method
 * with its own logic. It saves the set on an embedded connection. When the set was new, it also
 * marks the set's Host as having an active set, records the new set ID and saves the host. It then
 * commits and closes the connection.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.DataEngine;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.SetPeer;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.SQLException;

public class SetPeerClientImpl extends PeerClientImpl implements SetPeerClient{

	/**
	 * Returns 0 no matter what SetPeer does, so callers learn of a failure only through the
	 * exceptions SetPeer throws.
	 */
	@Override
	public int doChangeUsage(Set set, long usage) throws OMException,
			OMNotFoundException {
		SetPeer.doChangeUsage(set, usage);
		return 0;
	}

	@Override
	public Records doGetAllHost(Host host, int start, int limit)
			throws OMException, OMNotFoundException {
		return SetPeer.doGetAllHost(host, start, limit);
	}

	@Override
	public Records doGetAllHostIncludeDeleted(Host host, int start, int limit)
			throws OMException, OMNotFoundException {
		return SetPeer.doGetAllHostIncludeDeleted(host, start, limit);
	}

	@Override
	public Records doGetByDisk(StorageDisk disk, int start, int limit)
			throws OMException, OMNotFoundException {
		return SetPeer.doGetByDisk(disk, start, limit);
	}

	@Override
	public Records doGetByFlags(int flags, int start, int limit)
			throws OMException, OMNotFoundException {
		return SetPeer.doGetByFlags(flags, start, limit);
	}

	@Override
	public Records doGetByNotFlags(int flags, int start, int limit)
			throws OMException, OMNotFoundException {
		return SetPeer.doGetByNotFlags(flags, start, limit);
	}

	@Override
	public Set doGetByPK(long setID, Host host) throws OMException,
			OMNotFoundException {
		return SetPeer.doGetByPK(setID, host);
	}

	@Override
	public Set doGetByPKIncludeDeleted(long setID, Host host)
			throws OMException, OMNotFoundException {
		return SetPeer.doGetByPKIncludeDeleted(setID, host);
	}

	@Override
	public Set doLoadUsageAndQuota(Set set) throws OMException,
			OMNotFoundException {
		return SetPeer.doLoadUsageAndQuota(set);
	}

	/**
	 * Like doChangeUsage, this returns 0 regardless, and errors come back only as exceptions.
	 */
	@Override
	public int doSetSetIsDeleted(long hostID, UUID setUUID, boolean isDeleted)
			throws OMException, OMNotFoundException {
		SetPeer.doSetSetIsDeleted(hostID, setUUID, isDeleted);
		return 0;
	}
	@Override
	public BaseObject doSave(BaseObject obj) throws OMException {
		Connection conn = null;
		// A non-Set argument throws ClassCastException here, before any connection is opened.
		Set newSet = (Set)obj;
		Host host = newSet.getHost();
		// Read before the save so that the host update depends on whether the set was new when
		// doSave was entered.
		boolean isNewSet = newSet.isNew();
		try
		{
			conn = DataEngine.getEmbeddedConnection();
			if( conn == null )
			{
				throw new OMException(messages[2]);
			}
				
			// The set is saved through the explicit connection, and that connection is committed
			// below.
			BaseObject bo = Peer.doSave(obj, conn);

			if( isNewSet )
			{
				host.setHasActiveSet(true);
				host.setLastSetID(newSet.getSetID());
				// The host is saved through the one-argument overload, not through conn.
				Peer.doSave(host);
			}
			// The commit is reached only after both saves succeed; any exception skips it, and the
			// finally block still closes the connection.
			conn.commit();
			return bo;
		}
		catch(SQLException e)
		{
			// Only SQLException is wrapped here; an OMException thrown inside the try propagates
			// unchanged.
			throw new OMException(messages[1], e);
		}
		finally
		{
			if( conn != null )
			{
				try
				{
					conn.close();
				}
				catch(SQLException e)
				{
					// An exception thrown from this finally block replaces whatever the try block
					// returned or threw.
					throw new OMException(messages[0], e);
				}
			}
		}
		
	}
	/**
	 * Exception texts by index: 0 when closing the connection fails, 1 when an SQL operation
	 * fails, 2 when no embedded connection is available.
	 */
	private static final String[] messages;
	static {
		// each message is stored XOR-encoded with a five-step key
		String[] encoded = new String[] { "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				// The key cycles with the character position mod 5; for example, position 7 gives
				// 7 % 5 = 2, so that character is XORed with 52.
				switch (i % 5) {
					case 0:
						key = 92;
						break;
					case 1:
						key = 124;
						break;
					case 2:
						key = 52;
						break;
					case 3:
						key = 101;
						break;
					default:
						key = 19;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		messages = decoded;
	}
}

/*
 * Implements each host operation by calling the static HostPeer method of the same name with
 * unchanged arguments, so results and exceptions are the peer's. The four update methods return 0
 * in every case rather than passing on anything from the peer. Callers of those methods therefore
 * learn of a failure only through a thrown exception.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.HostPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import java.util.Date;

public class HostPeerClientImpl extends PeerClientImpl implements HostPeerClient {
	@Override
	public int doChangeUsage(Host host, long delta) throws OMException, OMNotFoundException {
		// Runs the peer update and then returns 0 whatever it did; a failure shows only as an
		// exception.
		HostPeer.doChangeUsage(host, delta);
		return 0;
	}

	@Override
	public int doCountHostsByVolume(Volume vol) throws OMException {
		// Counts come straight from the peer, so this value carries information, unlike the 0
		// returned by the update methods.
		return HostPeer.doCountHostsByVolume(vol);
	}

	@Override
	public int doCountHostsByVolumeAndType(Volume vol, int hostType) throws OMException {
		return HostPeer.doCountHostsByVolumeAndType(vol, hostType);
	}

	@Override
	public int doCountHostsByVolumeAndFlags(Volume vol, int flags) throws OMException {
		return HostPeer.doCountHostsByVolumeAndFlags(vol, flags);
	}

	@Override
	public Records doGetAllByUser(UUID userID, int offset, int max) throws OMException, OMNotFoundException {
		// The offset and max pass through unchanged, so paging is entirely up to the peer.
		return HostPeer.doGetAllByUser(userID, offset, max);
	}

	@Override
	public Records doGetAllOrderByHostName(int offset, int max) throws OMException, OMNotFoundException {
		return HostPeer.doGetAllOrderByHostName(offset, max);
	}

	@Override
	public Records doGetByVolume(Volume volume, int offset, int len) throws OMException, OMNotFoundException {
		return HostPeer.doGetByVolume(volume, offset, len);
	}

	@Override
	public Host doGetByDescription(String hostName) throws OMException, OMNotFoundException {
		// The argument named hostName is passed on as the description to match.
		return HostPeer.doGetByDescription(hostName);
	}

	@Override
	public Host doGetByHostName(String hostName) throws OMException, OMNotFoundException {
		return HostPeer.doGetByHostName(hostName);
	}

	@Override
	public Host doGetByDescriptionExcludeHost(String description, Host h) throws OMException, OMNotFoundException {
		// The host to skip is forwarded together with the description.
		return HostPeer.doGetByDescriptionExcludeHost(description, h);
	}

	@Override
	public Host doGetByHostNameExcludeHost(String hostName, Host h) throws OMException, OMNotFoundException {
		return HostPeer.doGetByHostNameExcludeHost(hostName, h);
	}

	@Override
	public Host doGetByPK(UUID hostID) throws OMException, OMNotFoundException {
		return HostPeer.doGetByPK(hostID);
	}

	@Override
	public Host doGetByPKIncludeDeleted(UUID hostID) throws OMException, OMNotFoundException {
		return HostPeer.doGetByPKIncludeDeleted(hostID);
	}

	@Override
	public Host doLoadUsageAndQuota(Host host) throws OMException, OMNotFoundException {
		return HostPeer.doLoadUsageAndQuota(host);
	}

	@Override
	public int doSyncDiskUsageWithSets(Host host) throws OMException, OMNotFoundException {
		// Follows the same pattern as doChangeUsage: the peer does the work, then a fixed 0 is
		// returned.
		HostPeer.doSyncDiskUsageWithSets(host);
		return 0;
	}

	@Override
	public int doUpdateLastBackupTaskFields(UUID hostID, Date lastBackupTaskFinishTime, int lastBackupTaskFinishState, long lastBackupTaskTaskRunID) throws OMException, OMNotFoundException {
		// All four fields go to the peer in one call for the given host ID, and 0 is returned
		// afterwards.
		HostPeer.doUpdateLastBackupTaskFields(hostID, lastBackupTaskFinishTime, lastBackupTaskFinishState, lastBackupTaskTaskRunID);
		return 0;
	}

	@Override
	public int doUpdatePublicKey(Host host) throws OMException, OMNotFoundException {
		// A fixed 0 is returned here as well, once the peer call completes.
		HostPeer.doUpdatePublicKey(host);
		return 0;
	}
}

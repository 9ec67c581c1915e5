/*
 * A contract for host lookups and updates. It covers counts of hosts on a volume, optionally
 * narrowed by host type or flags; ranged lists by user, by volume or in host-name order; single
 * hosts by name, description or ID; and writes to usage, disk totals, last-backup fields and the
 * public key.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import java.util.Date;

public interface HostPeerClient extends PeerClient {
	int doChangeUsage(Host host, long delta) throws OMException, OMNotFoundException;

	/**
	 * The count methods declare only OMException, so a volume with no hosts cannot be reported as
	 * not-found and has to come back as a count.
	 */
	int doCountHostsByVolume(Volume vol) throws OMException;

	int doCountHostsByVolumeAndType(Volume vol, int hostType) throws OMException;

	int doCountHostsByVolumeAndFlags(Volume vol, int flags) throws OMException;

	Records doGetAllByUser(UUID userID, int offset, int max) throws OMException, OMNotFoundException;

	Records doGetAllOrderByHostName(int offset, int max) throws OMException, OMNotFoundException;

	Records doGetByVolume(Volume volume, int offset, int len) throws OMException, OMNotFoundException;

	Host doGetByDescription(String hostName) throws OMException, OMNotFoundException;

	Host doGetByHostName(String hostName) throws OMException, OMNotFoundException;

	Host doGetByDescriptionExcludeHost(String description, Host h) throws OMException, OMNotFoundException;

	Host doGetByHostNameExcludeHost(String hostName, Host h) throws OMException, OMNotFoundException;

	Host doGetByPK(UUID hostID) throws OMException, OMNotFoundException;

	Host doGetByPKIncludeDeleted(UUID hostID) throws OMException, OMNotFoundException;

	Host doLoadUsageAndQuota(Host host) throws OMException, OMNotFoundException;

	int doSyncDiskUsageWithSets(Host host) throws OMException, OMNotFoundException;

	int doUpdateLastBackupTaskFields(UUID hostID, Date lastBackupTaskFinishTime, int lastBackupTaskFinishState, long lastBackupTaskTaskRunID) throws OMException, OMNotFoundException;

	int doUpdatePublicKey(Host host) throws OMException, OMNotFoundException;
}

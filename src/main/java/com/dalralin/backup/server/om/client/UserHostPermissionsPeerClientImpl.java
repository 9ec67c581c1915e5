package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.UserHostPermissions;
import com.dalralin.backup.server.om.UserHostPermissionsPeer;
import com.dalralin.util.uuid.UUID;

public class UserHostPermissionsPeerClientImpl extends PeerClientImpl implements UserHostPermissionsPeerClient {
	@Override
	public UserHostPermissions doGetByPK(UUID userID, UUID hostID) throws OMException, OMNotFoundException {
		return UserHostPermissionsPeer.doGetByPK(userID, hostID);
	}

	@Override
	public int doDeleteAllByHost(UUID host) throws OMException, OMNotFoundException {
		return UserHostPermissionsPeer.doDeleteAllByHost(host);
	}

	@Override
	public int doDeleteAllByUser(UUID userID) throws OMException, OMNotFoundException {
		return UserHostPermissionsPeer.doDeleteAllByUser(userID);
	}
}

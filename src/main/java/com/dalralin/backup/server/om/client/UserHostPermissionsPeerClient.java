package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.UserHostPermissions;
import com.dalralin.util.uuid.UUID;

public interface UserHostPermissionsPeerClient extends PeerClient {
	UserHostPermissions doGetByPK(UUID userID, UUID hostID) throws OMException, OMNotFoundException;

	int doDeleteAllByHost(UUID host) throws OMException, OMNotFoundException;

	int doDeleteAllByUser(UUID userID) throws OMException, OMNotFoundException;
}

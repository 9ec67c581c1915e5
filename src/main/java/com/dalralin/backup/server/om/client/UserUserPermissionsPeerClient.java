package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.UserUserPermissions;
import com.dalralin.util.uuid.UUID;

public interface UserUserPermissionsPeerClient extends PeerClient {
	UserUserPermissions doGetByPK(UUID user_id, UUID admin_id) throws OMException, OMNotFoundException;

	int doDeleteAllByAdmin(UUID id) throws OMException, OMNotFoundException;

	int doDeleteAllByUserOrAdmin(UUID id) throws OMException, OMNotFoundException;
}

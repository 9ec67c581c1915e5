package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.UserUserPermissions;
import com.dalralin.backup.server.om.UserUserPermissionsPeer;
import com.dalralin.util.uuid.UUID;

public class UserUserPermissionsPeerClientImpl extends PeerClientImpl implements UserUserPermissionsPeerClient {
	@Override
	public UserUserPermissions doGetByPK(UUID user_id, UUID admin_id) throws OMException, OMNotFoundException {
		return UserUserPermissionsPeer.doGetByPK(user_id, admin_id);
	}

	@Override
	public int doDeleteAllByAdmin(UUID id) throws OMException, OMNotFoundException {
		return UserUserPermissionsPeer.doDeleteAllByAdmin(id);
	}

	@Override
	public int doDeleteAllByUserOrAdmin(UUID id) throws OMException, OMNotFoundException {
		return UserUserPermissionsPeer.doDeleteAllByUserOrAdmin(id);
	}
}

package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserVolumePermissions;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.uuid.UUID;

public interface UserVolumePermissionsPeerClient extends PeerClient {
	UserVolumePermissions doGetByPK(UUID userID, UUID volumeID) throws OMException, OMNotFoundException;

	UserVolumePermissions doGetByUserVolume(User user, Volume volume) throws OMException, OMNotFoundException;

	int doDeleteAllByUser(UUID userID) throws OMException, OMNotFoundException;

	int doDeleteAllByVolume(UUID volumeID) throws OMException, OMNotFoundException;
}

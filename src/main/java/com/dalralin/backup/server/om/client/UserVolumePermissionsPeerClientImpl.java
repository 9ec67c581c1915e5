package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserVolumePermissions;
import com.dalralin.backup.server.om.UserVolumePermissionsPeer;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.uuid.UUID;

public class UserVolumePermissionsPeerClientImpl extends PeerClientImpl implements UserVolumePermissionsPeerClient {
	@Override
	public UserVolumePermissions doGetByPK(UUID userID, UUID volumeID) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doGetByPK(userID, volumeID);
	}

	@Override
	public UserVolumePermissions doGetByUserVolume(User user, Volume volume) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doGetByUserVolume(user, volume);
	}

	@Override
	public int doDeleteAllByUser(UUID userID) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doDeleteAllByUser(userID);
	}

	@Override
	public int doDeleteAllByVolume(UUID volumeID) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doDeleteAllByVolume(volumeID);
	}
}

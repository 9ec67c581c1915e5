package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserPeer;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class UserPeerClientImpl extends PeerClientImpl implements UserPeerClient {
	@Override
	public Records doGetAllOrderByUserName(int offset, int limit) throws OMException, OMNotFoundException {
		return UserPeer.doGetAllOrderByUserName(offset, limit);
	}

	@Override
	public Records doGetAllUsersByAdmin(UUID userID, int offset, int limit) throws OMException, OMNotFoundException {
		return UserPeer.doGetAllUsersByAdmin(userID, offset, limit);
	}

	@Override
	public Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException {
		return UserPeer.doGetByFlags(flags, offset, limit);
	}

	@Override
	public User doGetByPK(UUID userID) throws OMException, OMNotFoundException {
		return UserPeer.doGetByPK(userID);
	}

	@Override
	public User doGetByUsername(String userName) throws OMException, OMNotFoundException {
		return UserPeer.doGetByUsername(userName);
	}

	@Override
	public int doSetUserFlags(UUID userID, int flags, boolean set) throws OMException, OMNotFoundException {
		UserPeer.doSetUserFlags(userID, flags, set);
		return 0;
	}
}

package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface UserPeerClient extends PeerClient {
	Records doGetAllOrderByUserName(int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllUsersByAdmin(UUID userID, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException;

	User doGetByUsername(String userName) throws OMException, OMNotFoundException;

	User doGetByPK(UUID userID) throws OMException, OMNotFoundException;

	int doSetUserFlags(UUID userID, int flags, boolean set) throws OMException, OMNotFoundException;
}

/*
 * Forwards both lookups to the static ClusterNodePeer methods with unchanged arguments and adds no
 * caching or translation, so every call reaches the peer.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.ClusterNodePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class ClusterNodePeerClientImpl extends PeerClientImpl implements ClusterNodePeerClient {
	/**
	 * Exceptions from the peer propagate as they are.
	 */
	@Override
	public ClusterNode doGetByPK(UUID id) throws OMException, OMNotFoundException {
		return ClusterNodePeer.doGetByPK(id);
	}

	/**
	 * The paging values are handed to the peer without being checked here.
	 */
	@Override
	public Records doGetAllByServerType(ServerType serverType, int startingPageNumber, int pageSize) throws OMException, OMNotFoundException {
		return ClusterNodePeer.doGetAllByServerType(serverType, startingPageNumber, pageSize);
	}
}

/*
 * A lookup contract for cluster nodes: one by UUID, or a page of the nodes with a given server
 * type, chosen by starting page number and page size.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface ClusterNodePeerClient extends PeerClient {
	ClusterNode doGetByPK(UUID id) throws OMException, OMNotFoundException;

	Records doGetAllByServerType(ServerType serverType, int startingPageNumber, int pageSize) throws OMException, OMNotFoundException;
}

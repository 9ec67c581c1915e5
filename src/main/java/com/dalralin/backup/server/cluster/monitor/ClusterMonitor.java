/*
 * A singleton that lists the cluster's nodes through the peer client and probes one node at a
 * time. Both methods swallow their failures: an unreadable node list becomes an empty one, and an
 * unreachable node is reported down, so callers never see an exception.
 */
package com.dalralin.backup.server.cluster.monitor;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.client.PeerClientFactory;

import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;

/** Knows the cluster's nodes and asks a node whether it answers. */
public class ClusterMonitor {
	private static final Logger log = Logger.getLogger(ClusterMonitor.class);
	private static final ClusterMonitor instance = new ClusterMonitor();

	public static ClusterMonitor getInstance() {
		return instance;
	}

	/** The nodes of the given role; none when there are none or they can't be read. */
	public Collection getNodes(ServerType serverType) {
		// A missing result is treated as an empty list without logging, while any other data error
		// is logged against the role first; both cases return the shared immutable empty list, so
		// callers must not add to it.
		try {
			return PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(serverType, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			return Collections.EMPTY_LIST;
		} catch (OMException e) {
			log.error(serverType, e);
			return Collections.EMPTY_LIST;
		}
	}

	/** Up if the node's worker client answers an echo. */
	public ClusterNodeStatus getNodeStatus(ClusterNode node) {
		// Only the absence of an exception counts: the echoed text is never compared, and a
		// failure to even obtain the client also reports the node down.
		try {
			node.getWorkerServerClient().echoTest("");
			return new ClusterNodeStatus(true);
		} catch (Exception e) {
			log.warn(node.getFullName(), e);
			return new ClusterNodeStatus(false);
		}
	}
}

/*
 * Adds behaviour on top of the stored cluster-node fields: a display name, the DISCONNECTED bit of
 * flags, the node's current status from the ClusterMonitor singleton, and a typed RPC client for
 * reaching the node.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.monitor.ClusterMonitor;
import com.dalralin.backup.server.cluster.monitor.ClusterNodeStatus;
import com.dalralin.backup.server.web.rpc.RpcClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

public class ClusterNode extends BaseClusterNode {
	private static final long serialVersionUID = 1L;
	public static final int DISCONNECTED = 1;

	protected ClusterNode(UUID serverID) {
		super(serverID);
	}

	public String getFullName() {
		// Joins the type and the host name with one space; an unset value prints as null.
		return serverType + " " + hostName;
	}

	public boolean isDisconnected() {
		return Util.getBits(flags, DISCONNECTED);
	}

	public ClusterNodeStatus getClusterNodeStatus() {
		// The monitor is asked on every call; nothing is cached here.
		return ClusterMonitor.getInstance().getNodeStatus(this);
	}

	/** A client that calls the node over its key-secured RPC port. */
	public WorkerServerClient getWorkerServerClient() throws ServerException {
		try {
			// The RSA key is rebuilt from the stored modulus and exponent on every call. A bad key
			// spec raises GeneralSecurityException, which is rethrown as ServerException with
			// getFullName() as its message.
			RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, BigInteger.valueOf(publicExponent));
			return RpcClientFactory.getSecureClient(hostName, KeyFactory.getInstance("RSA").generatePublic(spec))
					.newInstance(WorkerServerClient.class);
		} catch (GeneralSecurityException e) {
			throw new ServerException(getFullName(), e);
		}
	}
}

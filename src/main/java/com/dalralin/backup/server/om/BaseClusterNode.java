/*
 * Holds the stored fields of one cluster server: its ID, host name, server type, a key given as
 * modulus and public exponent, and a flag word. Each setter marks the object modified so the
 * BaseObject save path writes it. getPeer returns the node's own ClusterNodePeer.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerType;
import com.dalralin.util.uuid.UUID;
import java.math.BigInteger;

public class BaseClusterNode extends BaseObject {
	private static final long serialVersionUID = 1L;
	public ClusterNodePeer peer;
	protected UUID serverID;
	protected String hostName;
	protected ServerType serverType;
	protected BigInteger modulus;
	protected long publicExponent;
	protected int flags;

	/**
	 * Only the peer and the ID are set here. Host name, type, modulus, exponent and flags stay
	 * null or zero until their setters run.
	 */
	protected BaseClusterNode(UUID serverID) {
		peer = new ClusterNodePeer();
		this.serverID = serverID;
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	public UUID getServerID() {
		return serverID;
	}

	public void setServerID(UUID serverID) {
		this.serverID = serverID;
		setModified(true);
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
		setModified(true);
	}

	public ServerType getServerType() {
		return serverType;
	}

	public void setServerType(ServerType serverType) {
		this.serverType = serverType;
		setModified(true);
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public void setModulus(BigInteger modulus) {
		this.modulus = modulus;
		setModified(true);
	}

	public long getPublicExponent() {
		return publicExponent;
	}

	public void setPublicExponent(long publicExponent) {
		this.publicExponent = publicExponent;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}
}

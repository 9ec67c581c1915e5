/*
 * Shared state and loaders for the service-provider XML-RPC handlers: the servlet puts the
 * authenticated user on a fresh handler, and the handler's methods call the load helpers to fill
 * the host, volume, pool, disk safe or target user fields from IDs sent by the client. Every
 * loader turns a missing object, a malformed ID or a store failure into a ServerException with a
 * readable message, so calls fail with text instead of raw object-model exceptions.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

/**
 * Base of the service-provider API handlers: one object answers one call, made for the calling user.
 * The helpers stay non-public, so XML-RPC does not offer them.
 */
public abstract class BaseApi {
	/**
	 * Static, so shared by all handler objects and calls, unlike the per-call fields below.
	 */
	public static int controlFlag;
	public static int flowFlag;

	/**
	 * Set by RpcServiceProviderApiServlet's handler mapping from the request's basic-auth user
	 * name.
	 */
	protected User user;
	protected Host host;
	protected Volume volume;
	protected StoragePool storagePool;
	protected Set diskSafe;
	protected User targetUser;

	/** Loads the host by its ID or, failing that form, by its host name. */
	protected void loadHost(String hostIDOrName) throws ServerException {
		try {
			try {
				// A value that parses as a UUID is looked up by key only; the name lookup runs
				// just when parsing fails, so a host name shaped like a UUID is not found by name.
				host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(UUID.fromString(hostIDOrName));
			} catch (UUIDFormatException e) {
				host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByHostName(hostIDOrName);
			}
		} catch (OMNotFoundException e) {
			throw new ServerException("host not found: " + hostIDOrName, e);
		} catch (OMException e) {
			throw new ServerException("cannot load host " + hostIDOrName + ": " + getMessage(e), e);
		}
	}

	protected void loadVolume(String volumeID) throws ServerException {
		try {
			volume = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetByPK(uuid(volumeID));
		} catch (OMNotFoundException e) {
			throw new ServerException("volume not found: " + volumeID, e);
		} catch (OMException e) {
			throw new ServerException("cannot load volume " + volumeID + ": " + getMessage(e), e);
		}
	}

	protected void loadStoragePool(String storagePoolID) throws ServerException {
		try {
			storagePool = PeerClientFactory.getPeerClientFactory().getStoragePoolPeerClient().doGetByPK(uuid(storagePoolID));
		} catch (OMNotFoundException e) {
			throw new ServerException("storage pool not found: " + storagePoolID, e);
		} catch (OMException e) {
			throw new ServerException("cannot load storage pool " + storagePoolID + ": " + getMessage(e), e);
		}
	}

	protected void loadDiskSafe(String hostID, double diskSafeID) throws ServerException {
		// The host comes first because the disk safe is keyed within it; the host field stays set
		// even when the disk-safe lookup then fails.
		loadHost(hostID);
		try {
			// IDs arrive as doubles and the cast truncates, e.g. 42.0 gives 42.
			diskSafe = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK((long) diskSafeID, host);
		} catch (OMNotFoundException e) {
			throw new ServerException("disk safe not found: " + (long) diskSafeID, e);
		} catch (OMException e) {
			throw new ServerException("cannot load disk safe " + (long) diskSafeID + ": " + getMessage(e), e);
		}
	}

	protected void loadTargetUser(String userID) throws ServerException {
		targetUser = getUserByID(userID);
	}

	protected User getUserByID(String userID) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByPK(uuid(userID));
		} catch (OMNotFoundException e) {
			throw new ServerException("user not found: " + userID, e);
		} catch (OMException e) {
			throw new ServerException("cannot load user " + userID + ": " + getMessage(e), e);
		}
	}

	protected String getMessage(Throwable t) {
		// Keeps the word null out of messages when an exception has no text.
		return t.getMessage() == null ? "" : t.getMessage();
	}

	/** The worker server that holds the loaded host's backups. */
	protected WorkerServerClient getWorkerServerClient() throws ServerException {
		// Needs host loaded first, by loadHost or loadDiskSafe.
		return WorkerServerClient.forHost(host);
	}

	private static UUID uuid(String id) throws ServerException {
		try {
			return UUID.fromString(id);
		} catch (UUIDFormatException e) {
			throw new ServerException("not an ID: " + id, e);
		}
	}
}

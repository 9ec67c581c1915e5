/*
 * Loads the objects behind a screen's request keys: each public loader reads a key from
 * BackupContext, fetches the object through the peer-client factory via load, checks access with
 * check and stores the result back. A missing key, a malformed UUID, an object not found and
 * refused access all go through fail, which records a form error under the key and throws
 * WebDisplayErrorException; other store failures become WebException. Loaders for sets,
 * partitions, disks, devices and incrementals read objects that earlier loaders set, so loadHost
 * and the others they depend on must run first.
 */
package com.dalralin.backup.server.web.support;

import static com.dalralin.backup.server.web.support.BackupScreenOps.*;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

/**
 * Loads the objects whose keys BackupScreenOps read, checks the user may see them and sets them on the
 * context. An object that isn't there, or that the user may not see, is an error of the form.
 */
public class BackupScreenActions {
	/**
	 * One peer-client lookup, written as a lambda by each loader so load can share the error
	 * handling.
	 */
	interface Lookup<T> {
		T get(PeerClientFactory f) throws OMException, OMNotFoundException;
	}

	static <T> T load(WebRequestContext c, String key, Object id, Lookup<T> lookup) throws WebException, WebDisplayErrorException {
		// Long keys use -1 for absent; boxed, -1L matches here, e.g. a getVolumeSize() of -1 fails
		// as missing before any lookup.
		if (id == null || Long.valueOf(-1L).equals(id)) {
			return fail(c, key, "missing " + key);
		}
		try {
			return lookup.get(PeerClientFactory.getPeerClientFactory());
		} catch (OMNotFoundException | UUIDFormatException e) {
			return fail(c, key, key + " not found: " + id);
		} catch (OMException e) {
			throw new WebException("cannot load " + key + " " + id, e);
		}
	}

	/**
	 * Always throws; the generic return type lets callers write return fail(...) where a value is
	 * expected.
	 */
	static <T> T fail(WebRequestContext c, String key, String message) throws WebDisplayErrorException {
		c.getErrors().addError(key, message);
		throw new WebDisplayErrorException(message);
	}

	static void check(WebRequestContext c, String key, boolean allowed) throws WebDisplayErrorException {
		if (!allowed) {
			fail(c, key, "not allowed: " + key);
		}
	}

	static UUID uuid(String id) {
		return UUID.fromString(id);
	}

	public static void loadHost(WebRequestContext c, BackupContext b) throws WebException, WebDisplayErrorException {
		final String id = b.getHostName();
		// Tries the value as a host UUID first and falls back to a host-name lookup only when it
		// doesn't parse.
		Host h = load(c, HOST, id, f -> {
			try {
				return f.getHostPeerClient().doGetByPK(uuid(id));
			} catch (UUIDFormatException e) {
				return f.getHostPeerClient().doGetByHostName(id);
			}
		});
		// The check needs the loaded host, so it runs after the lookup; a refused host is never
		// set on the context.
		check(c, HOST, c.getUser().canBrowseHost(h));
		b.setHost(h);
	}

	public static void loadSet(WebRequestContext c, BackupContext b) throws WebException, WebDisplayErrorException {
		// Set IDs are scoped by host, so a host must already be on the context.
		b.setBackupSet(load(c, SET, b.getVolumeSize(), f -> f.getSetPeerClient().doGetByPK(b.getVolumeSize(), b.getHost())));
	}

	public static void loadPartition(WebRequestContext c, BackupContext b) throws WebException, WebDisplayErrorException {
		b.setPartition(load(c, PARTITION, b.getServerAddress(), f -> f.getPartitionPeerClient().doGetByPK(b.getServerAddress(), b.getHost())));
	}

	public static void loadDisk(WebRequestContext c, BackupContext b) throws WebException, WebDisplayErrorException {
		b.setDisk(load(c, DISK, b.getClientName(), f -> f.getDiskPeerClient().doGetByPK(b.getClientName(), b.getHost())));
	}

	public static void loadDevice(WebRequestContext c, BackupContext b) throws WebException, WebDisplayErrorException {
		b.setDevice(load(c, DEVICE, b.getClientVersion(), f -> f.getBaseDevicePeerClient().doGetBaseDeviceByPK(b.getClientVersion(), b.getHost())));
	}

	/** The incremental of the loaded set, on the loaded partition or else the loaded device. */
	public static void loadIncremental(WebRequestContext c, BackupContext b) throws WebException, WebDisplayErrorException {
		// A loaded partition takes precedence; the device is used only when no partition was
		// loaded.
		b.setIncremental(load(c, INCREMENTAL, b.getPageIndex(), f -> f.getIncrementalPeerClient().doGetByPK(b.getPageIndex(),
				b.getBackupSet(), b.getPartition() != null ? b.getPartition() : b.getDevice())));
	}

	public static void loadMysqlInstance(WebRequestContext c, BackupContext b) throws WebException, WebDisplayErrorException {
		MYSQLInstance i = load(c, MYSQL_INSTANCE, b.getMysqlInstanceName(), f -> f.getMYSQLInstancePeerClient().doGetByPK(uuid(b.getMysqlInstanceName())));
		check(c, MYSQL_INSTANCE, c.getUser().canBrowseHost(i.getHost()));
		b.setMysqlInstance(i);
	}

	/** The MySQL incremental of the loaded instance, in the loaded set and partition. */
	public static void loadMysqlIncremental(WebRequestContext c, BackupContext b) throws WebException, WebDisplayErrorException {
		b.setMysqlIncremental(load(c, MYSQL_INCREMENTAL, b.getPageSize(), f -> {
			// Both UUIDs are passed as high and low 64-bit halves, with the partition's device
			// path, the incremental ID and the set ID, so instance, host, partition and set must
			// all be loaded.
			UUID inst = b.getMysqlInstance().getMysqlInstanceID(), host = b.getHost().getHostID();
			return f.getMYSQLIncrementalPeerClient().doGetByPK(inst.getMostSignificantBits(), inst.getLeastSignificantBits(),
					host.getMostSignificantBits(), host.getLeastSignificantBits(), b.getPartition().getDevicePath(), b.getPageSize(),
					b.getBackupSet().getSetID());
		}));
	}

	public static void loadStorageDisk(WebRequestContext c, BackupContext b) throws WebException, WebDisplayErrorException {
		// The super-user check comes before the lookup, so other users are refused before any
		// store access.
		check(c, STORAGE_DISK, c.getUser().isSuperUser());
		b.setStorageDisk(load(c, STORAGE_DISK, b.getStorageDiskName(), f -> f.getStorageDiskPeerClient().doGetByPK(uuid(b.getStorageDiskName()))));
	}

	public static void loadVolume(WebRequestContext c, BackupContext b) throws WebException, WebDisplayErrorException {
		final String id = b.getVolumeName();
		Volume v = load(c, VOLUME, id, f -> {
			try {
				return f.getVolumePeerClient().doGetByPK(uuid(id));
			} catch (UUIDFormatException e) {
				return f.getVolumePeerClient().doGetByVolumeName(id);
			}
		});
		check(c, VOLUME, c.getUser().canUseVolume(v));
		b.setVolume(v);
	}

	public static void loadStoragePool(WebRequestContext c, BackupContext b) throws WebException, WebDisplayErrorException {
		final String id = b.getStoragePoolName();
		check(c, STORAGE_POOL, c.getUser().isSuperUser());
		b.setStoragePool(load(c, STORAGE_POOL, id, f -> {
			try {
				return f.getStoragePoolPeerClient().doGetByPK(uuid(id));
			} catch (UUIDFormatException e) {
				return f.getStoragePoolPeerClient().doGetByStoragePoolName(id);
			}
		}));
	}

	public static void loadUser(WebRequestContext c, BackupContext b) throws WebException, WebDisplayErrorException {
		User u = load(c, USER, b.getUserName(), f -> f.getUserPeerClient().doGetByUsername(b.getUserName()));
		// The caller must be allowed to administer the loaded user before it is put on the
		// context.
		check(c, USER, c.getUser().canAdminUser(u));
		b.setCurrentUser(u);
	}

	public static void loadScheduledTask(WebRequestContext c, BackupContext b) throws WebException, WebDisplayErrorException {
		b.setScheduledTask(load(c, SCHEDULED_TASK, b.getTaskName(), f -> f.getScheduledTaskPeerClient().doGetByPK(uuid(b.getTaskName()))));
		// Access to a task follows access to its host.
		check(c, SCHEDULED_TASK, c.getUser().canBrowseHost(b.getScheduledTask().getHost()));
	}

	public static void loadClusterNode(WebRequestContext c, BackupContext b) throws WebException, WebDisplayErrorException {
		check(c, CLUSTER_NODE, c.getUser().isSuperUser());
		b.setClusterNode(load(c, CLUSTER_NODE, b.getClusterNodeName(), f -> f.getClusterNodePeerClient().doGetByPK(uuid(b.getClusterNodeName()))));
	}
}

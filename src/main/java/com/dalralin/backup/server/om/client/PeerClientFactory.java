/*
 * Provides one shared instance of each Peer client type. The single factory is created when the
 * class loads. Each client is built once, in a final field, when that factory is constructed.
 * After that, every getter returns the same object on every call, with no locking and no lazy
 * creation. Callers start from getPeerClientFactory and ask it for the client they need.
 */
package com.dalralin.backup.server.om.client;

/** Hands out the Peer clients; this server answers them from its own database. */
public class PeerClientFactory {
	/**
	 * A static final field set at class initialisation, so the JVM makes it visible to all threads
	 * without any synchronisation in this class.
	 */
	private static final PeerClientFactory factory = new PeerClientFactory();

	/**
	 * The plain client, for callers that only need the save and delete declared on PeerClient.
	 */
	private final PeerClient peerClient = new PeerClientImpl();
	private final BaseDevicePeerClient baseDevicePeerClient = new BaseDevicePeerClientImpl();
	private final ClusterNodePeerClient clusterNodePeerClient = new ClusterNodePeerClientImpl();
	private final DiskPeerClient diskPeerClient = new DiskPeerClientImpl();
	private final HostPeerClient hostPeerClient = new HostPeerClientImpl();
	/**
	 * The implementations shown in this package have no fields, so sharing one instance among all
	 * callers carries no shared mutable state from them.
	 */
	private final IncrementalPeerClient incrementalPeerClient = new IncrementalPeerClientImpl();
	private final MYSQLIncrementalPeerClient mysqlIncrementalPeerClient = new MYSQLIncrementalPeerClientImpl();
	private final MYSQLInstancePeerClient mysqlInstancePeerClient = new MYSQLInstancePeerClientImpl();
	private final OMDataFilePeerClient omDataFilePeerClient = new OMDataFilePeerClientImpl();
	private final PartitionPeerClient partitionPeerClient = new PartitionPeerClientImpl();
	private final ScheduledTaskPeerClient scheduledTaskPeerClient = new ScheduledTaskPeerClientImpl();
	private final SetPeerClient setPeerClient = new SetPeerClientImpl();
	private final StorageDiskPeerClient storageDiskPeerClient = new StorageDiskPeerClientImpl();
	private final StoragePoolPeerClient storagePoolPeerClient = new StoragePoolPeerClientImpl();
	private final TaskRunPeerClient taskRunPeerClient = new TaskRunPeerClientImpl();
	private final UserHostPermissionsPeerClient userHostPermissionsPeerClient = new UserHostPermissionsPeerClientImpl();
	private final UserPeerClient userPeerClient = new UserPeerClientImpl();
	private final UserUserPermissionsPeerClient userUserPermissionsPeerClient = new UserUserPermissionsPeerClientImpl();
	private final UserVolumePermissionsPeerClient userVolumePermissionsPeerClient = new UserVolumePermissionsPeerClientImpl();
	private final VolumePeerClient volumePeerClient = new VolumePeerClientImpl();

	/**
	 * Always returns the same factory; no constructor is declared, so nothing else controls the
	 * setup.
	 */
	public static PeerClientFactory getPeerClientFactory() {
		return factory;
	}

	/**
	 * This and the getters below only read final fields, so repeated calls return the identical
	 * client object.
	 */
	public PeerClient getPeerClient() {
		return peerClient;
	}

	public BaseDevicePeerClient getBaseDevicePeerClient() {
		return baseDevicePeerClient;
	}

	public ClusterNodePeerClient getClusterNodePeerClient() {
		return clusterNodePeerClient;
	}

	public DiskPeerClient getDiskPeerClient() {
		return diskPeerClient;
	}

	public HostPeerClient getHostPeerClient() {
		return hostPeerClient;
	}

	public IncrementalPeerClient getIncrementalPeerClient() {
		return incrementalPeerClient;
	}

	public MYSQLIncrementalPeerClient getMYSQLIncrementalPeerClient() {
		return mysqlIncrementalPeerClient;
	}

	public MYSQLInstancePeerClient getMYSQLInstancePeerClient() {
		return mysqlInstancePeerClient;
	}

	public OMDataFilePeerClient getOmDataFilePeerClient() {
		return omDataFilePeerClient;
	}

	public PartitionPeerClient getPartitionPeerClient() {
		return partitionPeerClient;
	}

	public ScheduledTaskPeerClient getScheduledTaskPeerClient() {
		return scheduledTaskPeerClient;
	}

	public SetPeerClient getSetPeerClient() {
		return setPeerClient;
	}

	public StorageDiskPeerClient getStorageDiskPeerClient() {
		return storageDiskPeerClient;
	}

	public StoragePoolPeerClient getStoragePoolPeerClient() {
		return storagePoolPeerClient;
	}

	public TaskRunPeerClient getTaskRunPeerClient() {
		return taskRunPeerClient;
	}

	public UserHostPermissionsPeerClient getUserHostPermissionsPeerClient() {
		return userHostPermissionsPeerClient;
	}

	public UserPeerClient getUserPeerClient() {
		return userPeerClient;
	}

	public UserUserPermissionsPeerClient getUserUserPermissionsPeerClient() {
		return userUserPermissionsPeerClient;
	}

	public UserVolumePermissionsPeerClient getUserVolumePermissionsPeerClient() {
		return userVolumePermissionsPeerClient;
	}

	public VolumePeerClient getVolumePeerClient() {
		return volumePeerClient;
	}
}

/*
 * Carries a backup screen's request keys and the objects loaded from them, as getter and setter
 * pairs that BackupScreenActions reads and fills. Each loader reads a key getter and writes the
 * matching object setter, and some loaders read objects set by earlier ones, so the order in which
 * they run matters.
 */
package com.dalralin.backup.server.web.support;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;

/**
 * The objects a backup screen works on, each read from the request (its key) and then loaded.
 * Keys without a name of their own: set ID = volumeSize, incremental ID = pageIndex, partition
 * path = serverAddress, disk path = clientName, device path = clientVersion, MySQL incremental ID = pageSize.
 */
public interface BackupContext {
	String getServerAddress();
	void setServerAddress(String serverAddress);
	String getClientName();
	void setClientName(String clientName);
	String getClientVersion();
	void setClientVersion(String clientVersion);
	BaseDevice getDevice();
	void setDevice(BaseDevice device);
	Host getHost();
	void setHost(Host host);
	/**
	 * Host ID or, if it doesn't parse as a UUID, host name.
	 */
	String getHostName();
	void setHostName(String hostName);
	Incremental getIncremental();
	void setIncremental(Incremental incremental);
	/**
	 * -1, like null, counts as missing in BackupScreenActions.load.
	 */
	long getPageIndex();
	void setPageIndex(long pageIndex);
	Partition getPartition();
	void setPartition(Partition partition);
	Disk getDisk();
	void setDisk(Disk disk);
	Set getBackupSet();
	void setBackupSet(Set backupSet);
	/**
	 * Same -1 rule as getPageIndex.
	 */
	long getVolumeSize();
	void setVolumeSize(long volumeSize);
	StorageDisk getStorageDisk();
	/**
	 * Must parse as a UUID; a malformed value is reported as not found.
	 */
	String getStorageDiskName();
	void setStorageDisk(StorageDisk storageDisk);
	void setStorageDiskName(String storageDiskName);
	Volume getVolume();
	void setVolume(Volume volume);
	/**
	 * Volume ID or volume name, tried in that order.
	 */
	String getVolumeName();
	void setVolumeName(String volumeName);
	StoragePool getStoragePool();
	void setStoragePool(StoragePool storagePool);
	/**
	 * Storage pool ID or name, tried in that order.
	 */
	String getStoragePoolName();
	void setStoragePoolName(String storagePoolName);
	User getCurrentUser();
	void setCurrentUser(User currentUser);
	/**
	 * A login name, looked up by username, not by ID.
	 */
	String getUserName();
	void setUserName(String userName);
	ScheduledTask getScheduledTask();
	void setScheduledTask(ScheduledTask scheduledTask);
	/**
	 * Must be a scheduled-task UUID, as must the cluster node and MySQL instance names.
	 */
	String getTaskName();
	void setTaskName(String taskName);
	ClusterNode getClusterNode();
	void setClusterNode(ClusterNode clusterNode);
	String getClusterNodeName();
	void setClusterNodeName(String clusterNodeName);
	MYSQLIncremental getMysqlIncremental();
	void setMysqlIncremental(MYSQLIncremental mysqlIncremental);
	/**
	 * Same -1 rule as getPageIndex.
	 */
	long getPageSize();
	void setPageSize(long p);
	MYSQLInstance getMysqlInstance();
	void setMysqlInstance(MYSQLInstance mysqlInstance);
	String getMysqlInstanceName();
	void setMysqlInstanceName(String mysqlInstanceName);
}

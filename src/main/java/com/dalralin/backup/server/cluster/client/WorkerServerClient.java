/*
 * Calls a server makes on a worker server, covering task running and cancelling, browsing backups
 * as trees, grids and documents, path and disk checks, test files, and starting and stopping the
 * worker's scheduler. It extends ClusterNodeClient, so every worker client also answers echoTest,
 * which ClusterMonitor uses as its liveness check. forHost picks the implementation: an in-process
 * one on a standalone server, or the client of the cluster node that owns the host's storage pool.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.browser.util.OptionSet;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.xml.Grid;
import com.dalralin.util.web.util.xml.Tree;

import java.util.Collection;

import org.w3c.dom.Document;

/** What a server asks of a worker server. */
public interface WorkerServerClient extends ClusterNodeClient {
	/** The worker server that holds the host's backups: this server when standalone, else the node of the host's storage pool. */
	static WorkerServerClient forHost(Host host) throws ServerException {
		// Both helpers reduce to "not standalone", so this branch is taken only on a standalone
		// server, and each call returns a new in-process client.
		if (!BUServer.isMultiNodeServer() && !BUServer.isClusterServer()) {
			return new WorkerServerClientImpl();
		}
		// The node comes from the host's volume, then the volume's storage pool, so on a control
		// or worker server the host must already be placed on a pool.
		ClusterNode node = host.getVolume().getStoragePool().getClusterNode();
		// A pool with no cluster node cannot be served; the exception names the host so the
		// failure can be traced.
		if (node == null) {
			throw new ServerException("no worker server for host " + host.getHostName());
		}
		return node.getWorkerServerClient();
	}

	double getLoad(int type) throws ServerException;

	boolean runNewTask(int instance, Task t, TaskRun taskRun, String passphrase, boolean runCleanup) throws ServerException;

	Task cancelTask(long taskRunId, int taskType, String taskName, String reason, boolean stopImmediately) throws ServerException;

	Tree getRootDBTree(User user, Host host, boolean directInit) throws ServerException;

	/**
	 * The tree calls come in pairs: one form takes separate flags such as directInit, attributes
	 * or das, and the other gathers them in an OptionSet.
	 */
	Tree getRootTree(User user, Host host, boolean directInit, String cid) throws ServerException;

	Tree getRootTree(User user, Host host, OptionSet options, String cid) throws ServerException;

	Tree getLeafDBTree(User user, Host host, Document doc, String xpath, int attributes) throws ServerException;

	Tree getSetLeafTree(User user, Host host, String xpath) throws ServerException;

	Tree getIncrementalLeafTree(User user, Host host, String xpath) throws ServerException;

	Document loadDocument(User user, Host host, String path) throws ServerException;

	/**
	 * This overload reads a window of the document, starting at offset and covering the given
	 * number of rows.
	 */
	Document loadDocument(User user, Host host, String path, long offset, long rows) throws ServerException;

	Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice baseDevice, String xpath, int attributes, boolean das, String cid) throws ServerException;

	Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice baseDevice, String xpath, OptionSet options, String cid) throws ServerException;

	Tree getLeafTree(User user, Incremental incremental, String xpath, int attributes, String cid) throws ServerException;

	Tree getLeafTree(User user, Incremental incremental, String xpath, OptionSet options, String cid) throws ServerException;

	Grid getGrid(User user, Incremental incremental, String clientParams, int type, String absPath, CheckedFileList locationFilter, String cid) throws ServerException;

	Long getUsedDiskSizeFromPartitionTable(User user, Host host, Disk disk, Long bytesPerSector, Long sectors) throws ServerException;

	CheckedFileListPaths getCheckedFileListPaths(Host host, Set set, Partition partition, Incremental currentIncremental, String basePath, CheckedFileList checkedFileList) throws ServerException;

	Collection getNativeDiskInfoForAllDiskVolumes() throws ServerException, NativeException;

	NativeDiskInfo getNativeDiskInfo(String diskRegex) throws ServerException, NativeException, VolumeNotFoundException;

	boolean isNativeDiskAccessible(String path) throws ServerException;

	boolean pathExists(String path) throws ServerException;

	boolean pathIsAbsolute(String path) throws ServerException;

	boolean pathIsDirectory(String path) throws ServerException;

	boolean createPath(String path) throws ServerException;

	String getAbsolutePath(String path) throws ServerException;

	boolean isDuplicateTask(TaskRun taskRun, Task task, ScheduledTask scheduledTask) throws ServerException, OMException;

	/**
	 * ClusterNodeWorkerStarter calls startCrontab on each node's client, or shutdownCrontab for a
	 * waiting starter, and ignores the int result.
	 */
	int startCrontab() throws ServerException;

	int shutdownCrontab() throws ServerException;

	boolean isInRunningTasks(long taskRunId) throws ServerException;

	long getInodeNumberForPath(String path, Incremental incremental) throws ServerException;

	int changeEncryptionPassphrase(String oldPassphrase, String newPassphrase, Set set) throws ServerException;

	/**
	 * writeTestFile, checkTestFile and deleteTestFile share the filename, and the first two the
	 * testData, so they can be used as a write, check and delete round on one file.
	 */
	boolean writeTestFile(String filename, String testData) throws ServerException;

	boolean checkTestFile(String filename, String testData) throws ServerException;

	boolean deleteTestFile(String filename) throws ServerException;

	boolean canFindFilesOnNewPath(StorageDisk selectedStorageDisk, String newPath) throws ServerException;

	/**
	 * Unlike runNewTask, which returns a boolean, queueTask returns a long;
	 * ignoreInFlightDuplicate is the flag here that bears on duplicate handling, which
	 * isDuplicateTask also checks.
	 */
	long queueTask(TaskRun taskRun, Host host, Task t, ScheduledTask st, boolean ignoreInFlightDuplicate, String passphrase, boolean runCleanup) throws ServerException;
}

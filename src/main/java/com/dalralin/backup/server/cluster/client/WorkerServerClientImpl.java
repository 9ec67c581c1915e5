/*
 * Serves a cluster worker node's side of remote calls. Scheduling calls go to the TaskScheduler
 * singleton. Tree, grid and document requests are handed to a builder or loader created fresh for
 * each call. Disk, path and test-file questions are answered against the local filesystem and
 * native disk layer, and a set's private key can be re-encrypted under a new passphrase. Nothing
 * is shared between calls except the static logger and the MESSAGES array. The test-file methods
 * are meant to be used in the order write, check, delete.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.cron.TaskScheduler;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.keys.EncryptionInitializer;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.filelayer.part.PartitionTableReader;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.InodeRef;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.backup.server.util.DiskUtil;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.backup.server.web.treeview.DocumentLoader;
import com.dalralin.backup.server.web.treeview.ServerTreeBuilder;
import com.dalralin.backup.server.web.browser.util.BackupTreeBuilder;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.browser.util.FileGridBuilder;
import com.dalralin.backup.server.web.browser.util.OptionSet;
import com.dalralin.backup.server.web.browser.util.CheckedPathCollector;
import com.dalralin.backup.server.web.browser.util.BrowserSession;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtil;
import com.dalralin.util.web.util.xml.Grid;
import com.dalralin.util.web.util.xml.Tree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Keeps no instance state, so every public method here is independent of earlier calls on the same
 * object.
 */
public class WorkerServerClientImpl extends ClusterNodeClientImpl implements
	WorkerServerClient {
    private static Logger logger = Logger.getLogger(WorkerServerClientImpl.class
	    .getName());

    // Messages are stored XOR-encoded and decoded once at class load.
    private static final String[] MESSAGES = { decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode("") };

    public WorkerServerClientImpl() {

    }

    /**
     * Each character is XORed with one of five keys, picked by its index mod 5 and cycling 112,
     * 39, 97, 23, 57. Index 7 gives 7 % 5 = 2, so key 97. The result is interned.
     */
    private static String decode(String encoded) {
	char[] chars = encoded.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 112;
		break;
	    case 1:
		key = 39;
		break;
	    case 2:
		key = 97;
		break;
	    case 3:
		key = 23;
		break;
	    default:
		key = 57;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars).intern();
    }

    @Override
    public double getLoad(int type) throws ServerException {
	// Returns whatever throttle usage the scheduler reports for the given type.
	return TaskScheduler.getInstance().getThrottleUsage(type);
    }

    @Override
    public boolean runNewTask(int instance, Task t, TaskRun taskRun,
	    String passphrase, boolean runCleanup) throws ServerException {
	// Only set tasks carry a passphrase; any other Task type ignores the argument.
	if (t instanceof TaskForSet) {
	    TaskForSet taskForSet = (TaskForSet) t;
	    taskForSet.setPassphrase(passphrase);
	}
	// The run record and cleanup flag must be attached before startQueuedTask, because the
	// scheduler reads them from the task itself. The boolean returned is the scheduler's own
	// answer.
	t.setTaskRun(taskRun);
	t.setRunCleanup(runCleanup);
	return TaskScheduler.getInstance().startQueuedTask(t);
    }

    @Override
    public Task cancelTask(long taskRunId, int targetState, String targetHost,
	    String errorCode, boolean setServerConfig) throws ServerException {
	// Passes every argument straight to cancelTask2 and returns the Task it yields.
	return TaskScheduler.getInstance().cancelTask2(taskRunId, targetState,
		targetHost, errorCode, setServerConfig);
    }

    @Override
    public Tree getRootDBTree(User user, Host host, boolean directInit)
	    throws ServerException {
	// A new builder is made on every request, so tree state never carries over between calls.
	ServerTreeBuilder builder = new ServerTreeBuilder(user, host);
	return builder.buildRootTree(directInit);
    }

    @Override
    public Tree getRootTree(User user, Host host, boolean directInit,
	    String cid) throws ServerException {
	// This overload and the next differ only in configuring the tree by a directInit flag or by an
	// OptionSet.
	BackupTreeBuilder builder = new BackupTreeBuilder(user, host, cid);
	return builder.buildTree(directInit);
    }

    @Override
    public Tree getRootTree(User user, Host host, OptionSet options, String cid)
	    throws ServerException {
	BackupTreeBuilder builder = new BackupTreeBuilder(user, host, cid);
	return builder.buildTree(options);
    }

    @Override
    public Tree getLeafDBTree(User user, Host host, final Document doc,
	    String xpath, int attributes) throws ServerException {
	ServerTreeBuilder builder = new ServerTreeBuilder(user, host);
	return builder.buildXmlTree(doc, xpath, attributes);
    }

    @Override
    public Tree getSetLeafTree(User user, Host host, String xpath)
	    throws ServerException {
	ServerTreeBuilder builder = new ServerTreeBuilder(user, host);
	return builder.buildSetTree(xpath);
    }

    @Override
    public Tree getIncrementalLeafTree(User user, Host host, String xpath)
	    throws ServerException {
	ServerTreeBuilder builder = new ServerTreeBuilder(user, host);
	return builder.buildIncrementalTree(xpath);
    }

    @Override
    public Document loadDocument(User user, Host host, String path)
	    throws ServerException {
	DocumentLoader loader = new DocumentLoader(user, host);
	return loader.load(path);
    }

    @Override
    public Document loadDocument(User user, Host host, String path,
	    long offset, long rows) throws ServerException {
	DocumentLoader loader = new DocumentLoader(user, host);
	// Paged variant: offset and rows are passed unchanged to loadPage.
	return loader.loadPage(path, offset, rows);
    }

    @Override
    public Tree getLeafTreeForBaseDevice(User user, Set set,
	    BaseDevice baseDevice, String xpath, int attributes, boolean das,
	    String cid) throws ServerException {
	// The host comes from the set rather than from a separate parameter.
	BackupTreeBuilder builder = new BackupTreeBuilder(user, set.getHost(),
		cid);
	return builder.buildDeviceTree(set, baseDevice, xpath, attributes, das);
    }

    @Override
    public Tree getLeafTreeForBaseDevice(User user, Set set,
	    BaseDevice baseDevice, String xpath, OptionSet options, String cid)
	    throws ServerException {
	BackupTreeBuilder builder = new BackupTreeBuilder(user, set.getHost(),
		cid);
	return builder.buildDeviceTree(set, baseDevice, xpath, options);
    }

    @Override
    public Tree getLeafTree(User user, Incremental incremental, String xpath,
	    int attributes, String cid) throws ServerException {
	BackupTreeBuilder builder = new BackupTreeBuilder(user,
		incremental.getHost(), cid);
	// The cast requires the incremental's device to be a Partition; any other BaseDevice raises
	// ClassCastException here.
	return builder.buildPartitionTree(incremental.getSet(),
		(Partition) incremental.getDevice(), incremental, xpath,
		attributes);
    }

    @Override
    public Tree getLeafTree(User user, Incremental incremental, String xpath,
	    OptionSet options, String cid) throws ServerException {
	BackupTreeBuilder builder = new BackupTreeBuilder(user,
		incremental.getHost(), cid);
	return builder.buildPartitionTree(incremental.getSet(),
		(Partition) incremental.getDevice(), incremental, xpath, options);
    }

    @Override
    public Grid getGrid(User user, Incremental incremental, String clientParams,
	    int type, String absPath, CheckedFileList locationFilter, String cid)
	    throws ServerException {
	// Built the same way as the leaf trees, with the same Partition cast on the incremental's
	// device, plus the client parameters, absolute path and location filter.
	FileGridBuilder builder = new FileGridBuilder(user,
		incremental.getHost(), cid);
	return builder.buildGrid(incremental.getSet(),
		(Partition) incremental.getDevice(), incremental, clientParams,
		type, absPath, locationFilter);
    }

    @Override
    public Long getUsedDiskSizeFromPartitionTable(User user, Host host,
	    Disk disk, Long bytesPerSector, Long sectors) throws ServerException {
	// Size comes from reading the disk's partition table with the given sector size and sector
	// count.
	return PartitionTableReader.getDiskSize(host, disk, bytesPerSector,
		sectors);
    }

    @Override
    public CheckedFileListPaths getCheckedFileListPaths(Host host, Set set,
	    Partition partition, Incremental currentIncremental, String basePath,
	    CheckedFileList checkedFileList) throws ServerException {
	CheckedPathCollector collector = new CheckedPathCollector(host, set,
		partition, currentIncremental, basePath, checkedFileList);
	return collector.getPaths();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Collection getNativeDiskInfoForAllDiskVolumes()
	    throws ServerException, NativeException {
	return DiskUtil.getNativeDiskInfoForAllDiskVolumes();
    }

    @Override
    public NativeDiskInfo getNativeDiskInfo(String diskRegex)
	    throws ServerException, NativeException, VolumeNotFoundException {
	return DiskUtil.getNativeDiskInfo(diskRegex);
    }

    @Override
    public boolean isNativeDiskAccessible(String path) throws ServerException {
	// Both native failures are turned into a false result instead of an exception. NativeException
	// is logged with its stack trace; VolumeNotFoundException logs only the path.
	boolean isValidType = false;
	try {
	    isValidType = NativeDisk.getVolume(path).isValidType();
	} catch (NativeException e) {
	    isValidType = false;

	    logger.error(
		    MESSAGES[14] + path + MESSAGES[16] + e.getMessage(), e);
	} catch (VolumeNotFoundException e) {
	    isValidType = false;
	    logger.error(MESSAGES[15] + path);
	}
	return isValidType;
    }

    @Override
    public boolean pathExists(String path) throws ServerException {
	File file = new File(path);
	// File.exists reports false both for a missing path and for one the process cannot inspect,
	// without throwing.
	return file.exists();
    }

    @Override
    public boolean pathIsAbsolute(String path) throws ServerException {
	File file = new File(path);
	return file.isAbsolute();
    }

    @Override
    public boolean pathIsDirectory(String path) throws ServerException {
	File file = new File(path);
	return file.isDirectory();
    }

    @Override
    public boolean createPath(String path) throws ServerException {
	File file = new File(path);
	try {
	    // mkdirs also returns false when the directory already exists, so an existing path ends in
	    // the ServerException below.
	    boolean createDir = file.mkdirs();

	    if (!createDir) {
		// mkdirs() reports a failure by returning false.
		throw new ServerException(
			MESSAGES[12]);
	    }
	    if (logger.isDebugEnabled()) {
		logger.debug(MESSAGES[11]
			+ createDir
			+ MESSAGES[10] + file.getAbsolutePath());
	    }
	    // Can only be true here, because a false result has already thrown.
	    return createDir;

	} catch (SecurityException e) {
	    // SecurityException appears only when a security manager denies access; it is rethrown as
	    // ServerException.
	    throw new ServerException(
		    MESSAGES[9] + e.getMessage());
	}
    }

    @Override
    public String getAbsolutePath(String path) throws ServerException {
	File f = new File(path);
	// A relative path is resolved against the process's working directory.
	return f.getAbsolutePath();
    }

    @Override
    public boolean isDuplicateTask(TaskRun taskRun, Task task,
	    ScheduledTask scheduledTask) throws ServerException, OMException {
	// The run is attached first so the duplicate check sees it; the host passed on is taken from
	// the run.
	task.setTaskRun(taskRun);
	return TaskScheduler.getInstance().isDuplicateTask2(taskRun.getHost(),
		task, scheduledTask);
    }

    @Override
    public int startCrontab() throws ServerException {

	try {
	    // Any exception from start, checked or not, is wrapped in ServerException; 0 is returned
	    // on success.
	    TaskScheduler.getInstance().start();
	    return 0;
	} catch (Exception e) {
	    throw new ServerException(e);
	}

    }

    @Override
    public int shutdownCrontab() throws ServerException {
	// Returns 0 once stopGracefully returns.
	TaskScheduler.getInstance().stopGracefully();
	return 0;
    }

    @Override
    public boolean isInRunningTasks(long taskRunId) throws ServerException {
	return TaskScheduler.getInstance().isTaskRunning(taskRunId);
    }

    @Override
    public long getInodeNumberForPath(String path, Incremental incremental)
	    throws ServerException {
	BrowserSession browserSession = null;
	try {
	    // The session is opened on the incremental's file system; it must be open before
	    // getFileSystem is used.
	    browserSession = new BrowserSession(incremental, null);
	    browserSession.open();

	    InodeRef iRef = browserSession.getFileSystem().findInode(path);
	    if (iRef != null) {
		return iRef.getInodeNumber();
	    } else {
		// -999 marks a path with no inode, so callers must test for it rather than assume a valid
		// number.
		return -999;
	    }
	} catch (FsException e) {
	    throw new ServerException(MESSAGES[13], e);
	} catch (IOException e) {
	    throw new ServerException(MESSAGES[13], e);
	} finally {
	    // The session is closed on the normal path, on the -999 return and after either exception,
	    // but only if it was constructed.
	    if (browserSession != null) {
		browserSession.close();
	    }
	}
    }

    @Override
    public int changeEncryptionPassphrase(String oldPassphrase,
	    String newPassphrase, Set set) throws ServerException {
	try {
	    // The key pair is unlocked with the old passphrase and only its private key is
	    // re-encrypted with the new one. The key pair itself does not change, so existing
	    // encrypted data keeps the same keys.
	    KeyPair kPair = EncryptionInitializer.loadKeyPair(set,
		    oldPassphrase.toCharArray());
	    byte[] newEncryptedPrivateKey = CryptoUtil.encryptPrivateKey(kPair.getPrivate(),
		    newPassphrase.toCharArray());
	    // A fresh initializer for the same set stores the new encrypted private key; save persists
	    // it.
	    EncryptionInitializer initializer = new EncryptionInitializer(set);
	    initializer.setEncryptedPrivateKey(newEncryptedPrivateKey);
	    initializer.save();
	} catch (CryptoException e) {
	    // All three failure types are wrapped with the same message prefix and the cause's text.
	    throw new ServerException(MESSAGES[17] + e.getMessage(), e);
	} catch (FileLayerException e) {
	    throw new ServerException(MESSAGES[17] + e.getMessage(), e);
	} catch (IOException e) {
	    throw new ServerException(MESSAGES[17] + e.getMessage(), e);
	}
	return 0;
    }

    @Override
    public boolean writeTestFile(String filename, String testData)
	    throws ServerException {
	try {

	    File f = new File(filename);

	    // false means overwrite, not append, so a second write replaces the earlier test data.
	    FileWriter fw = new FileWriter(f, false);

	    fw.write(testData);
	    fw.close();
	    return true;

	} catch (IOException e) {
	    throw new ServerException(MESSAGES[1] + e.getMessage(), e);
	}
    }

    @Override
    public boolean checkTestFile(String filename, String testData)
	    throws ServerException {
	try {
	    File f = new File(filename);
	    // An unreadable file raises ServerException inside the try; the catch below wraps it
	    // again, so the message gets the prefix in front of the original one.
	    if (f.canRead() == false) {
		throw new ServerException(MESSAGES[3] + filename + MESSAGES[6]);
	    }
	    FileInputStream fis = new FileInputStream(f);

	    InputStreamReader input = new InputStreamReader(fis);
	    BufferedReader bInput = new BufferedReader(input);
	    // Only the first line is compared. A file holding "abc" then "xyz" passes for testData
	    // "abc".
	    String line = bInput.readLine();

	    bInput.close();
	    if (logger.isDebugEnabled()) {
		logger.debug(MESSAGES[5] + testData);
		logger.debug(MESSAGES[4] + line);
	    }
	    // testData must match the line exactly, since readLine drops the line terminator.
	    if (!line.equals(testData)) {
		throw new ServerException(MESSAGES[7]);
	    }
	} catch (IOException e) {
	    throw new ServerException(MESSAGES[2] + e.getMessage(), e);
	} catch (ServerException e) {
	    throw new ServerException(MESSAGES[2] + e.getMessage(), e);
	}
	return true;
    }

    @Override
    public boolean deleteTestFile(String filename) throws ServerException {
	try {
	    File f = new File(filename);
	    f.delete();
	} catch (SecurityException e) {
	    throw new ServerException(MESSAGES[8] + e.getMessage(), e);
	}
	return true;
    }

    @Override
    public boolean canFindFilesOnNewPath(StorageDisk selectedStorageDisk,
	    String newPath) throws ServerException {
	// Starts true and is ANDed with each existence check, so one missing file or directory makes
	// the answer false.
	boolean result = true;
	// First check that the data files exist.

	try {
	    // Each data file of the selected disk has its disk path replaced by newPath on the
	    // returned object, so getDataFilePath resolves against the candidate location.
	    Collection list = PeerClientFactory.getPeerClientFactory()
		    .getOmDataFilePeerClient()
		    .doGetByDisk(selectedStorageDisk, 0, 1);
	    // This loop stops as soon as result turns false.
	    for (Iterator iter = list.iterator(); iter.hasNext() && result;) {
		OMDataFile dataFile = (OMDataFile) iter.next();
		// Alter the path for the dataFile.
		dataFile.getDisk().setPath(newPath);
		result &= PartitionFileLayer.getDataFilePath(dataFile, false)
			.exists();

	    }
	} catch (OMException e) {
	    // OMException is wrapped; OMNotFoundException leaves result as it was and moves on to the
	    // set check.
	    throw new ServerException(MESSAGES[0], e);
	} catch (OMNotFoundException e) {
	}

	try {
	    Collection list = PeerClientFactory.getPeerClientFactory().getSetPeerClient()
		    .doGetByDisk(selectedStorageDisk, 0, 1);
	    // Unlike the data-file loop, this one visits every returned set even after result is
	    // false.
	    for (Iterator iter = list.iterator(); iter.hasNext();) {
		Set set = (Set) iter.next();

		// Alter the storage disk to the incoming path.
		set.getStorageDisk().setPath(newPath);
		// The set directory is resolved with the storage disk now pointing at newPath, the same
		// way as the data files above.
		result &= PartitionFileLayer
			.getSetDirectory(set.getHost(), set, set.getStorageDisk(), false)
			.exists();
	    }
	} catch (OMException e) {
	    throw new ServerException(MESSAGES[0], e);
	} catch (OMNotFoundException e) {
	}

	// True only if every data file and set directory checked exists under newPath, or if nothing
	// was returned to check.
	return result;

    }

    @Override
    public long queueTask(TaskRun taskRun, Host host, Task t,
	    ScheduledTask st, boolean ignoreInFlightDuplicate,
	    String passphrase, boolean runCleanup) {
	// Same preparation as runNewTask, but the task is queued rather than started. The returned
	// long is whatever enqueueTaskRun gives back, and ignoreInFlightDuplicate is passed through to
	// it.
	if (t instanceof TaskForSet) {
	    ((TaskForSet) t).setPassphrase(passphrase);
	}
	t.setTaskRun(taskRun);
	t.setRunCleanup(runCleanup);
	return TaskScheduler.getInstance().enqueueTaskRun(taskRun, host, t,
		st, ignoreInFlightDuplicate);
    }

}

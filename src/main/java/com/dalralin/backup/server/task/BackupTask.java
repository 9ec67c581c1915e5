/*
 * Runs a host backup as a task: it checks that the host and its active set are ready, starts one
 * new incremental group, and backs up disk devices through a secondary PartBackupTask and
 * partition devices through a partition worker. After the backup, and only while the run state is
 * not -1, it may enforce the incremental limit, shrink the active set and verify the last
 * incremental, each as its own secondary task. The device lists are either given by the caller or,
 * when backupAllActiveDevices is set, reloaded from the host's enabled devices. A cached "all
 * partitions have a seed" check chooses the reported task type, and init clears that cache.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.partitionbackup.PartitionCleanupWorker;
import com.dalralin.backup.server.task.worker.partitionbackup.PartitionBackupWorker;
import com.dalralin.backup.server.task.worker.purge.MultiDeviceWorker;
import com.dalralin.backup.server.task.worker.purge.PurgeCleanupWorker;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class BackupTask extends com.dalralin.backup.server.task.Task
		implements java.io.Serializable 
{
	
	private static final long serialVersionUID = 1L;
	private static Logger logger;
	public static final java.lang.String NAME;
	public static final java.lang.String DESCRIPTION;
	public static final int[] REQUIRED_PERMISSIONS;
	
	/**
	 * Raw Vectors of String device paths; the constructor, setters and loaders replace null with
	 * an empty Vector, so later code can call isEmpty or toArray without a null check.
	 */
	protected Vector partitionDevicePaths;
	protected Vector diskDevicePaths;
	
	protected boolean backupAllActiveDevices;
	protected boolean generateFileList;
	protected boolean runVerify = false;
	/**
	 * Stored inverted and read through isRunDefrag/setRunDefrag, so the default false means the
	 * shrink step runs.
	 */
	protected boolean skipDefrag = false;
	protected int maxIncrementals;
	
	/**
	 * Cache for allHaveSeed(); the result is kept until init() clears both flags.
	 */
	protected boolean hasCheckedAllHaveSeed = false;
	protected boolean allHaveSeed = false;

	private static final String[] MESSAGES;

	@Override
	public void init() 
	{	
		super.init();
		hasCheckedAllHaveSeed = false;
		allHaveSeed = false;
		// Any non-positive limit becomes -1, so 0 and -7 both turn into -1, while 5 stays 5.
		if(this.maxIncrementals <= 0){
			this.maxIncrementals = -1;	
		}
	}
	
	public BackupTask(Vector _diskDevicePaths,
			Vector _partitionDevicePaths) {
		super();
		this.partitionDevicePaths = _partitionDevicePaths;
		if(this.partitionDevicePaths == null)
			this.partitionDevicePaths = new Vector();
		this.diskDevicePaths = _diskDevicePaths;
		if(this.diskDevicePaths == null)
			this.diskDevicePaths = new Vector();
		this.generateFileList = false;
		this.runVerify = false;
		this.backupAllActiveDevices = false;
		this.maxIncrementals = -1;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(NAME);
		return sb.toString();
	}

	@Override
	public String getTaskName() {		
		return NAME;
	}

	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}
	
	@Override
	public void setProgressFinished() {
		super.setProgressFinished();
		try {
			// Pushes the run's host, end time, state and id to the host peer client after the base
			// class has finished; any Throwable is logged and swallowed, so this update never
			// makes finishing fail.
			com.dalralin.backup.server.om.client.PeerClientFactory.getPeerClientFactory().getHostPeerClient().doUpdateLastBackupTaskFields(
					super.run.getHostID(), super.run.getTimeEnded(),
					super.run.getRunState(), super.run.getTaskRunID());
		} catch(Throwable e) {
			logger.error(MESSAGES[18],e);	
		}
		
	}
	
	@Override
	public int getTaskType() {
		int type = -1;
		try {
			// 1 when every known partition already has a finished base device in the active set, 4
			// otherwise; a ServerException from the check gives -1. For example, an empty
			// partition list leaves allHaveSeed true and gives type 1.
			if(this.allHaveSeed()) {
				type = 1;
			} else {
				type = 4;
			}
		} catch(ServerException e) {
			String errMsg = e.getMessage();
			if(errMsg == null) {
				errMsg = "";
			}
			logger.fatal(new TaskLog4JMsg(taskRunID,MESSAGES[2] + errMsg),e);
			logger.fatal(e);	
			type = -1;
		}
		if(logger.isDebugEnabled()) {
			logger.warn(new TaskLog4JMsg(taskRunID,MESSAGES[1] + type));
		}
		return type;
	}
	
	protected boolean allHaveSeed() throws ServerException {
		if(!hasCheckedAllHaveSeed) {
			{
				// Starts as true and is cleared by the first partition with no finished base
				// device; a path with no partition record is skipped and does not clear it.
				this.allHaveSeed = true;
				if(super.run == null)
					throw new ServerException(MESSAGES[15]);
				Partition p = null;
				Host h = super.run.getHost();
				// Reloading paths here means that with backupAllActiveDevices set, the check
				// covers the host's enabled partitions, not the caller's list; if this load
				// throws, hasCheckedAllHaveSeed stays false and the next call repeats the whole
				// check.
				this.loadPartitionDevicePaths();
				for(String path : (Vector<String>) this.partitionDevicePaths) {
					try {
						p = com.dalralin.backup.server.om.client.PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(path, h);
					} catch(OMNotFoundException e1) {
						logger.warn(MESSAGES[16] + path + MESSAGES[17]);
						continue;
					}
					try {
						com.dalralin.backup.server.om.client.PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastFinishedSetBaseDevice(h.getActiveSet(), p);
					} catch(OMNotFoundException e) {
						this.allHaveSeed = false;
					}
				}
				this.hasCheckedAllHaveSeed = true;
			}
		}
		return this.allHaveSeed;
	}
	protected void loadPartitionDevicePaths() throws ServerException {
		// Replaces any explicit list with the host's enabled partition paths, passing 0 and
		// Integer.MAX_VALUE as the bounds.
		if(this.backupAllActiveDevices) {
			try {
				this.partitionDevicePaths = com.dalralin.backup.server.om.client.PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetPathsByHostEnabled(super.run.getHost(), 0, Integer.MAX_VALUE);
			} catch (OMException e) {
				throw new ServerException(MESSAGES[39],e);
			}
		}
		if(this.partitionDevicePaths == null) {
			this.partitionDevicePaths = new Vector();
		}
	}
	protected void loadDiskDevicePaths() throws ServerException {
		// Same rule as for partitions: backupAllActiveDevices overrides the given disk list with
		// the host's enabled disks.
		if(this.backupAllActiveDevices) {
			try {
				this.diskDevicePaths = com.dalralin.backup.server.om.client.PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetPathsByHostEnabled(super.run.getHost(), 0, Integer.MAX_VALUE);
			} catch (OMException e) {
				throw new ServerException(MESSAGES[0],e);
			}
		}
		if(this.diskDevicePaths == null) {
			this.diskDevicePaths = new Vector();
		}
	}
	
	@Override
	public boolean needsTaskLock() {
		return true;
	}
	
	@Override
	public String getClassName() {
		return BackupTask.class.getName();
	}

	public Vector getPartitionDevicePaths() {
		return partitionDevicePaths;
	}

	public void setPartitionDevicePaths(Vector partitionDevicePaths) {
		if(partitionDevicePaths == null) {
			partitionDevicePaths = new Vector();
		}
		this.partitionDevicePaths = partitionDevicePaths;
	}

	public boolean isBackupAllActiveDevices() {
		return backupAllActiveDevices;
	}

	public void setBackupAllActiveDevices(boolean backupAllActiveDevices) {
		this.backupAllActiveDevices = backupAllActiveDevices;
	}

	@Override
	protected TaskRun cleanupTask() throws DirtyException, ServerException, InterruptedException {
		TaskWorker worker = null;
		if(logger.isDebugEnabled()) {
			logger.debug(MESSAGES[11]);
		}
		updateProgress(-99);
		signal.checkInterrupt();
		try {
			this.loadDiskDevicePaths();
			// Disk cleanup runs first; on a ServerException the state is set to error and the
			// method returns at once, so partition cleanup is skipped.
			new MultiDeviceWorker(getSignal(),
					super.run,
					this.diskDevicePaths).doWork();
			logger.info(new TaskLog4JMsg(super.run.getTaskRunID(),MESSAGES[9]));
			
		} catch (ServerException e) {
			logger.fatal(new TaskLog4JMsg(super.run.getTaskRunID(),MESSAGES[13] + e.getMessage()));
			if(logger.isDebugEnabled()) {
				logger.debug(MESSAGES[13],e);
			}
			this.setStateError();
			return super.run;
		}
		signal.checkInterrupt();
		try {
			this.loadPartitionDevicePaths();
			// The worker class depends only on whether the system property named by MESSAGES[14]
			// is set, not on its value.
			if(System.getProperties().getProperty(MESSAGES[14]) != null) {
				worker = new PartitionCleanupWorker(getSignal(),
						super.run,
						this.partitionDevicePaths);	
			} else {
				worker = new PurgeCleanupWorker(getSignal(),super.run,this.partitionDevicePaths);
			}
			worker.doWork();
			logger.info(new TaskLog4JMsg(super.run.getTaskRunID(),MESSAGES[12]));
		} catch(DirtyException e) {
			logger.fatal(new TaskLog4JMsg(super.run.getTaskRunID(),MESSAGES[10] + e.getMessage()));
			logger.error(MESSAGES[10],e);
			this.setStateError();
			// A DirtyException is rethrown after the error state is set, while a ServerException
			// below is only recorded and the run is returned.
			throw e;
		} catch (ServerException e) {
			logger.fatal(new TaskLog4JMsg(super.run.getTaskRunID(),MESSAGES[10] + e.getMessage()));
			logger.error(MESSAGES[10],e);
			this.setStateError();
		}
		return super.run;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException
	{
		IncrementalGroup ig = null;
			
		// Fails before any incremental group is created when host initialisation is not done.
		if(!this.run.getHost().isHostInitDone()) {
			throw new ServerException(MESSAGES[29]);
		}
		
		try {
			Set set = run.getHost().getActiveSet();
			
			try {
				// The one group ig is handed to both the disk sub-task and the partition worker,
				// so both record into the same incremental group.
				ig = com.dalralin.backup.server.om.client.PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().startNewIncrementalGroup(set);
			} catch(OMException e) {
				throw new ServerException(MESSAGES[31],e);
			}
			if(set.isUsingEncryption() && !set.isEncryptInitDoneFinished()) {
				throw new ServerException(MESSAGES[24]);
			}

		} catch(OMException e)  {
			throw new ServerException(MESSAGES[22],e); 
		} catch(OMNotFoundException e) {
			throw new ServerException(MESSAGES[32],e);
		}
		TaskWorker worker = null;
		updateProgress(0);
		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[35]));
		getSignal().checkInterrupt();	
		
		this.loadDiskDevicePaths();
		this.loadPartitionDevicePaths();
		
		if(this.diskDevicePaths == null || this.diskDevicePaths.isEmpty()) {
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[30]));
		} else {
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[38]));
			
			// Disk devices are not handled by a worker here but by a separate PartBackupTask run
			// as a secondary task for the same host.
			PartBackupTask pt = new PartBackupTask(this.diskDevicePaths, ig);
			
			runSecondaryTask(this.run.getHost(), pt);
			
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[34]));
		}
		if(this.partitionDevicePaths == null || this.partitionDevicePaths.isEmpty()) {
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[21]));
		} else {
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[26]));
			// Same property switch as in cleanupTask chooses between the two PartitionBackupWorker
			// classes.
			if(System.getProperties().getProperty(MESSAGES[14]) != null) {
				worker = new PartitionBackupWorker(getSignal(),
						this.run,
						this.partitionDevicePaths,
						ig);
			} else {
				worker = new com.dalralin.backup.server.task.worker.PartitionBackupWorker(
						getSignal(),
						this.run,
						this.partitionDevicePaths,
						ig);
			}
			getSignal().checkInterrupt();
			try {
				worker.doWork();
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[20]));
			} catch(DirtyException e) {
				this.taskError(e);
				// Only a DirtyException aborts the backup; a ServerException goes through
				// taskError and the run continues to the follow-up steps.
				throw e;
			} catch(ServerException e) {
				this.taskError(e);
			}
		}
		
		
		getSignal().checkInterrupt();
		
		// All follow-up steps and the final state change run only when the run state is not -1.
		if(this.run.getRunState() != -1) {
			if(this.isUnlimitedIncrementals() == false) {

				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[36]));
				runSecondaryTask(this.run.getHost(),
						new EnforceMaxIncrementalsTask(this.run.getHost().getActiveSet(), this.maxIncrementals));
				
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[27]));
			} else {
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[25]));
			}
			
			
			// Shrink the active set.
			getSignal().checkInterrupt();
			if(this.isRunDefrag()) {
				
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[33]));
				runSecondaryTask(this.run.getHost(), new ShrinkTask(this.run.getHost().getActiveSet()));
				
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[37]));
				
			}
			getSignal().checkInterrupt();
			if(this.runVerify) {

				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[19]));
				// The verify task gets the partition list as it stands after loading and is told
				// to check only the last incremental.
				VerifyDiskSafeTask vt = new VerifyDiskSafeTask(this.run.getHost().getActiveSet().getSetID());
				vt.setPartitionDevicePaths(this.partitionDevicePaths);
				vt.setVerifyLastIncremental(true);
				runSecondaryTask(this.run.getHost(), vt);
				
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[28]));
				
			}
			// Reads bit 0x10 of the run state; for example, a state of 0x12 gives 0x12 & 0x10 =
			// 0x10 > 0, so the run ends in error, while 0x02 gives 0 and it ends finished OK.
			boolean hasError = (this.run.getRunState() & 0x10) > 0; 
			if(hasError) {
				this.setStateError();
			} else {
				this.setStateFinishedOK();
			}
			
		}
		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),MESSAGES[23]));
		return this.run;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean isGenerateFileList() {
		return generateFileList;
	}

	public void setGenerateFileList(boolean generateFileList) {
		this.generateFileList = generateFileList;
	}

	public boolean isRunVerify() {
		return runVerify;
	}

	public void setRunVerify(boolean runVerify) {
		this.runVerify = runVerify;
	}

	@Override
	public int [] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	public Vector getDiskDevicePaths() {
		return diskDevicePaths;
	}


	public void setDiskDevicePaths(Vector diskDevicePaths) {
		if(diskDevicePaths == null) {
			diskDevicePaths = new Vector();
		}
		this.diskDevicePaths = diskDevicePaths;
	}


	public int getMaxIncrementals() {
		return this.maxIncrementals;
	}


	public void setMaxIncrementals(int maxIncrementals) {
		this.maxIncrementals = maxIncrementals;
	}


	public boolean isUnlimitedIncrementals() {
		return EnforceMaxIncrementalsTask.isUnlimitedIncrementals(this.maxIncrementals);
	}

	public boolean isRunDefrag() {
		return !this.skipDefrag;
	}

	public void setRunDefrag(boolean runDefrag) {
		this.skipDefrag = !runDefrag;
	}

	@Override
	public Map toMapForApi() {
		Map m = new HashMap();
		m.put(MESSAGES[8], new Integer(this.getMaxIncrementals()));
		m.put(MESSAGES[6], new Boolean(this.isRunVerify()));
		m.put(MESSAGES[5], new Boolean(this.isRunDefrag()));
		m.put(MESSAGES[4], new Boolean(this.isBackupAllActiveDevices()));
		m.put(MESSAGES[3],this.getDiskDevicePaths().toArray());
		m.put(MESSAGES[7],this.getPartitionDevicePaths().toArray());
		return m;
	}

	static
	{
		DESCRIPTION = decode("");
		NAME = decode("");
		// Each entry goes through decode in order, so MESSAGES[i] is the decoded form of
		// encoded[i]; the array holds 40 entries, indexed 0 to 39 by the code above.
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for(int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		MESSAGES = decoded;
		// The logger is set in the same static block, so code that runs during class setup before
		// this line would see it as null.
		logger = Logger.getLogger(BackupTask.class.getName());
		REQUIRED_PERMISSIONS = new int[] {4, 8};
	}

	// Strings are stored XOR-encoded with a five-value rolling key.
	private static String decode(String encoded)
	{
		// Works on a copy of the characters, so the input string is left as it is.
		char[] chars = encoded.toCharArray();
		for(int index = 0; index < chars.length; index++) {
			int key;
			// The key depends only on index % 5; for example, index 7 gives 7 % 5 = 2 and uses key
			// 2, and index 3 uses 47. Since XOR with the same key undoes itself, running decode
			// twice returns the input.
			switch(index % 5) {
			case 0:
				key = 35;
				break;
			case 1:
				key = 26;
				break;
			case 2:
				key = 2;
				break;
			case 3:
				key = 47;
				break;
			default:
				key = 68;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// intern() returns the pooled instance, so equal decoded strings share one object.
		return new String(chars).intern();
	}
	
}

/*
 * Restores a backup set onto a host as one task run, in a fixed order driven by executeTask. It
 * first restores partition tables through a secondary PartRestoreTask, which also sets restoredMD.
 * It then restores partition contents through a DeviceRestoreTask, and after that optionally waits
 * on the host, makes swap partitions and reboots, each as an AgentBackupWorker command. Every
 * worker gets the same target settings (toSameHost, alternate host ID and name). A failure while
 * restoring partition tables or partition contents ends the run early through fatalError. The
 * passphrase is transient, so it is not serialized with the rest of the task.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.AgentBackupWorker;
import com.dalralin.backup.server.task.worker.DeviceRestoreTask;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RestoreTask extends Task implements Serializable, TaskForSet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(RestoreTask.class.getName());
	public static final String NAME;
	public static final String DESCRIPTION;
	public static final int TYPE = 2;
	public static final int[] REQUIRED_PERMISSIONS;
	protected long setID;
	protected Vector restoreDisks;
	protected Vector restorePartitions;
	private boolean toSameHost;
	/**
	 * Becomes true when setAltHostID receives null; while it is true, getAltHostID returns null
	 * instead of building a UUID.
	 */
	private boolean toIPHostName = false;
	/**
	 * The alternate host UUID is stored as its two 64-bit halves, and getAltHostID rebuilds it
	 * from them.
	 */
	private long altHostIDMost;
	private long altHostIDLeast;
	private String altHostName;
	private boolean checkFS;
	private boolean resizeFS;
	private boolean rebootHost;
	private boolean makeSwaps;
	/**
	 * Written only from the PartRestoreTask result, and read only by executeTask to decide whether
	 * waitForMD runs.
	 */
	private boolean restoredMD = false;
	/**
	 * Because the field is transient, a deserialized task has a null passphrase until
	 * setPassphrase is called.
	 */
	private transient String passphrase;
	
	/**
	 * Defaults the target to the same host with checkFS and resizeFS off; makeSwaps and rebootHost
	 * keep Java's default of false.
	 */
	public RestoreTask(long setID, Vector restoreDisks, Vector restorePartitions) {
		this.setID = setID;
		this.restoreDisks = restoreDisks;
		this.restorePartitions = restorePartitions;
		this.toSameHost = true;
		this.checkFS = false;
		this.resizeFS = false;
	}
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append(NAME);
		return str.toString();
	}
	
	public String getTaskName() {
		return NAME;
	}
	public String getTaskDescription() {
		return DESCRIPTION;
	}
	public int getTaskType() {
		return TYPE;
	}
	public boolean needsTaskLock() {
		return true;
	}
	public String getClassName() {
		return RestoreTask.class.getName();
	}
	
	public Vector getRestorePartitions() {
		return restorePartitions;
	}
	
	public void setRestorePartitions(Vector restorePartitions) {
		this.restorePartitions = restorePartitions;
	}
	protected TaskRun cleanupTask() throws ServerException,InterruptedException {
		return run;
	}
	
	protected TaskRun executeTask() throws ServerException,InterruptedException {
		// Resets progress to 0 at the start of every execution.
		updateProgress(0);
		
		logger.info(new TaskLog4JMsg(run.getTaskRunID(),RestoreTask.restoreMessages[9]));
		
		
		//partitions restore
		if((restoreDisks != null) && (restoreDisks.isEmpty() == false)) {
			try {
				restorePartitionTables();
			} catch(Exception e) {
				fatalError(e);
				return run;
			}
		}else {
			logger.info(new TaskLog4JMsg(run.getTaskRunID(),RestoreTask.restoreMessages[6]));
		}
		
		// Only ServerException is caught here; an InterruptedException from restorePartitions
		// propagates out of executeTask.
		if((restorePartitions != null) && (restorePartitions.isEmpty() == false)) {
			try {
				restorePartitions();
			} catch(ServerException e) {
				fatalError(e);
				return run;
			}
		}else {
			logger.info(new TaskLog4JMsg(run.getTaskRunID(),RestoreTask.restoreMessages[8]));
		}
		
		// A failure here calls fatalError but does not return, so the swap and reboot steps still
		// run afterwards.
		if(restoredMD) {
			try {
				waitForMD();
			} catch(ServerException e) {
				fatalError(e);
			}
		}
		
		
		if(makeSwaps) {
			this.makeSwaps();
		}
		
		if(rebootHost) {
			this.rebootHost();
		}
		
		// Sets the finished-OK state only when the run state is not -1; otherwise the existing
		// state is left as it is.
		if(run.getRunState() != -1) {
			this.setStateFinishedOK();
		}
		
		
		logger.info(new TaskLog4JMsg(run.getTaskRunID(),RestoreTask.restoreMessages[7]));
		return run;
	}
	
	protected void restorePartitionTables() throws ServerException, InterruptedException {
		logger.info(new TaskLog4JMsg(run.getTaskRunID(),RestoreTask.restoreMessages[2]));
		
		// The run's TaskRun is checked right after runSecondaryTask returns. If it holds an error,
		// that becomes a ServerException, which executeTask passes to fatalError.
		PartRestoreTask partRestore = new PartRestoreTask(setID,restoreDisks);
		partRestore.setToSameHost(toSameHost,getAltHostID(),altHostName);
		
		runSecondaryTask(run.getHost(), partRestore);
		if(partRestore.getTaskRun().isError()) {
			throw new ServerException(partRestore.getName() + RestoreTask.restoreMessages[0]);
		} else {
			restoredMD = partRestore.restoreMD();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(),RestoreTask.restoreMessages[1]));
		}
	}
	
	protected void restorePartitions() throws ServerException, InterruptedException {
		logger.info(new TaskLog4JMsg(run.getTaskRunID(),RestoreTask.restoreMessages[10]));
		// The passphrase given to setPassphrase is passed through here. checkFS is passed on via
		// setCompressed and resizeFS via setVerified.
		DeviceRestoreTask restore = new DeviceRestoreTask(getSignal(),run,setID,restorePartitions,passphrase);
		restore.setRemoteHostInfo(toSameHost,getAltHostID(),altHostName);
		restore.setCompressed(checkFS);
		restore.setVerified(resizeFS);
		
		restore.doWork();
		logger.info(new TaskLog4JMsg(run.getTaskRunID(),RestoreTask.restoreMessages[11]));

	}
	
	protected void waitForMD() throws ServerException {
		logger.info(new TaskLog4JMsg(run.getTaskRunID(),RestoreTask.restoreMessages[5]));		
		// Runs a fixed command string taken from restoreMessages[4] on the target host, using the
		// same target settings as the other steps.
		AgentBackupWorker worker = new AgentBackupWorker(getSignal(),run,RestoreTask.restoreMessages[4],0,null);
		worker.setTarget(toSameHost, getAltHostID(), altHostName);
		worker.doWork();
		logger.info(new TaskLog4JMsg(run.getTaskRunID(),RestoreTask.restoreMessages[3]));		
	}
	
	protected void makeSwaps() throws ServerException {
		// Hosts that are not swap-capable only get a warning that includes their host type label.
		if(run.getHost().isMakeSwapable()) {
			logger.info(new TaskLog4JMsg(run.getTaskRunID(),RestoreTask.restoreMessages[13]));		
			try {
				// Builds one agent command per returned Partition: the host's mkswap command, a
				// space, then the device path. For example, command C and path P give "C P". A
				// ServerException from any worker stops the loop and leaves the method. An
				// OMNotFoundException is only logged as a warning.
				Iterator it = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHostEnabledType(run.getHost(),5,0,Integer.MAX_VALUE).iterator();
				while(it.hasNext()) {
					Partition part = (Partition)it.next();
					
					AgentBackupWorker worker = new AgentBackupWorker(getSignal(),run,run.getHost().getMkswapCmd() + " " + part.getDevicePath(),0,null);
					worker.setTarget(toSameHost, getAltHostID(), altHostName);
					worker.doWork();
					
				}
			} catch(OMNotFoundException e) {
				logger.warn(new TaskLog4JMsg(run.getTaskRunID(),RestoreTask.restoreMessages[14]));		
			}
			
		} else {
			logger.warn(new TaskLog4JMsg(run.getTaskRunID(),RestoreTask.restoreMessages[12] + run.getHost().getHostTypeLabel()));		
		}
	}
	
	protected void rebootHost() throws ServerException {
		// Runs the host's reboot command only when the host reports it is rebootable; otherwise it
		// logs a warning with the host type label.
		if(run.getHost().isRebootable()) {
			logger.info(new TaskLog4JMsg(run.getTaskRunID(),RestoreTask.restoreMessages[16]));		
			AgentBackupWorker worker = new AgentBackupWorker(getSignal(),run,run.getHost().getRebootCmd(),0,null);
			worker.setTarget(toSameHost, getAltHostID(), altHostName);
			worker.doWork();
		} else {
			logger.warn(new TaskLog4JMsg(run.getTaskRunID(),RestoreTask.restoreMessages[15] + run.getHost().getHostTypeLabel()));		
		}
	}
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	public long getSetID() {
		return setID;
	}
	/**
	 * Returns the shared static array itself, so every caller sees the same instance.
	 */
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
	public boolean supportsRecurrenceWhenEncrypted() {
		return false;
	}
	
	public void setPassphrase(String s) {
		this.passphrase = s;
	}
	public Vector getRestoreDisks() {
		return restoreDisks;
	}
	public void setRestoreDisks(Vector restoreDisks) {
		this.restoreDisks = restoreDisks;
	}
	/**
	 * Builds a new UUID from the stored halves on each call, unless toIPHostName is set.
	 */
	public UUID getAltHostID() {
		if(toIPHostName) {
			return null;
		}
		return new UUID(altHostIDMost, altHostIDLeast);
	}
	/**
	 * A null id leaves the previously stored halves in place and only sets toIPHostName.
	 */
	public void setAltHostID(UUID id) {
		if(id != null) {
			this.altHostIDMost = id.getMostSignificantBits();
			this.altHostIDLeast = id.getLeastSignificantBits();
			toIPHostName = false;
		} else {
			toIPHostName = true;
		}
	}
	public String getAltHostName() {
		return altHostName;
	}
	public void setAltHostName(String altHostName) {
		this.altHostName = altHostName;
	}
	public boolean isToSameHost() {
		return toSameHost;
	}
	public void setToSameHost(boolean toSameHost) {
		this.toSameHost = toSameHost;
	}
	/**
	 * Applies the three target settings in order; a null UUID makes getAltHostID return null
	 * afterwards.
	 */
	public void setToSameHost(boolean toSameHost, UUID altHostIDMost, String altHostName) {
		setToSameHost(toSameHost);
		setAltHostID(altHostIDMost);
		setAltHostName(altHostName);
	}
	public boolean isCheckFS() {
		return checkFS;
	}
	public void setCheckFS(boolean checkFS) {
		this.checkFS = checkFS;
	}
	public boolean isResizeFS() {
		return resizeFS;
	}
	public void setResizeFS(boolean resizeFS) {
		this.resizeFS = resizeFS;
	}
	public String getPassphrase() {
		return passphrase;
	}
	public boolean isMakeSwaps() {
		return makeSwaps;
	}
	public void setMakeSwaps(boolean makeSwaps) {
		this.makeSwaps = makeSwaps;
	}
	public boolean isRebootHost() {
		return rebootHost;
	}
	public void setRebootHost(boolean rebootHost) {
		this.rebootHost = rebootHost;
	}

	// XOR-decodes an obfuscated string constant
	private static String decode(String s) {
		// Each character is XORed with a key chosen by its position, and the result replaces the
		// character in the copied array.
		char[] t_char = s.toCharArray();
		for (int qn = 0; qn < t_char.length; qn++) {
			int i;
			// The key cycles every five characters. For example, index 7 gives 7 % 5 = 2, so case
			// 2 applies.
			switch (qn % 5) {
			case 0: i = 55; break;
			case 1: i = 46; break;
			case 2: i = 51; break;
			case 3: i = 123; break;
			default: i = 52;
			}
			t_char[qn] = (char) (t_char[qn] ^ i);
		}
		// intern returns the canonical pooled instance of the resulting string.
		return new String(t_char).intern();
	}
	
	/**
	 * Indexed 0 to 16 by the methods above, and filled once in the static initializer below.
	 */
	private static final String[]restoreMessages;

	static {
		// NAME and DESCRIPTION are final and receive their only assignment here. Each array entry
		// is replaced by its decoded value before the array is published to restoreMessages.
		DESCRIPTION = decode("");
		NAME = decode("");
		String [] tmp = new String[17];
		tmp[0] = "";tmp[1] = "";tmp[2] = "";tmp[3] = "";tmp[4] = "";
		tmp[5] = "";tmp[6] = "";tmp[7] = "";tmp[8] = "";
		tmp[9] = "";tmp[10] = "";tmp[11] = "";tmp[12] = "";
		tmp[13] = "";tmp[14] = "";tmp[15] = "";tmp[16] = "";
		for (int wi = 0; wi < tmp.length; wi++) {
			tmp[wi] = decode(tmp[wi]);
		}
		restoreMessages = tmp;
		}

	static { REQUIRED_PERMISSIONS = new int[]{4, 2};
	}
}

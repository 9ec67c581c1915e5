/*
 * Runs a task that writes files from one host's recovery point into an archive, which is streamed
 * to a configurable destination. executeTask takes the host from the run and, when the latest
 * recovery point is wanted, that host's active set. It then configures a PartitionArchiveWorker
 * and picks the date used for naming. Next it opens the destination stream, then the archive
 * stream on top of it, runs the worker, and closes both streams in a finally block. Both stream
 * wrappers are built by reflection from their type's class, and their fields are filled from
 * option maps keyed by field name. The transient fields hold per-run state that is not serialized.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.archive.DestinationOutputStreamWrapper;
import com.dalralin.backup.server.archive.DestinationType;
import com.dalralin.backup.server.archive.FileArchiveOutputStreamWrapper;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.PartitionArchiveWorker;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ArchiveFilesTask extends Task implements Serializable, TaskForSet {
	public static final int[] REQUIRED_PERMISSIONS = new int[] { 4, 2 };
	private static final long serialVersionUID = 1L;
	private static Logger logger;
	public static final String NAME;
	public static final String DESCRIPTION;
	/**
	 * Equals the literal returned by getTaskType; the two must stay in step.
	 */
	public static final int TYPE = 5;
	protected Host host = null;
	protected Set diskSafe = null;
	protected Incremental incremental = null;
	/**
	 * These Boolean fields start as null. executeTask unboxes useRecoveryPointDate and setDiskSafe
	 * unboxes useLatestRecoveryPoint, so both must be set before a run, or a NullPointerException
	 * follows.
	 */
	protected Boolean useLatestRecoveryPoint = null;
	protected Boolean useRecoveryPointDate = null;
	protected FileArchiveType archiveType = null;
	protected DestinationType destinationType = null;
	protected Boolean encrypted = Boolean.valueOf(false);
	protected String passphrase = null;
	protected List archiveFullDirs = null;
	protected List archiveSomeDirs = null;
	protected List archiveFiles = null;
	protected Map archiveOptions = null;
	protected Map destinationOptions = null;

	protected transient FileArchiveOutputStreamWrapper archOS = null;
	protected transient OutputStream destOS = null;
	protected transient String fullFilePath = null;
	protected transient List archiveFullCleanedPaths = new ArrayList();

	/**
	 * Set in executeTask before openDestinationOutputStream, which passes it to the destination
	 * wrapper through setSourceDate.
	 */
	protected transient Date filenameDate = null;
	protected transient String realPassphrase = null;
	private static final String[] messages;

	@Override
	public String getClassName() {
		return ArchiveFilesTask.class.getName();
	}

	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}

	@Override
	public String getTaskName() {
		return NAME;
	}

	@Override
	public int getTaskType() {
		return 5;
	}

	@Override
	public boolean needsTaskLock() {
		return true;
	}

	@Override
	public String toString() {
		return NAME;
	}

	public FileArchiveType getArchiveType() {
		return this.archiveType;
	}

	public void setArchiveType(FileArchiveType archiveType) {
		this.archiveType = archiveType;
	}

	public DestinationType getDestinationType() {
		return this.destinationType;
	}

	public void setDestinationType(DestinationType destinationType) {
		this.destinationType = destinationType;
	}

	public Boolean getEncrypted() {
		return this.encrypted;
	}

	public void setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
	}

	@Override
	public String getPassphrase() {
		// Reads the transient realPassphrase, so after deserialization this returns null until
		// setPassphrase is called again.
		return this.realPassphrase;
	}

	@Override
	public void setPassphrase(String realPassphrase) {
		this.realPassphrase = realPassphrase;
	}

	public List getArchiveFullDirs() {
		return this.archiveFullDirs;
	}

	public void setArchiveFullDirs(List archiveFullDirs) {
		this.archiveFullDirs = archiveFullDirs;
	}

	public List getArchiveSomeDirs() {
		return this.archiveSomeDirs;
	}

	public void setArchiveSomeDirs(List archiveSomeDirs) {
		this.archiveSomeDirs = archiveSomeDirs;
	}

	public List getArchiveFiles() {
		return this.archiveFiles;
	}

	public void setArchiveFiles(List archiveFiles) {
		this.archiveFiles = archiveFiles;
	}

	public Map getArchiveOptions() {
		return this.archiveOptions;
	}

	public void setArchiveOptions(Map archiveOptions) {
		this.archiveOptions = archiveOptions;
	}

	public Map getDestinationOptions() {
		return this.destinationOptions;
	}

	public void setDestinationOptions(Map destinationOptions) {
		this.destinationOptions = destinationOptions;
	}

	public Boolean getUseLatestRecoveryPoint() {
		return this.useLatestRecoveryPoint;
	}

	public void setUseLatestRecoveryPoint(Boolean useLatestRecoveryPoint) {
		this.useLatestRecoveryPoint = useLatestRecoveryPoint;
	}

	public Incremental getRecoveryPoint() {
		return this.incremental;
	}

	public void setRecoveryPoint(Incremental incremental) {
		this.incremental = incremental;
	}

	public Set getDiskSafe() {
		return this.diskSafe;
	}

	public void setDiskSafe(Set diskSafe) {
		this.diskSafe = diskSafe;
	}

	public Boolean getUseRecoveryPointDate() {
		return this.useRecoveryPointDate;
	}

	public void setUseRecoveryPointDate(Boolean useRecoveryPointDate) {
		this.useRecoveryPointDate = useRecoveryPointDate;
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException,
			InterruptedException {
		return null;
	}

	@Override
	protected TaskRun executeTask() throws ServerException,
			InterruptedException {
		// setHost must come first, because setDiskSafe reads this.host.
		setHost();
		setDiskSafe();
		// When useLatestRecoveryPoint is false, diskSafe must already hold a set from
		// setDiskSafe(Set), because debug logging calls getSetID on it.
		if (logger.isDebugEnabled()) {
			logger.debug(messages[2]
					+ this.host.getHostID());
			logger.debug(messages[0] + this.diskSafe.getSetID());
			logger.debug(messages[4]
					+ this.archiveType);
			logger.debug(messages[3]
					+ this.destinationType);
			logger.debug(messages[1]
					+ this.encrypted);
		}

		try {
			PartitionArchiveWorker worker = new PartitionArchiveWorker(this.signal, this.run, this.host,
					this.diskSafe, this.incremental);
			worker.setRestorePath(this.realPassphrase);
			worker.setLastFinishedOnly(this.useLatestRecoveryPoint);
			worker.setPaths(this.archiveFullDirs, this.archiveSomeDirs,
					this.archiveFiles);

			// With useRecoveryPointDate true, the name date is the worker's latest incremental
			// time; otherwise it is the current time.
			if (this.useRecoveryPointDate.booleanValue())
				this.filenameDate = worker.getLatestIncrementalTime();
			else {
				this.filenameDate = Calendar.getInstance().getTime();
			}

			// The destination must open first, because openArchiveOutputStream hands destOS to
			// archOS.open.
			openDestinationOutputStream();
			openArchiveOutputStream();

			worker.setArchiveStream(this.archOS);

			worker.doWork();
		} catch (ServerException e) {
			// The original exception is not attached as a cause; only its localized message
			// follows the prefix. InterruptedException and runtime exceptions pass through
			// unchanged.
			throw new ServerException(messages[6]
					+ e.getLocalizedMessage());
		} finally {
			// The archive closes before the destination, so trailing archive data can still be
			// written into the open destination. If either close throws, the new ServerException
			// replaces any exception from the try block. A failure here also skips closing destOS.
			if (this.archOS != null) {
				try {
					this.archOS.close();
				} catch (IOException e) {
					throw new ServerException(messages[7], e);
				}
			}
			if (this.destOS != null) {
				try {
					this.destOS.close();
				} catch (IOException e) {
					throw new ServerException(messages[7], e);
				}
			}
		}

		// Reached only when the worker and both closes succeed.
		setStateFinishedOK();
		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), 
				messages[5]));

		return this.run;
	}

	protected void openDestinationOutputStream() throws ServerException {
		// getConstructor with no parameter types requires the wrapper class to have a public
		// no-argument constructor.
		Class outClass = this.destinationType.getOutputStreamClass();

		DestinationOutputStreamWrapper wrapper = null;
		try {
			wrapper = (DestinationOutputStreamWrapper) outClass
					.getConstructor(new Class[0]).newInstance(new Object[0]);
			// Each key must name a field declared on outClass itself, since getDeclaredField does
			// not search superclasses. setAccessible lets private fields be set. A value of the
			// wrong type raises IllegalArgumentException, and a null map raises
			// NullPointerException.
			for (String optionName : (java.util.Set<String>) this.destinationOptions.keySet()) {
				Field field = outClass.getDeclaredField(optionName);
				field.setAccessible(true);
				field.set(wrapper, this.destinationOptions.get(optionName));
			}
			wrapper.setSourceDate(this.filenameDate);
			this.destOS = wrapper.open();
		} catch (SecurityException e) {
			// Reflective failures become unchecked exceptions, so they bypass the ServerException
			// handler in executeTask; its finally block still closes whatever is open.
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	protected void openArchiveOutputStream() throws ServerException {
		Class outClass = this.archiveType.getOutputStreamClass();
		try {
			// If the class does not implement FileArchiveOutputStreamWrapper, this line fails with
			// ClassCastException.
			this.archOS = ((FileArchiveOutputStreamWrapper) outClass.cast(outClass
					.getConstructor(new Class[0]).newInstance(new Object[0])));
			for (String optionName : (java.util.Set<String>) this.archiveOptions.keySet()) {
				Field field = outClass.getDeclaredField(optionName);
				field.setAccessible(true);
				field.set(this.archOS, this.archiveOptions.get(optionName));
			}
			this.archOS.open(this.destOS);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * executeTask overwrites the value set here with the run's host through setHost().
	 */
	public void setHost(Host host) {
		this.host = host;
	}

	protected void setHost() throws ServerException {
		this.host = this.run.getHost();
		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), 
				messages[10] + this.host.getHostName() + messages[9]));
	}

	protected void setDiskSafe() throws ServerException {
		// The else binds to the inner if. Only when useLatestRecoveryPoint is true is diskSafe
		// replaced by the host's active set, and that fails if none is active. Otherwise diskSafe
		// keeps the value given to setDiskSafe(Set).
		if (this.useLatestRecoveryPoint.booleanValue())
			if (!(this.host.hasActiveSet())) {
				throw new ServerException(messages[8]);
			} else
				this.diskSafe = this.host.getActiveSet();
	}

	@Override
	public long getSetID() {
		// Returns -1 whatever diskSafe holds.
		return -1L;
	}

	@Override
	public boolean supportsRecurrenceWhenEncrypted() {
		return false;
	}

	// undoes the repeating five-value XOR mask
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Index 8 gives 8 % 5 = 3, so it uses key 91.
			switch (i % 5) {
				case 0:
					key = 126;
					break;
				case 1:
					key = 79;
					break;
				case 2:
					key = 3;
					break;
				case 3:
					key = 91;
					break;
				default:
					key = 119;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		// The static finals are assigned here, after decode is declared.
		DESCRIPTION = decode("");
		NAME = decode("");
		// Eleven entries; executeTask and setHost index them from 0 to 10.
		String[] logMessages = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
		messages = logMessages;
		// The logger takes RestoreFilesTask's class name, so this task's output goes to that
		// logger category.
		logger = Logger.getLogger(RestoreFilesTask.class.getName());
	}

}

/*
 * Runs one server job per thread and records its progress in an attached TaskRun. A caller
 * attaches the TaskRun with setTaskRun before starting the thread. run() then calls either the
 * subclass's executeTask or, when the cleanup flag is set, only cleanupTask. Thrown errors and
 * signals set on the TaskSignal mark the run as errored and lead to cleanup, and a dirty partition
 * submits a RepairDiskSafeTask and retries once. Unless killed, the run ends marked finished, and
 * the scheduler always releases the run ID.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.ExceptionTraceFlags;
import com.dalralin.backup.server.cron.TaskScheduler;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer.PartitionLayerKey;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ErrorFormatter;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class Task extends Thread implements Serializable, Cloneable {

	private static Logger logger = Logger.getLogger(Task.class.getName());

	private static final long serialVersionUID=1L;

	public static final int TYPE_INVALID=-1;

	public static final int TYPE_FAST_TASK=0;

	public static final int TYPE_BACKUP_TASK=1;

	public static final int TYPE_RESTORE_TASK=2;

	public static final int TYPE_MAKE_FILE_LIST_TASK=3;

	public static final int TYPE_SEED_BACKUP_TASK=4;

	public static final int TYPE_RESTORE_FILES_TASK=5;

	public static final String NAME=decode("");

	public static final String DESCRIPTION=decode("");

	/**
	 * getTaskType is abstract, so an instance reports its type through that method, not through
	 * this static default.
	 */
	public static final int TYPE=TYPE_FAST_TASK;

	/**
	 * After the serialization round trip in clone, these transient fields hold Java defaults
	 * (null, 0, false). Task is Serializable but Thread is not, so only Thread's no-arg
	 * constructor runs and init does not.
	 */
	protected transient TaskRun run;

	protected transient long taskRunID;

	protected transient TaskSignal signal;

	protected transient boolean runCleanup;

	/**
	 * This is the only field of Task that is not transient, so it is the only Task state that a
	 * clone carries over.
	 */
	private boolean isSeconaryTask;

	// Encoded message texts, decoded once at class load
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * Each character is XORed with one of five keys picked by its index modulo 5; index 7, for
	 * example, takes the key of case 2. XOR undoes itself, so the same routine also encodes, and
	 * interning makes equal texts share one instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 41;
					break;
				case 1:
					key = 73;
					break;
				case 2:
					key = 123;
					break;
				case 3:
					key = 93;
					break;
				default:
					key = 13;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * The table has 28 entries, so indices 0 to 27 are valid and any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String s(int index) {
		return STRINGS[index];
	}

	public Task() {
		init();
	}

	/**
	 * A taskRunID of -1 marks "no run attached", which run() checks before doing any work.
	 */
	public void init() {
		run = null;
		taskRunID=-1;
		runCleanup=false;
	}

	/**
	 * Should update the progress of this task
	 * @param newProgress The progress position to update to
	 */
	protected void updateProgress(int newProgress) {
		try {
			// Needs an attached run. OM failures are only logged, so a failed progress write does
			// not stop the task.
			run.updateProgress(newProgress);
		} catch(OMException e) {
			logger.error(s(18),e);
		} catch(OMNotFoundException e) {
			logger.error(s(18), e );
		}
	}

	/**
	 * Attempts to save this task run
	 */
	protected void saveTaskRun() {
		try {
			// Only OMException is caught and logged, and every state setter below saves through
			// here, so a failed save leaves the in-memory state changed while the stored one is
			// not.
			run.save();
		} catch(OMException e) {
			logger.error(s(22), e );
		}
	}

	/**
	 * Set's the run state to queued and saves to db
	 */
	protected void setStateQueued() {
		// Queued and started both clear the end time, so an end time left by an earlier run is not
		// kept.
		run.setRunState( 2 );
		run.setStatusMessage( s(3) );
		run.setTimeEnded( null );
		saveTaskRun();
	}

	/**
	 * Set's the run state to error and saves it to db
	 */
	protected void setStateError() {
		run.setRunState( -1 );
		run.setStatusMessage( s(20) );
		saveTaskRun();
	}

	/**
	 * Set's this task's state to started
	 */
	protected void setStateStarted() {
		run.setRunState( 0 );
		run.setStatusMessage( s(24) );
		run.setTimeEnded( null );
		saveTaskRun();
	}

	protected void setStateFinishedOK() {
		run.setRunState( 1 );
		run.setStatusMessage( s(19) );
		saveTaskRun();
	}

	/**
	 * Set's the progress to 100% and updates time ended
	 */
	protected void setProgressFinished() {
		// run() calls this for every run that was not killed, so an errored run also ends at
		// progress 100.
		run.setTimeEnded();
		run.setProgress(100);
		saveTaskRun();
	}

	/**
	 * Sets the run associated with this task
	 */
	public void setTaskRun( TaskRun run ) {
		// Replacing the run is allowed only if none is set, the current one has ID -1, or both IDs
		// match. This is checked only when assertions are enabled.
		assert this.run==null || this.run.getTaskRunID()==-1 || this.run.getTaskRunID()==run.getTaskRunID() :
			this.run.getTaskRunID()+s(23)+run.getTaskRunID();
		this.run = run;
		this.taskRunID = this.run.getTaskRunID();
	}

	public void setRunCleanup(boolean runCleanup) {
		this.runCleanup = runCleanup;
	}

	public boolean isRunCleanup() {
		return runCleanup;
	}

	@Override
	public void run() {
		// The thread name is the task name followed by the run ID; a name "Backup" with ID 42
		// gives "Backup42".
		this.setName(getTaskName()+""+taskRunID);
		if(logger.isDebugEnabled()) {
			logger.debug(s(2) + taskRunID+s(11));
		}
		// This replaces any signal that getSignal created earlier, so flags set on it before the
		// thread started are lost.
		signal = new TaskSignal();
		try {
			// With no attached run nothing executes, but the outer finally still asks the
			// scheduler to release ID -1.
			if(run==null || taskRunID==-1) {
				logger.fatal(s(2) + taskRunID+s(8));
				return;
			}
			// The host is fetched only to log it, yet an OMException here is treated as fatal and
			// ends the run before any work.
			if(run.getHostID()!=null) {
				try {
					Host host=run.getHost();
					logger.info(new TaskLog4JMsg(run.getTaskRunID(),s(4) + run.getTaskName()+s(12)+host.getHostName()+s(5)+host.getHostID()+""));
				} catch(OMException e) {
					fatalError(e);
					return;
				}
			}
			if(runCleanup) {
				// Run the cleanup
				if(!signal.isSignalSet() || signal.isQuotaExceeded()) {
					setStateError();
				}
				tryDoRunCleanup();
			} else {
				// Run the task feature and then the cleanup on failure/interrupt
				try {
					if(logger.isDebugEnabled()) {
						logger.debug(s(2) + taskRunID+s(7));
					}
					setStateStarted();
					if(logger.isDebugEnabled()) {
						logger.debug(s(2) + taskRunID+s(10));
					}
					tryExecuteTask();
				} catch(GlobalTaskSignalInterruptedException e) {
					// The global signal is copied into this task's signal, so the finally block
					// below sees a signal and runs cleanup.
					logger.error(new TaskLog4JMsg(run.getTaskRunID(), TaskSignal.getGlobalTaskSignal().getMessage()));
					TaskSignal.getGlobalTaskSignal().copyTo(signal);
				} catch(UncheckedInterruptedException e) {
					logger.error(new TaskLog4JMsg(run.getTaskRunID(),signal.getMessage()));
				} catch(InterruptedException e) {
					logger.error(new TaskLog4JMsg(run.getTaskRunID(),signal.getMessage()));
				} catch(OutOfMemoryError e) {
					// The stack trace is logged only when the trace flag is on; either way the run
					// is marked as errored.
					if(ExceptionTraceFlags.isTraceEnabled())
						logger.fatal(new TaskLog4JMsg(run.getTaskRunID(),s(6)),e);
					else
						logger.fatal(new TaskLog4JMsg(run.getTaskRunID(),s(6)));
					setStateError();
				} catch(Throwable e) {
					fatalError(e);
				} finally {
					if(logger.isDebugEnabled()) {
						logger.debug(s(2) + taskRunID+s(9)+run.isError());
					}
					// Cleanup runs after an error or any signal, except a kill. A quota signal
					// also marks an error, and the signal is cleared before cleanup starts.
					if(run.isError() || signal.isSignalSet()) {
						if(!signal.isKill()) {
							if(signal.isQuotaExceeded()) {
								setStateError();
							}
							signal.reset();
							tryDoRunCleanup();
						}
					}
				}
			}
		} finally {
			// Progress is finished only when the task was not killed and a run is attached, but
			// the run ID is released from the scheduler in every case.
			if(!signal.isKill() && run!=null && taskRunID!=-1) {
				// Only update the progress if the task was not killed
				setProgressFinished();
			}
			deleteFromRunQueue(taskRunID);
		}
	}

	/**
	 * On a DirtyException that carries a partition key, a repair task is submitted with this run's
	 * host, scheduled task and runner, and executeTask runs once more. A second DirtyException
	 * reaches run() and ends up in its Throwable handler as a fatal error.
	 */
	private void tryExecuteTask() throws ServerException, InterruptedException {
		try {
			executeTask();
		} catch(DirtyException e) {
			PartitionLayerKey key=e.getDiskSafeID();
			if(key!=null) {
				TaskScheduler.getInstance().submit(run.getHost(), new RepairDiskSafeTask(key.getLocation(), key.getId()), run.getScheduledTask(), true, run.getRunBy() );
				executeTask();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Uses the same repair-and-retry as tryExecuteTask, but any failure of the retry is logged as
	 * fatal and swallowed. A DirtyException without a key ends cleanup with no log entry.
	 */
	private void tryDoRunCleanup() {
		try {
			doRunCleanup();
		} catch(DirtyException e) {
			try {
				PartitionLayerKey key=e.getDiskSafeID();
				if(key!=null) {
					TaskScheduler.getInstance().submit(run.getHost(), new RepairDiskSafeTask(key.getLocation(), key.getId()), run.getScheduledTask(), true, run.getRunBy() );
					doRunCleanup();
				}
			} catch(Exception e1) {
				logger.fatal(new TaskLog4JMsg(run.getTaskRunID(),e1.getMessage()));
			}
		}
	}
	
	/**
	 * DirtyException is passed up for the retry above. An interrupt is only debug-logged and
	 * leaves the run state alone, and anything else marks the run as errored through fatalError.
	 */
	private void doRunCleanup() throws DirtyException {
		try {
			cleanupTask();
		} catch(DirtyException e) {
			throw e;
		} catch(InterruptedException e) {
			if(logger.isDebugEnabled()) {
				logger.debug(s(2) + taskRunID + s(26) + taskRunID + s(27) + signal+"",e);
			}
		} catch(Throwable e) {
			fatalError(e);
		}					
	}

	/**
	 * Deletes the task run from the run queue
	 * @param taskRunID the id of the task run to remove
	 */
	private void deleteFromRunQueue(long taskRunID) {
		if(logger.isDebugEnabled()) {
			logger.debug(s(2) + taskRunID+s(1));
		}
		// The two debug lines bracket the call that hands the run ID back to TaskScheduler.
		TaskScheduler.getInstance().releaseTask(taskRunID);
		if(logger.isDebugEnabled()) {
			logger.debug(s(2) + taskRunID+s(0));
		}
	}

	/**
	 * @return the task run or null
	 */
	public TaskRun getTaskRun() {
		return run;
	}

	/**
	 * @return the taskRunID
	 */
	public long getTaskRunID() {
		return taskRunID;
	}

	/**
	 * @return the task signal
	 */
	public synchronized TaskSignal getSignal() {
		// Synchronized lazy creation lets callers get a signal before the thread starts.
		if(signal==null)
			signal=new TaskSignal();
		return signal;
	}

	/**
	 *	Hook for tasks that need some critical clean-up; does nothing by default.
	 */
	public void doCriticalCleanup() {
		return;
	}

	// EXECUTE TASK
	protected abstract TaskRun executeTask() throws ServerException, InterruptedException;

	// CLEANUP TASK
	protected abstract TaskRun cleanupTask() throws ServerException, InterruptedException;

	// GET NAME
	public abstract String getTaskName();

	// GET DESCRIPTION
	public abstract String getTaskDescription();

	// GET TASK INSTANCE NAME
	public abstract String getClassName();

	// RETURNS THIS TASK'S TYPE
	public abstract int getTaskType();

	// TASK LOCK
	public abstract boolean needsTaskLock();

	protected TaskRun runSecondaryTask( Host basicHost, Task t ) throws OMException, InterruptedException {
		// The secondary task runs on this run's cluster node with the same scheduled task and
		// runner, so an attached run is required.
		TaskRun subTask = TaskScheduler.getInstance().runTaskOnClusterNode(basicHost, t, run.getScheduledTask(), run.getRunBy(), run.getClusterNodeID());
		if(logger.isDebugEnabled()) {
			logger.debug(s(2) + taskRunID+s(15)+getTaskName()+s(14)+t.getTaskName()+s(13)+subTask.getTaskRunID()+"");
		}
		return subTask;
	}

	protected void fatalError( Throwable ex ) {
		// Logs at fatal level with the exception attached and marks the run as errored. taskError
		// does the same at error level.
		logger.fatal(new TaskLog4JMsg(run.getTaskRunID(),s(21)+getUsefulMessage(ex)), ex);
		setStateError();
	}
	
	protected void taskError( ServerException ex ) {
		logger.error(new TaskLog4JMsg(run.getTaskRunID(), getUsefulMessage(ex)), ex);
		setStateError();
	}
	
	protected String getMessage( Throwable ex ) {
		return getMessage(ex, s(25));
	}

	protected String getMessage( Throwable ex, String prepend ) {
		return prepend + ErrorFormatter.getMessage(ex);
	}
	
	protected String getUsefulMessage( Throwable ex ) {
		return ErrorFormatter.getUsefulMessage(ex);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// a Thread can't be cloned: copy through a serialization round trip
		try {
			// Only serializable state is written and read back, which yields a new, unstarted
			// thread object. Stream failures are wrapped in CloneNotSupportedException with the
			// original as cause.
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			new java.io.ObjectOutputStream(bytes).writeObject(this);
			return new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (java.io.IOException | ClassNotFoundException e) {
			throw (CloneNotSupportedException) new CloneNotSupportedException(e.toString()).initCause(e);
		}
	}

	@Override
	public abstract String toString();

	public abstract int[] getRequiredPermissions();

	public final boolean isSeconaryTask() {
		return isSeconaryTask;
	}

	public final void setSeconaryTask(boolean isSeconaryTask) {
		this.isSeconaryTask = isSeconaryTask;
	}

	public boolean isSystemTask() {
		return false;
	}
	
	public boolean isDeletableTask() {
		return true;
	}
	
	public Map toMapForApi() {
		// Calling this on a task that does not override it throws, with the task name in the
		// message.
		throw new UnsupportedOperationException(s(17)+getTaskName()+s(16));
	}

	public boolean canRunForDisabledHost() {
		return false;
	}
}

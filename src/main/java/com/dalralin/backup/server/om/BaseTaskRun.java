/*
 * Represents one run of a backup task as a persistable record: its state, progress, status text,
 * start and end times, and links to a host, a scheduled task, a cluster node and the task itself.
 * Each link is kept both as a cached object and as an ID, and the setters keep the pair and its
 * has-flag in step. Getters load the object lazily through the PeerClientFactory peer clients when
 * only the ID is known. Most setters call setModified(true), and save() passes the object to the
 * peer client, copies back the assigned ID and clears the new and modified flags.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.Date;

import org.apache.log4j.Logger;

public class BaseTaskRun extends BaseObject
{
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(BaseTaskRun.class.getName());
	/**
	 * Progress sentinels; new runs built by the public constructor start at -1, the value of
	 * NO_PROGRESS_REPORTED.
	 */
	public static final int NO_PROGRESS_REPORTED = -1;
	public static final int PROGRESS_UNKNOWN = -99;
	public static final int PROGRESS_FINISHED = 100;
	/**
	 * Run states; CANCELLED, INTERRUPTED and WARN are 4, 8 and 16, while STARTED, FINISHED, QUEUED
	 * and ERROR are 0, 1, 2 and -1.
	 */
	public static final int STATE_STARTED = 0;
	public static final int STATE_FINISHED = 1;
	public static final int STATE_QUEUED = 2;
	public static final int STATE_ERROR = -1;
	public static final int STATE_CANCELLED = 1 << 2;
	public static final int STATE_INTERRUPTED = 1 << 3;
	public static final int STATE_WARN = 1 << 4;
	/**
	 * Created fresh by init() for every instance and returned by getPeer().
	 */
	public TaskRunPeer peer;
	protected long taskRunID;
	protected Host host;
	protected ScheduledTask scheduledTask;
	protected String taskName;
	protected String taskDescription;
	protected int runState;
	protected String statusMessage;
	protected int progress;
	protected Date timeStarted;
	protected Date timeEnded;
	protected Records logMsgs;
	protected UUID hostID;
	protected UUID scheduledTaskID;
	/**
	 * getScheduledTask only loads when this flag is set and the ID is non-null, so both must
	 * agree.
	 */
	protected boolean hasScheduledTask;
	protected boolean hasHost;
	protected UUID clusterNodeID;
	protected ClusterNode clusterNode;
	protected boolean hasClusterNode;
	protected Task task;
	protected String runBy;
	/**
	 * Exception texts used by the lazy getters and the save() assertion, filled once in the static
	 * block below.
	 */
	private static final String[] messages;
	
	static
	{
		// Index 0 is used by getTask, 1 by getHost, 2 by getClusterNode, 3 by save and 4 by
		// getScheduledTask.
		String strings[] = new String[5];
		for(int index = 0; index < strings.length; index++)
		{
			strings[index] = decode("");
		}
		messages = strings;
	}
	
	// Reverses the XOR masking applied to the stored message literals
	private static String decode(String encoded)
	{
		// The mask cycles by position modulo 5; for example, the character at position 7 uses 7 %
		// 5 = 2, so it is XORed with 60. Applying the same masks a second time returns the input,
		// because XOR is its own inverse.
		char ac[] = encoded.toCharArray();
		for(int pos = 0; pos < ac.length; pos++)
		{
			int mask;
			switch(pos % 5)
			{
			case 0:
				mask = 93;
				break;
			
			case 1:
				mask = 121;
				break;
			
			case 2:
				mask = 60;
				break;
			
			case 3:
				mask = 32;
				break;
			
			default:
				mask = 3;
				break;
			}
			ac[pos] = (char) (ac[pos] ^ mask);
		}
		// Interning makes equal results share one String instance.
		return (new String(ac)).intern();
	}
	
	/**
	 * Sets only the ID, so the other fields keep Java defaults until filled in: runState 0
	 * (STATE_STARTED), progress 0, and null dates and links.
	 */
	protected BaseTaskRun(long taskRunID)
	{
		init();
		this.taskRunID = taskRunID;
	}
	
	/**
	 * task must be non-null because its name is read at once. taskRunID -1 marks an unsaved run
	 * until save() stores the assigned ID.
	 */
	public BaseTaskRun(Host host, Task task, String taskDescription, int runState, String message, ScheduledTask scheduledTask)
	{
		init();
		taskRunID = -1L;
		this.host = host;
		this.task = task;
		taskName = this.task.getTaskName();
		this.taskDescription = taskDescription;
		this.runState = runState;
		statusMessage = message;
		progress = -1;
		timeStarted = new Date();
		timeEnded = null;
		this.scheduledTask = scheduledTask;
		// scheduledTaskID needs no else branch because it is already null by default.
		if(this.host != null)
		{
			hostID = this.host.getHostID();
			hasHost = true;
		}
		else
		{
			hostID = null;
			hasHost = false;
		}
		if(this.scheduledTask != null)
		{
			hasScheduledTask = true;
			scheduledTaskID = this.scheduledTask.getScheduledTaskID();
		}
		else
		{
			hasScheduledTask = false;
		}
	}
	
	public BaseTaskRun(Host host, Task task, String taskDescription, int runState, String message)
	{
		this(host, task, taskDescription, runState, message, null);
	}
	
	public BaseTaskRun(Task task, String taskDescription, int runState, String msg)
	{
		this(null, task, taskDescription, runState, msg, null);
	}
	
	@Override
	protected Peer getPeer()
	{
		return peer;
	}
	
	private void init()
	{
		peer = new TaskRunPeer();
		logMsgs = null;
	}
	
	@Override
	public String toString()
	{
		// Appends the fields in a fixed order. timeStarted must be set, or the call to its
		// toString fails.
		StringBuffer buf = new StringBuffer(Long.toString(taskRunID));
		buf.append("");
		if(host != null)
		{
			buf.append(host.toString());
		}
		buf.append("");
		if(scheduledTask != null)
		{
			buf.append(scheduledTask.toString());
		}
		buf.append("");
		buf.append(taskName);
		buf.append("");
		buf.append(taskDescription);
		buf.append("");
		buf.append(Integer.toString(runState));
		buf.append("");
		buf.append(statusMessage);
		buf.append("");
		buf.append(Integer.toString(progress));
		buf.append("");
		buf.append(timeStarted.toString());
		if(timeEnded != null)
		{
			buf.append("");
			buf.append(timeEnded.toString());
		}
		return buf.toString();
	}
	
	public Host getHost()
		throws OMException
	{
		// Loads only when the object is missing but an ID is known. Storing the result through
		// setHost marks this run modified as a side effect of reading it.
		if(host == null && hostID != null)
		{
			try
			{
				setHost(PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPKIncludeDeleted(hostID));
			}
			catch(OMNotFoundException e)
			{
				// A missing host is wrapped in OMException, so callers handle one exception type.
				throw new OMException(messages[1], e);
			}
		}
		return host;
	}
	
	public void setHost(Host host)
	{
		this.host = host;
		if(host != null)
		{
			hostID = host.getHostID();
			hasHost = true;
		}
		else
		{
			hostID = null;
			hasHost = false;
		}
		setModified(true);
	}
	
	/**
	 * Clears the cached host so that the next getHost call reloads it. Unlike setHost, it does not
	 * mark the run modified.
	 */
	public void setHostID(UUID uuid)
	{
		if(uuid != null)
		{
			hostID = uuid;
			hasHost = true;
		}
		else
		{
			hasHost = false;
		}
		host = null;
	}
	
	public int getProgress()
	{
		return progress;
	}
	
	public void setProgress(int prgs)
	{
		progress = prgs;
		setModified(true);
	}
	
	public int getRunState()
	{
		return runState;
	}
	
	public void setRunState(int state)
	{
		runState = state;
		setModified(true);
	}
	
	public ScheduledTask getScheduledTask()
		throws OMException
	{
		// Requires the flag, the ID and an empty cache before querying the scheduled-task peer
		// client.
		if(scheduledTask == null && hasScheduledTask && scheduledTaskID != null)
		{
			try
			{
				setScheduledTask(PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetByPK(scheduledTaskID));
			}
			catch(OMNotFoundException e)
			{
				throw new OMException(messages[4], e);
			}
		}
		return scheduledTask;
	}
	
	public void setScheduledTask(ScheduledTask task)
	{
		scheduledTask = task;
		if(scheduledTask != null)
		{
			scheduledTaskID = task.getScheduledTaskID();
			hasScheduledTask = true;
		}
		else
		{
			scheduledTaskID = null;
			hasScheduledTask = false;
		}
		setModified(true);
	}
	
	protected void setTask(Task task)
	{
		this.task = task;
	}
	
	public Task getTask()
		throws OMException
	{
		// Asks the task-run peer client for the task belonging to this run. The result is cached
		// directly, without a setter.
		if(task == null)
			try
			{
				task = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetTaskForTaskRun(this);
			}
			catch(OMNotFoundException e)
			{
				throw new OMException(messages[0], e);
			}
		return task;
	}
	
	public String getStatusMessage()
	{
		return statusMessage;
	}
	
	public void setStatusMessage(String msg)
	{
		statusMessage = msg;
		setModified(true);
	}
	
	public String getTaskDescription()
	{
		return taskDescription;
	}
	
	protected void setTaskDescription(String descr)
	{
		taskDescription = descr;
	}
	
	public String getTaskName()
	{
		return taskName;
	}
	
	protected void setTaskName(String tn)
	{
		taskName = tn;
	}
	
	public long getTaskRunID()
	{
		return taskRunID;
	}
	
	protected void setTaskRunID(long id)
	{
		taskRunID = id;
	}
	
	public Date getTimeEnded()
	{
		return timeEnded;
	}
	
	public void setTimeEnded(Date ended)
	{
		timeEnded = ended;
		setModified(true);
	}
	
	public Date getTimeStarted()
	{
		return timeStarted;
	}
	
	protected void setTimeStarted(Date started)
	{
		timeStarted = started;
		setModified(true);
	}
	
	public Records getLogMsgs()
		throws OMException
	{
		// Fetched by taskRunID on first use and then cached. init() leaves it null so that the
		// first call queries.
		if(logMsgs == null)
		{
			logMsgs = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetTaskLogMsgs(taskRunID);
		}
		return logMsgs;
	}
	
	public UUID getHostID()
	{
		return hostID;
	}
	
	public String getRunBy()
	{
		return runBy;
	}
	
	public void setRunBy(String runBy)
	{
		this.runBy = runBy;
		setModified(true);
	}
	
	@Override
	public synchronized void save()
		throws OMException
	{
		// Synchronized so that concurrent saves of the same object cannot interleave the ID copy
		// and the flag resets.
		BaseTaskRun saved = (BaseTaskRun) PeerClientFactory.getPeerClientFactory().getPeerClient().doSave(this);
		// An already saved run must keep its ID. This is checked only when assertions are enabled.
		assert isNew() || taskRunID == saved.getTaskRunID() : taskRunID + messages[3] + saved.getTaskRunID();
		// The ID is copied before the flags are cleared, so a new run gets the store-assigned ID
		// in place of -1.
		setTaskRunID(saved.getTaskRunID());
		setNew(false);
		setModified(false);
	}
	
	public UUID getScheduledTaskID()
	{
		return scheduledTaskID;
	}
	
	/**
	 * Clears the cached object, and the flag follows whether the ID is null.
	 */
	public void setScheduledTaskID(UUID uuid)
	{
		scheduledTaskID = uuid;
		hasScheduledTask = scheduledTaskID != null;
		scheduledTask = null;
		setModified(true);
	}
	
	public ClusterNode getClusterNode()
		throws OMException
	{
		// Unlike getScheduledTask, this checks only the ID and not hasClusterNode.
		if(clusterNode == null && clusterNodeID != null)
		{
			try
			{
				setClusterNode(PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetByPK(clusterNodeID));
			}
			catch(OMNotFoundException e)
			{
				// The message is prefixed with the string form of ServerType.WORKER_SERVER.
				throw new OMException((new StringBuilder()).append(ServerType.WORKER_SERVER).append(messages[2]).toString(), e);
			}
		}
		return clusterNode;
	}
	
	public void setClusterNode(ClusterNode node)
	{
		if(node != null)
		{
			// The node's getServerID() value serves as the link ID.
			clusterNodeID = node.getServerID();
			hasClusterNode = true;
		}
		else
		{
			clusterNodeID = null;
			hasClusterNode = false;
		}
		clusterNode = node;
		setModified(true);
	}
	
	public void setClusterNodeID(UUID uuid)
	{
		clusterNodeID = uuid;
		hasClusterNode = uuid != null;
		clusterNode = null;
		setModified(true);
	}
	
	public UUID getClusterNodeID()
	{
		return clusterNodeID;
	}

}

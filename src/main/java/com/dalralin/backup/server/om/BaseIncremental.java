/*
 * Records one incremental backup of a device within a set: its creation time, dirty byte count, a
 * flag word and an optional scheduled task. The task is kept two ways: as a persisted ID with
 * hasScheduledTask, and as a transient cached object. The setters keep the two consistent so
 * getScheduledTask can load the object on demand.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.uuid.UUID;
import java.util.Date;

public class BaseIncremental extends BaseObject {
	private static final long serialVersionUID = 1L;
	public IncrementalPeer peer;
	protected long incrementalID;
	protected Set set;
	protected BaseDevice device;
	protected Date timeIncrementalCreated;
	protected int flags;
	protected long dirtyBytes;
	protected UUID scheduledTaskID;

	/**
	 * These are distinct bits, so FINISHED plus FILE_LIST_CREATED gives flags 5.
	 */
	public static final int FINISHED = 1;
	public static final int LOCKED = 2;
	public static final int FILE_LIST_CREATED = 4;
	public static final int DELETED = 8;

	protected long incrementalCount;
	protected boolean hasScheduledTask;
	protected transient ScheduledTask scheduledTask;

	protected BaseIncremental(long incrementalID) {
		peer = new IncrementalPeer();
		this.incrementalID = incrementalID;
	}

	/** The incremental takes the ID of its group. */
	public BaseIncremental(Set set, BaseDevice device, long groupID) {
		this(groupID);
		this.set = set;
		this.device = device;
		timeIncrementalCreated = new Date();
		// Dirty bytes start at -1 and flags at 0, so a new incremental reads as unfinished,
		// unlocked and without a file list.
		dirtyBytes = -1;
	}

	public ScheduledTask getScheduledTask() throws OMException {
		// The cached task is transient, so after deserialization it is null and is loaded again
		// from scheduledTaskID. When no task is assigned, this returns null.
		if (scheduledTask == null && hasScheduledTask) {
			try {
				scheduledTask = PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetByPK(scheduledTaskID);
			} catch (OMNotFoundException e) {
				// A missing task is rethrown as an OMException that names the ID, so callers
				// handle only one exception type.
				throw new OMException("No scheduled task " + scheduledTaskID, e);
			}
		}
		return scheduledTask;
	}

	public void setScheduledTaskID(UUID scheduledTaskID) {
		this.scheduledTaskID = scheduledTaskID;
		hasScheduledTask = scheduledTaskID != null;
		// Drops the cached object so the next getScheduledTask loads the task for the new ID. A
		// null ID clears the task link.
		scheduledTask = null;
		setModified(true);
	}

	public void setScheduledTask(ScheduledTask task) {
		scheduledTask = task;
		hasScheduledTask = task != null;
		// The ID is taken from the task, so the link survives even though the task object itself
		// is transient.
		scheduledTaskID = hasScheduledTask ? task.getScheduledTaskID() : null;
		setModified(true);
	}

	public boolean isIncrementalFinished() {
		return Util.getBits(flags, FINISHED);
	}

	public void setIncrementalFinished(boolean on) {
		flags = Util.setBits(flags, on, FINISHED);
		setModified(true);
	}

	public boolean isLocked() {
		return Util.getBits(flags, LOCKED);
	}

	public boolean isFileListCreated() {
		return Util.getBits(flags, FILE_LIST_CREATED);
	}

	public void setFileListCreated(boolean on) {
		flags = Util.setBits(flags, on, FILE_LIST_CREATED);
		setModified(true);
	}

	public boolean isPartiallyDeleted() {
		return Util.getBits(flags, DELETED);
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	public long getIncrementalID() {
		return incrementalID;
	}

	public Set getSet() {
		return set;
	}

	public BaseDevice getDevice() {
		return device;
	}

	public Date getTimeIncrementalCreated() {
		return timeIncrementalCreated;
	}

	public void setTimeIncrementalCreated(Date timeIncrementalCreated) {
		this.timeIncrementalCreated = timeIncrementalCreated;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}

	public long getDirtyBytes() {
		return dirtyBytes;
	}

	public void setDirtyBytes(long dirtyBytes) {
		this.dirtyBytes = dirtyBytes;
		setModified(true);
	}

	public UUID getScheduledTaskID() {
		return scheduledTaskID;
	}
}

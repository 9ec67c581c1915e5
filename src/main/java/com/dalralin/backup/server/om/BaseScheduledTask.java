/*
 * Holds a named recurring task for a host: its recurrence and numeric recurrence type, the task's
 * type name, an enable bit, and who created and last edited it. The Task object is transient and
 * is loaded on demand through the scheduled task peer client. taskType and recurrenceType are
 * derived copies that setTask and setRecurrence keep in step.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDGenerator;
import edu.columbia.cpl.Recurrence;

public class BaseScheduledTask extends BaseObject {
	private static final long serialVersionUID = 1L;
	public ScheduledTaskPeer peer;
	protected UUID scheduledTaskID;
	protected String scheduledTaskName;
	protected Host host;
	protected Recurrence recurrence;
	protected int recurrenceType;
	protected String taskType;
	protected int flags;
	protected String createdBy;
	protected String lastEditedBy;

	public static final int ENABLED = 1;

	protected transient Task task;

	protected BaseScheduledTask(UUID scheduledTaskID) {
		peer = new ScheduledTaskPeer();
		this.scheduledTaskID = scheduledTaskID;
		// -1 stands for no recurrence, which matches what setRecurrence stores for null.
		recurrenceType = -1;
	}

	/** flags is the task's initial flag word. */
	public BaseScheduledTask(String scheduledTaskName, Host host, Task task, Recurrence recurrence, int flags) {
		this(new UUIDGenerator().generate());
		this.scheduledTaskName = scheduledTaskName;
		this.host = host;
		// setTask reads the task's name, so task must not be null here. Both setters also mark the
		// object modified.
		setTask(task);
		setRecurrence(recurrence);
		this.flags = flags;
	}

	public BaseScheduledTask(String scheduledTaskName, Host host, Task task, Recurrence recurrence, boolean enabled) {
		this(scheduledTaskName, host, task, recurrence, enabled ? ENABLED : 0);
	}

	public Task getTask() throws OMException {
		if (task == null) {
			try {
				// After deserialization the transient task is null, so it is fetched again for
				// this scheduled task. A missing task becomes an OMException that names the ID.
				task = PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetTaskForScheduledTask(this);
			} catch (OMNotFoundException e) {
				throw new OMException("No task for scheduled task " + scheduledTaskID, e);
			}
		}
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
		// Keeps taskType equal to the task's name. A null task throws NullPointerException.
		taskType = task.getTaskName();
		setModified(true);
	}

	/** The recurrence type follows the recurrence's frequency. */
	public void setRecurrence(Recurrence recurrence) {
		this.recurrence = recurrence;
		// For example, a recurrence whose getFrequency returns 3 stores 3, and null stores -1.
		recurrenceType = recurrence == null ? -1 : recurrence.getFrequency();
		setModified(true);
	}

	public boolean isEnabled() {
		return Util.getBits(flags, ENABLED);
	}

	public void setEnabled(boolean on) {
		flags = Util.setBits(flags, on, ENABLED);
		setModified(true);
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	public UUID getScheduledTaskID() {
		return scheduledTaskID;
	}

	public void setScheduledTaskID(UUID scheduledTaskID) {
		this.scheduledTaskID = scheduledTaskID;
		setModified(true);
	}

	public String getScheduledTaskName() {
		return scheduledTaskName;
	}

	public void setScheduledTaskName(String scheduledTaskName) {
		this.scheduledTaskName = scheduledTaskName;
		setModified(true);
	}

	public Host getHost() {
		return host;
	}

	public void setHost(Host host) {
		this.host = host;
		setModified(true);
	}

	public Recurrence getRecurrence() {
		return recurrence;
	}

	public int getRecurrenceType() {
		return recurrenceType;
	}

	public void setRecurrenceType(int recurrenceType) {
		// Sets the number without touching recurrence; setRecurrence sets both.
		this.recurrenceType = recurrenceType;
		setModified(true);
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		// Sets the name without touching the cached task; setTask sets both.
		this.taskType = taskType;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
		setModified(true);
	}

	public String getLastEditedBy() {
		return lastEditedBy;
	}

	public void setLastEditedBy(String lastEditedBy) {
		this.lastEditedBy = lastEditedBy;
		setModified(true);
	}
}

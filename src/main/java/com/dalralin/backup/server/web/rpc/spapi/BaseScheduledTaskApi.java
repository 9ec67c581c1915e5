/*
 * Common steps of the scheduled-task API handlers: loadScheduledTask fetches a task, rejects types
 * the subclass didn't list and takes the task's host, after which checkFrequency,
 * storeScheduledTask and runNow work on that task and host. Failures from the object model and the
 * cron client come back as ServerException with the ID and the cause's text.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

import edu.columbia.cpl.Recurrence;

import java.util.Arrays;

/** Base of the API handlers for scheduled tasks of the given task types. */
public abstract class BaseScheduledTaskApi extends BaseApi {
	/**
	 * Type names this handler accepts, compared with equals against the task's type.
	 */
	private final String[] taskTypes;
	protected ScheduledTask scheduledTask;

	protected BaseScheduledTaskApi(String[] taskTypes) {
		this.taskTypes = taskTypes;
	}

	protected abstract String getHandlerName();

	/** Loads a scheduled task of one of this handler's types, and its host. */
	protected void loadScheduledTask(String id) throws ServerException {
		try {
			scheduledTask = PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetByPK(UUID.fromString(id));
		} catch (UUIDFormatException e) {
			throw new ServerException("not an ID: " + id, e);
		} catch (OMNotFoundException e) {
			throw new ServerException("scheduled task not found: " + id, e);
		} catch (OMException e) {
			throw new ServerException("cannot load scheduled task " + id + ": " + getMessage(e), e);
		}
		// A valid task of another type is refused, so one handler cannot read or run another
		// handler's tasks.
		if (!Arrays.asList(taskTypes).contains(scheduledTask.getTaskType())) {
			throw new ServerException("scheduled task " + id + " is not handled by " + getHandlerName());
		}
		// Later checks and runNow use the task's own host, not one sent by the client.
		host = scheduledTask.getHost();
	}

	/** Refuses a frequency the host's volume doesn't allow for the task type. */
	protected void checkFrequency(String taskType, int frequency) throws ServerException {
		// Needs host set, e.g. by loadScheduledTask or loadHost; a task type without restriction
		// passes any frequency.
		Volume v = host.getVolume();
		if (v.isScheduleFrequencyRestrictedForTaskType(taskType) && !v.isScheduleFrequencyAllowed(frequency)) {
			throw new ServerException("frequency " + ScheduledTask.frequencyToString(frequency) + " is not allowed on volume "
					+ v.getVolumeName());
		}
	}

	protected Recurrence createRecurrence(int frequency, int interval, Object[] byDay, Object[] byDate) {
		return ApiRecurrenceUtil.createRecurrence(frequency, interval, byDay, byDate);
	}

	protected void storeScheduledTask(ScheduledTask st) throws ServerException {
		try {
			st.save();
		} catch (OMException e) {
			throw new ServerException("cannot save scheduled task: " + getMessage(e), e);
		}
	}

	/** Runs the scheduled task now; returns the ID of its task run. */
	protected double runNow(String id, String passphrase) throws ServerException {
		loadScheduledTask(id);
		// Permission is judged against the task's host, and only after the task and its type are
		// checked.
		if (!user.canBackupHost(host)) {
			throw new ServerException(user.getUsername() + " cannot run tasks on host " + host.getHostName());
		}
		try {
			// Runs a clone of the stored task, passing along the scheduled task itself and the
			// caller's name and passphrase.
			return CrontabClientFactory.getCrontabClient().newTask(host, scheduledTask.getClonedTask(), scheduledTask,
					user.getUsername(), passphrase);
		} catch (CronException e) {
			throw new ServerException("cannot run scheduled task " + id + ": " + getMessage(e), e);
		}
	}
}

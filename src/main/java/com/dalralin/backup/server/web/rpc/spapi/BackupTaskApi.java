package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.BackupTask;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import edu.columbia.cpl.Recurrence;

import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

public class BackupTaskApi extends BaseScheduledTaskApi {
	
	public static String HANDLER_NAME;
	private static final String[] decodedStrings;
	private static String[] SUPPORTED_TASK_TYPES;
	
	// XOR keys used by decodeString, cycled by character position
	private static int[] decryptKeys = new int[] { 75, 7, 50, 55, 108 };
	
	static {
		decodedStrings = new String[9];
		String[] decodedStrings = BackupTaskApi.decodedStrings;
		int index = 0;
		String string = "";
		int stage = -1;
		decode: do {
			string = decodeString(toXoredChars(string));
			switch (stage) {
				case 1:
					decodedStrings[index] = string;
					string = "";
					decodedStrings = BackupTaskApi.decodedStrings;
					index = 3;
					stage = 2;
					break;
				case 0:
					decodedStrings[index] = string;
					string = "";
					decodedStrings = BackupTaskApi.decodedStrings;
					index = 2;
					stage = 1;
					break;
				case 2:
					decodedStrings[index] = string;
					string = "";
					decodedStrings = BackupTaskApi.decodedStrings;
					index = 4;
					stage = 3;
					break;
				case 3:
					decodedStrings[index] = string;
					string = "";
					decodedStrings = BackupTaskApi.decodedStrings;
					index = 5;
					stage = 4;
					break;
				case 4:
					decodedStrings[index] = string;
					string = "";
					decodedStrings = BackupTaskApi.decodedStrings;
					index = 6;
					stage = 5;
					break;
				case 5:
					decodedStrings[index] = string;
					string = "";
					decodedStrings = BackupTaskApi.decodedStrings;
					index = 7;
					stage = 6;
					break;
				case 6:
					decodedStrings[index] = string;
					string = "";
					decodedStrings = BackupTaskApi.decodedStrings;
					index = 8;
					stage = 7;
					break;
				case 7:
					BackupTaskApi.decodedStrings[index] = string;
					HANDLER_NAME = decodeString(toXoredChars(
							""));
					SUPPORTED_TASK_TYPES = new String[] { BackupTaskApi.decodedStrings[3] };
					break decode;
				default:
					decodedStrings[index] = string;
					string = "";
					decodedStrings = BackupTaskApi.decodedStrings;
					index = 1;
					stage = 0;
					break;
			}
		} while (true);
	}
	
	public BackupTaskApi() {
		super(SUPPORTED_TASK_TYPES);
	}
	
	/**
	 * Schedule minutely backup task
	 * 
	 * @param enabled
	 *            Whether the scheduled task is enabled or disabled
	 * @param taskName
	 *            Name of the scheduled task
	 * @param hostname
	 *            Hostname that scheduled task will run
	 * @param maxIncrementals
	 *            Maximum number of incrementals
	 * @param isRunVerify
	 *            Whether to run verify
	 * @param isRunDefrag
	 *            Whether to run defrag
	 * @param isBackupAllDevices
	 *            Backup all active devices
	 * @param devices
	 *            Include Devices to backup
	 * @param excludeDevices
	 *            Exclude Devices not to backup
	 * @param timeInterval
	 *            Minute interval between backups
	 * @throws ServerException
	 */
	public String scheduleMinutelyBackupTask(boolean enabled, String taskName, String hostname,
			int maxIncrementals, boolean isRunVerify, boolean isRunDefrag, boolean isBackupAllDevices,
			Object[] devices, Object[] excludeDevices, int timeInterval) throws ServerException {
		// Load Host
		loadHost(hostname);
		// Check permissions
		requireBackupPermissions();
		// Check whether task is possible
		isTaskPossible();
		// Check recurrence frequency
		checkFrequency(decodedStrings[3], 1);
		// Create backup task
		BackupTask task = createBackupTask(maxIncrementals, isRunVerify, isRunDefrag,
				isBackupAllDevices, devices, excludeDevices);
		// Create per-minute recurrence
		Recurrence recur = ApiRecurrenceUtil.createMinutelyRecurrence(timeInterval);
		// Create scheduled task
		this.scheduledTask = new ScheduledTask(taskName, host, task, recur, enabled);
		// Store scheduled task
		storeScheduledTask(scheduledTask);
		// Return scheduled task id
		return scheduledTask.getScheduledTaskID().toString();
	}
	
	/**
	 * Schedule a backup task
	 * 
	 * @param enabled
	 *            Whether the scheduled task is enabled or disabled
	 * @param taskName
	 *            Name of the scheduled task
	 * @param hostname
	 *            Hostname that scheduled task will run
	 * @param maxIncrementals
	 *            Maximum number of incrementals
	 * @param isRunVerify
	 *            Whether to run verify
	 * @param isRunDefrag
	 *            Whether to run defrag
	 * @param isBackupAllDevices
	 *            Backup all active devices
	 * @param devices
	 *            Include Devices to backup
	 * @param excludeDevices
	 *            Exclude Devices not to backup
	 * @param recurFrequency
	 *            How often scheduled task should run
	 * @param recurInterval
	 *            Interval between recurring task will run
	 * @param recurByDay
	 *            Recur by day of the week
	 * @param recurByDate
	 *            Recur by date (day of the month)
	 * @throws ServerException
	 */
	public String scheduleBackupTask(boolean enabled, String taskName, String hostname,
			int maxIncrementals, boolean isRunVerify, boolean isRunDefrag, boolean isBackupAllDevices,
			Object[] devices, Object[] excludeDevices, int recurFrequency, int recurInterval,
			Object[] recurByDay, Object[] recurByDate) throws ServerException {
		// Load Host
		loadHost(hostname);
		// Check permissions
		requireBackupPermissions();
		// Check whether task is possible
		isTaskPossible();
		// Check recurrence frequency
		checkFrequency(decodedStrings[3], recurFrequency);
		// Create backup task
		BackupTask task = createBackupTask(maxIncrementals, isRunVerify, isRunDefrag,
				isBackupAllDevices, devices, excludeDevices);
		// Create recurrence
		Recurrence recurrence = createRecurrence(recurFrequency, recurInterval, recurByDay, recurByDate);
		// Create scheduled task
		scheduledTask = new ScheduledTask(taskName, host, task, recurrence, enabled);
		// Store scheduled task
		storeScheduledTask(scheduledTask);
		// Return scheduled task id
		return scheduledTask.getScheduledTaskID().toString();
	}
	
	/**
	 * Edit backup task
	 * 
	 * @param idtaskToEdit
	 *            Id of the scheduled task to edit
	 * @param enabled
	 *            Whether the scheduled task is enabled or disabled
	 * @param taskName
	 *            Name of the scheduled task
	 * @param maxIncrementals
	 *            Maximum number of incrementals
	 * @param isRunVerify
	 *            Whether to run verify
	 * @param isRunDefrag
	 *            Whether to run defrag
	 * @param isBackupAllDevices
	 *            Backup all active devices
	 * @param devices
	 *            Include Devices to backup
	 * @param excludeDevices
	 *            Exclude Devices not to backup
	 * @param recurFrequency
	 *            How often scheduled task should run
	 * @param recurInterval
	 *            Interval between recurring task will run
	 * @param recurByDay
	 *            Recur by day of the week
	 * @param recurByDate
	 *            Recur by date (day of the month)
	 * @throws ServerException
	 */
	public String editBackupTask(String idtaskToEdit, boolean enabled, String taskName,
			int maxIncrementals, boolean isRunVerify, boolean isRunDefrag, boolean isBackupAllDevices,
			Object[] devices, Object[] excludeDevices, int recurFrequency, int recurInterval,
			Object[] recurByDay, Object[] recurByDate) throws ServerException {
		// Load scheduled task
		loadScheduledTask(idtaskToEdit);
		// Check permissions
		requireBackupPermissions();
		// Check recurrence frequency
		checkFrequency(decodedStrings[3], recurFrequency);
		// Create backup task
		BackupTask task = createBackupTask(maxIncrementals, isRunVerify, isRunDefrag,
				isBackupAllDevices, devices, excludeDevices);
		// Create recurrence
		Recurrence recurrence = createRecurrence(recurFrequency, recurInterval, recurByDay, recurByDate);
		// modify scheduled task
		scheduledTask.setScheduledTaskName(taskName);
		scheduledTask.setTask(task);
		scheduledTask.setRecurrence(recurrence);
		// is it enabled / disabled
		scheduledTask.setEnabled(enabled);
		// store object
		storeScheduledTask(scheduledTask);
		// Return scheduled task id
		return scheduledTask.getScheduledTaskID().toString();
	}
	
	/**
	 * Get all scheduled task ids by host for Backup tasks
	 * 
	 * @param hostname
	 *            Hostname the sheduled tasks are scheduled for
	 * @throws ServerException
	 */
	public Object[] getScheduledTaskIdsByHost(String hostname) throws ServerException {
		// Load host
		loadHost(hostname);
		// Check permissions
		requireBackupPermissions();
		String[] resultArray = null;
		try {
			// Get all records that match host and type
			Records dbScheduledTasks = PeerClientFactory.getPeerClientFactory()
					.getScheduledTaskPeerClient()
					.doGetAllHostTaskType(host, decodedStrings[3], 0, Integer.MAX_VALUE);
			resultArray = new String[dbScheduledTasks.size()];
			for (int i = 0; i < dbScheduledTasks.size(); i++) {
				resultArray[i] = ((ScheduledTask) dbScheduledTasks.get(i)).getScheduledTaskID().toString();
			}
		} catch (OMException e) {
			throw new OMException(decodedStrings[4], e);
		} catch (OMNotFoundException onfe) {
			// Just means we found no work to do
			resultArray = new String[0];
		}
		// Return array
		return resultArray;
	}
	
	/**
	 * Run a scheduled task now.
	 * 
	 * @param id
	 *            ID of the scheduled task to run
	 * @throws ServerException
	 */
	public double runNow(String id) throws ServerException {
		// Run scheduled task
		return runNow(id, null);
	}
	
	public double runNowWithPassphrase(String id, String password) throws ServerException {
		// Run scheduled task and pass in password
		return runNow(id, password);
	}

	/**
	 * Create backup task
	 * 
	 * @param maxIncrementals
	 *            Maximum number of incrementals
	 * @param isRunVerify
	 *            Whether to run verify
	 * @param isRunDefrag
	 *            Whether to run defrag
	 * @param isBackupAllDevices
	 *            Backup all active devices
	 * @param devices
	 *            Include Devices to backup
	 * @param excludeDevices
	 *            Exclude Devices not to backup
	 * @throws ServerException
	 */
	protected BackupTask createBackupTask(int maxIncrementals, boolean isRunVerify, boolean isRunDefrag,
			boolean isBackupAllDevices, Object[] devices, Object[] excludeDevices) throws ServerException {
		/*
		 * if backupAllActiveDevices is false then "backups" and/or "excludeBackups" must have an entry. If
		 * backups and excludeBackups are empty then we throw a exception. Since if backupAllActiveDevices =
		 * 'false' and backups = '[]' and excludeBackups = '[]' then nothing will get backed up.
		 */
		if ((!isBackupAllDevices) && (ArrayUtils.isEmpty(devices) && ArrayUtils.isEmpty(excludeDevices))) {
			throw new ServerException(decodedStrings[2]);
		}
		// Create devices to backup
		Vector deviceList = new Vector();
		CollectionUtils.addAll(deviceList, devices);
		// Create devices to not backup
		Vector excludedDeviceList = new Vector();
		CollectionUtils.addAll(excludedDeviceList, excludeDevices);
		// Create backup task
		BackupTask task = new BackupTask(deviceList, excludedDeviceList);
		task.setBackupAllActiveDevices(isBackupAllDevices);
		task.setMaxIncrementals(maxIncrementals);
		task.setRunVerify(isRunVerify);
		task.setRunDefrag(isRunDefrag);
		// Return task
		return task;
	}
	
	protected void requireBackupPermissions() throws ServerException {
		if (host == null) {
			throw new ServerException(decodedStrings[0]);
		}
		if (user.canBackupHost(host) == false) {
			throw new ServerException("" + user.getUsername() + decodedStrings[1] + host.getHostName() + "");
		}
	}
	
	@Override
	protected String getHandlerName() {
		return HANDLER_NAME;
	}
	
	protected void isTaskPossible() throws ServerException {
		if (!host.isHostInitDone()) {
			throw new ServerException(decodedStrings[7]);
		}
		try {
			if (host.getActiveSet().isUsingEncryption() && !host.getActiveSet().isEncryptInitDoneFinished()) {
				throw new ServerException(decodedStrings[6]);
			}
		} catch (OMException e) {
			throw new ServerException(decodedStrings[8], e);
		} catch (OMNotFoundException onfe) {
			throw new ServerException(decodedStrings[5]);
		}
	}
	
	private static char[] toXoredChars(String data) {
		char[] toxor = data.toCharArray();
		if (toxor.length == 1) {
			toxor[0] ^= 'l';
		}
		return toxor;
	}
	
	private static String decodeString(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			cs[i] ^= decryptKeys[i % decryptKeys.length];
		}
		return new String(cs).intern();
	}
}

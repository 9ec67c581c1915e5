/*
 * Turns the options of a backup-task web form into a BackupTask, and writes a task's options back
 * into the form. validateTask reads request parameters into fields, resolves partition and disk
 * keys through the peer clients and records problems in errors. getTask then turns the resolved
 * Partition and Disk objects into device-path Vectors through loadDevices and copies every option
 * onto a new or previously set BackupTask. putTaskOptionsForTask goes the other way, from a task
 * into params. Every parameter name and message comes from lookupStrings, and getTask uses only
 * fields that validateTask fills, so validateTask must run first.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.BackupTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.TemplateData.BackupContext;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.util.web.WebException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class BackupTaskUtil extends TaskUtil {
	/**
	 * Not set where it is declared; the static initializer assigns it only after the last table
	 * slot is filled, so it is usable once class initialization is done.
	 */
	private static Logger logger;

	/**
	 * Partition objects resolved by validatePartitions; it stays null when the request names no
	 * partitions, and loadDevices treats null as no partitions.
	 */
	protected Collection partitions = null;
	/**
	 * Either the task handed in through setTask or the one getTask creates the first time it runs;
	 * getTask reuses it on later calls.
	 */
	protected BackupTask task = null;

	protected boolean backupAllActiveDevices = false;

	/**
	 * Device paths built from partitions by loadDevices, in the order of the collection; this is
	 * what the BackupTask receives, not the Partition objects.
	 */
	protected Vector partitionDevicePaths = null;

	/**
	 * Device paths built from disks by loadDevices, as for partitionDevicePaths.
	 */
	protected Vector diskDevicePaths = null;

	protected Vector disks = null;
	protected boolean generateFileList = false;
	protected boolean runVerify = false;
	protected boolean runDefrag = false;
	protected String passphrase = null;
	/**
	 * -1 is the value validateMaxIncrementals stores when the limit checkbox is off; a requested 0
	 * is stored as 1.
	 */
	protected int maxIncrementals = -1;
	protected boolean useMaxIncrementals = false;

	/**
	 * Request keys and messages, indexed by number throughout the class; the same index is used to
	 * read a parameter and to write it back, so the two must match.
	 */
	private static final String[] lookupStrings;

	static {
		// Builds the 37-entry table one slot at a time: each pass XORs the buffer's characters
		// with a mask that repeats every five positions, interns the result and stores it in the
		// current slot. The switch on the previous state moves to the next slot, and state 35
		// fills the last slot, publishes the table and creates the logger.
		String[] table = new String[37];
		String[] tableAlias = table;
		int slot = 0;
		String buffer = "";
		int state = -1;
		outer: while (true) {
			int prevState = state;
			char[] chars = buffer.toCharArray();
			int len = chars.length;
			int k = 0;
			int n = len;
			char[] chars1 = chars;
			int flag;
			if (len == 1) {
				flag = 0;
			} else {
				flag = 1;
			}
			while (true) {
				if (flag == 0) {
					char[] chars2 = chars1;
					int offset = k;
					while (true) {
						char ch = chars2[offset];
						int mask;
						switch (k % 5) {
						case 0:
							mask = 3;
							break;
						case 1:
							mask = 70;
							break;
						case 2:
							mask = 4;
							break;
						case 3:
							mask = 86;
							break;
						default:
							mask = 39;
							break;
						}
						chars2[offset] = (char) (ch ^ mask);
						k++;
						if ((n = n) != 0) {
							break;
						}
						chars2 = chars1;
						offset = n;
					}
					flag = 1;
					continue;
				}
				if ((n = n) <= k) {
					// Interning makes each table entry the shared canonical instance of its text.
					String decoded = new String(chars1).intern();
					int offset = n;
					switch (prevState) {
					case 0:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 2;
						buffer = "";
						state = 1;
						continue outer;
					case 1:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 3;
						buffer = "";
						state = 2;
						continue outer;
					case 2:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 4;
						buffer = "";
						state = 3;
						continue outer;
					case 3:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 5;
						buffer = "";
						state = 4;
						continue outer;
					case 4:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 6;
						buffer = "";
						state = 5;
						continue outer;
					case 5:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 7;
						buffer = "";
						state = 6;
						continue outer;
					case 6:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 8;
						buffer = "";
						state = 7;
						continue outer;
					case 7:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 9;
						buffer = "";
						state = 8;
						continue outer;
					case 8:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 10;
						buffer = "";
						state = 9;
						continue outer;
					case 9:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 11;
						buffer = "";
						state = 10;
						continue outer;
					case 10:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 12;
						buffer = "";
						state = 11;
						continue outer;
					case 11:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 13;
						buffer = "";
						state = 12;
						continue outer;
					case 12:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 14;
						buffer = "";
						state = 13;
						continue outer;
					case 13:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 15;
						buffer = "";
						state = 14;
						continue outer;
					case 14:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 16;
						buffer = "";
						state = 15;
						continue outer;
					case 15:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 17;
						buffer = "";
						state = 16;
						continue outer;
					case 16:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 18;
						buffer = "";
						state = 17;
						continue outer;
					case 17:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 19;
						buffer = "";
						state = 18;
						continue outer;
					case 18:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 20;
						buffer = "";
						state = 19;
						continue outer;
					case 19:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 21;
						buffer = "";
						state = 20;
						continue outer;
					case 20:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 22;
						buffer = "";
						state = 21;
						continue outer;
					case 21:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 23;
						buffer = "";
						state = 22;
						continue outer;
					case 22:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 24;
						buffer = "";
						state = 23;
						continue outer;
					case 23:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 25;
						buffer = "";
						state = 24;
						continue outer;
					case 24:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 26;
						buffer = "";
						state = 25;
						continue outer;
					case 25:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 27;
						buffer = "";
						state = 26;
						continue outer;
					case 26:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 28;
						buffer = "";
						state = 27;
						continue outer;
					case 27:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 29;
						buffer = "";
						state = 28;
						continue outer;
					case 28:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 30;
						buffer = "";
						state = 29;
						continue outer;
					case 29:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 31;
						buffer = "";
						state = 30;
						continue outer;
					case 30:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 32;
						buffer = "";
						state = 31;
						continue outer;
					case 31:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 33;
						buffer = "";
						state = 32;
						continue outer;
					case 32:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 34;
						buffer = "";
						state = 33;
						continue outer;
					case 33:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 35;
						buffer = "";
						state = 34;
						continue outer;
					case 34:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 36;
						buffer = "";
						state = 35;
						continue outer;
					case 35:
						tableAlias[slot] = decoded;
						lookupStrings = table;
						logger = Logger.getLogger(com.dalralin.backup.server.web.util.taskutil.BackupTaskUtil.class
								.getName());
						break outer;
					default:
						tableAlias[slot] = decoded;
						tableAlias = table;
						slot = 1;
						buffer = "";
						state = 0;
						continue outer;
					}
				}
				flag = 0;
			}
		}
	}

	/**
	 * Only subclasses or the package can construct it; all arguments go unchanged to TaskUtil,
	 * which holds params, errors, host and data.
	 */
	protected BackupTaskUtil(String action, User currentUser, Host host, BackupContext data, WebRequestContext params) {
		super(action, currentUser, host, data, params);
	}

	/**
	 * The order matters: validatePassphrase reads generateFileList, so validateGenerateFileList
	 * must run before it. Each step adds to errors and does not stop the others, so one request
	 * can report several problems.
	 */
	@Override
	public void validateTask(boolean isHcoNode) throws WebException {
		validateGenerateFileList();
		validatePassphrase();
		validateDevices();
		validateMaxIncrementals();
		validateRunVerify();
		validateRunDefrag();
	}

	/**
	 * When TaskUtil.flowFlag is false: with the checkbox off the result is -1; a missing or
	 * negative count records an error and leaves the negative value in place; 0 becomes 1; a
	 * positive count such as 5 is kept as 5.
	 */
	protected void validateMaxIncrementals() {
		boolean once = TaskUtil.flowFlag;
		useMaxIncrementals = params.getBoolean(lookupStrings[28]);
		if (useMaxIncrementals) {
			maxIncrementals = params.getInt(lookupStrings[27], -1);
			if (maxIncrementals < 0) {
				errors.addError(lookupStrings[27], lookupStrings[26]);
				if (!once) {
					return;
				}
			}
			if (maxIncrementals != 0) {
				return;
			}
			maxIncrementals = 1;
			if (!once) {
				return;
			}
		}
		maxIncrementals = -1;
	}

	/**
	 * Only reads the flag; the only way this step affects other checks is through
	 * validatePassphrase.
	 */
	protected void validateGenerateFileList() throws WebException {
		generateFileList = params.getBoolean(lookupStrings[2]);

		if (logger.isDebugEnabled()) {
			logger.debug(lookupStrings[3] + generateFileList);
		}
	}

	protected void validateRunVerify() throws WebException {
		runVerify = params.getBoolean(lookupStrings[22]);

		if (logger.isDebugEnabled()) {
			logger.debug(lookupStrings[23] + runVerify);
		}
	}

	protected void validateRunDefrag() {
		runDefrag = params.getBoolean(lookupStrings[20]);

		if (logger.isDebugEnabled()) {
			logger.debug(lookupStrings[33] + runDefrag);
		}
	}

	/**
	 * A passphrase is required only when a file list is requested and the host's active set uses
	 * encryption. A null value or one that is only whitespace, such as "  ", trims to length 0 and
	 * records the same error.
	 */
	protected void validatePassphrase() throws WebException {
		if (!generateFileList) {
			return;
		}
		validateSet();
		// validateSet has already recorded why no set is available, so nothing more is reported
		// here.
		if (set == null) {
			return;
		}
		if (!set.isUsingEncryption()) {
			return;
		}
		passphrase = params.getString(lookupStrings[0], null);
		if (passphrase == null) {
			errors.addError(lookupStrings[0], lookupStrings[1]);
		} else {
			if (passphrase.trim().length() < 1) {
				errors.addError(lookupStrings[0], lookupStrings[1]);
			}
		}
	}

	/**
	 * When TaskUtil.flowFlag is false and the host has no active set, it returns after the error
	 * and leaves the inherited set field as it was. A lookup that is not found is only reported,
	 * while any other OMException aborts the request as a WebException.
	 */
	protected void validateSet() throws WebException {
		boolean once = TaskUtil.flowFlag;
		if (!host.hasActiveSet()) {
			errors.addError(lookupStrings[32], lookupStrings[29]);
			if (!once) {
				return;
			}
		}
		try {
			set = host.getActiveSet();
		} catch (OMNotFoundException e) {
			errors.addError(lookupStrings[32], lookupStrings[30]);
		} catch (OMException e) {
			throw new WebException(lookupStrings[31], e);
		}
	}

	/**
	 * When every active device is backed up, the explicit partition and disk lists are not read,
	 * and the fields keep their earlier values.
	 */
	protected void validateDevices() throws WebException {
		backupAllActiveDevices = params.getBoolean(lookupStrings[19]);
		if (!backupAllActiveDevices) {
			validatePartitions();
			validateDisks();
			// The error appears only when neither list resolved to at least one device; a key that
			// was sent but not found does not count toward either list.
			if ((this.partitions == null) || (this.partitions.isEmpty()))
				if ((this.disks == null) || (this.disks.isEmpty())) {
					errors.addError(lookupStrings[25], lookupStrings[24]);
				}
		}
	}

	/**
	 * Only keys that resolve are added to partitions. Keys that are not found are joined with the
	 * separator at lookupStrings[7], so missing keys p1 and p3 give "p1", separator, "p3", which
	 * is reported once after the fixed prefix. Any other OMException aborts the whole request.
	 */
	protected void validatePartitions() throws WebException {
		boolean once = TaskUtil.flowFlag;
		String[] partitionKeys = params.getStrings(lookupStrings[9]);
		if ((partitionKeys == null) || (partitionKeys.length == 0)) {
			return;
		}
		// A new Vector replaces any earlier one, so a second call does not add to the last result.
		this.partitions = new Vector();
		StringBuffer missingPartitions = new StringBuffer();
		for (int i = 0; i < partitionKeys.length; i++) {
			try {
				Partition partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient()
						.doGetByPK(partitionKeys[i], host);
				this.partitions.add(partition);
			} catch (OMException e) {
				throw new WebException(lookupStrings[10], e);
			} catch (OMNotFoundException e) {
				// The separator goes only between entries, never in front of the first.
				if (missingPartitions.length() != 0) {
					missingPartitions.append(lookupStrings[7]);
				}
				missingPartitions.append(partitionKeys[i]);
			}
			if (once) {
				break;
			}
		}
		if (missingPartitions.length() != 0) {
			errors.addError(lookupStrings[9], lookupStrings[5] + missingPartitions.toString());
		}
	}

	/**
	 * Works like validatePartitions, but for disk keys and the disk peer client, and it uses the
	 * same separator and message prefix.
	 */
	protected void validateDisks() throws WebException {
		boolean once = TaskUtil.flowFlag;
		String[] diskKeys = params.getStrings(lookupStrings[8]);
		if ((diskKeys == null) || (diskKeys.length == 0)) {
			return;
		}
		this.disks = new Vector();
		StringBuffer missingDisks = new StringBuffer();
		for (int i = 0; i < diskKeys.length; i++) {
			try {
				Disk disk = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(diskKeys[i], host);
				this.disks.add(disk);
			} catch (OMException e) {
				throw new WebException(lookupStrings[6], e);
			} catch (OMNotFoundException e) {
				if (missingDisks.length() != 0) {
					missingDisks.append(lookupStrings[7]);
				}
				missingDisks.append(diskKeys[i]);
			}
			if (once) {
				break;
			}
		}
		if (missingDisks.length() != 0)
			errors.addError(lookupStrings[8], lookupStrings[5] + missingDisks.toString());
	}

	@Override
	public Task getTask() throws WebException {
		loadDevices();
		if (task == null) {
			task = new BackupTask(diskDevicePaths, partitionDevicePaths);
			if (TaskUtil.flowFlag) {
				task.setDiskDevicePaths(diskDevicePaths);
				task.setPartitionDevicePaths(partitionDevicePaths);
			}
		} else {
			task.setDiskDevicePaths(diskDevicePaths);
			task.setPartitionDevicePaths(partitionDevicePaths);
		}
		task.setGenerateFileList(generateFileList);
		task.setMaxIncrementals(maxIncrementals);
		task.setRunVerify(runVerify);
		task.setRunDefrag(runDefrag);
		task.setBackupAllActiveDevices(backupAllActiveDevices);
		return task;
	}

	/**
	 * Builds both path Vectors again on each call. When TaskUtil.flowFlag is false, a null
	 * collection gives an empty Vector rather than null, so the task always gets a list.
	 */
	protected void loadDevices() throws WebException {
		boolean once = TaskUtil.flowFlag;
		partitionsLoaded: {
			if (this.partitions != null) {
				int i = 0;
				// The Vector is sized to the collection, and add(i, ...) with i counting up from 0
				// appends in iteration order.
				this.partitionDevicePaths = new Vector(this.partitions.size());
				for (Iterator iterator = this.partitions.iterator();;) {
					if (iterator.hasNext()) {
						Partition partition = (Partition) iterator.next();
						this.partitionDevicePaths.add(i, partition.getDevicePath());
						i++;
					} else {
						break;
					}
					if (once) {
						break;
					}
				}
				if (!once) {
					break partitionsLoaded;
				}
			}
			this.partitionDevicePaths = new Vector();
		}
		if (this.disks != null) {
			int i = 0;
			this.diskDevicePaths = new Vector(this.disks.size());
			for (Iterator iterator = this.disks.iterator();;) {
				if (iterator.hasNext()) {
					Disk disk = (Disk) iterator.next();
					this.diskDevicePaths.add(i, disk.getDevicePath());
					i++;
				} else {
					break;
				}
				if (once) {
					break;
				}
			}
			if (!once) {
				return;
			}
		}
		this.diskDevicePaths = new Vector();
	}

	@Override
	public void putTaskOptionsForTask(Task task) {
		boolean once = TaskUtil.flowFlag;
		BackupTask backupTask = (BackupTask) task;
		params.setString(lookupStrings[19], Boolean.toString(backupTask.isBackupAllActiveDevices()));

		Collection partitionPaths = backupTask.getPartitionDevicePaths();
		// The array is sized from the collection, and the loop fills it in iteration order.
		String[] partitions = new String[partitionPaths.size()];
		Iterator it = partitionPaths.iterator();
		int i = 0;
		while (it.hasNext()) {
			partitions[i] = ((String) it.next());
			i++;
			if (once) {
				break;
			}
		}
		params.setStrings(lookupStrings[9], partitions);

		Collection diskPaths = backupTask.getDiskDevicePaths();
		String[] disks = new String[diskPaths.size()];
		it = diskPaths.iterator();
		i = 0;
		while (it.hasNext()) {
			disks[i] = ((String) it.next());
			i++;
			if (once) {
				break;
			}
		}
		params.setStrings(lookupStrings[8], disks);
		params.setString(lookupStrings[2], "" + backupTask.isGenerateFileList());
		params.setString(lookupStrings[22], "" + backupTask.isRunVerify());
		params.setString(lookupStrings[20], "" + backupTask.isRunDefrag());
		// When TaskUtil.flowFlag is false, a limited task sets the checkbox key to
		// lookupStrings[16] and writes the count as text. An unlimited task sets the checkbox key
		// to lookupStrings[21] and clears the count field.
		if (!backupTask.isUnlimitedIncrementals()) {
			params.setString(lookupStrings[28], lookupStrings[16]);
			params.setString(lookupStrings[27], "" + backupTask.getMaxIncrementals());
			if (!once) {
				return;
			}
		}
		params.setString(lookupStrings[28], lookupStrings[21]);
		params.setString(lookupStrings[27], "");
	}

	@Override
	public String getTaskOptionTemplateName() {
		return lookupStrings[4];
	}

	@Override
	public void initTemplateForTask() throws WebException {
		try {
			if (this.host.getActiveSet().isUsingEncryption())
				this.data.getTemplateValues().put(lookupStrings[18], lookupStrings[16]);
		} catch (OMException e) {
			throw new WebException(lookupStrings[15] + this.host.getHostName() + "");
		} catch (OMNotFoundException e) {
			errors.addError(lookupStrings[11], lookupStrings[17]);
		}

		// Starts empty so that the template still gets a list when the disk lookup reports not
		// found.
		Vector disks = new Vector();
		try {
			PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(this.host, 0, 1);

			// Offset 0 and Integer.MAX_VALUE as the limit ask for every disk of the host in one
			// call.
			disks = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(this.host, 0,
					Integer.MAX_VALUE);
		} catch (OMException e) {
			throw new WebException(lookupStrings[13] + this.host.getHostName() + "");
		} catch (OMNotFoundException e) {
			errors.addError(lookupStrings[12], lookupStrings[14]);
		}
		this.data.getTemplateValues().put(lookupStrings[12], disks);
	}

	@Override
	public void validateTaskIsPossible() throws WebException {
		if (!this.host.isHostInitDone())
			errors.addError(lookupStrings[11], lookupStrings[35]);
		try {
			if ((this.host.getActiveSet().isUsingEncryption())
					&& (!this.host.getActiveSet().isEncryptInitDoneFinished()))
				errors.addError(lookupStrings[11], lookupStrings[34]);
		} catch (OMException e) {
			throw new WebException(lookupStrings[36], e);
		} catch (OMNotFoundException e) {
			errors.addError(lookupStrings[11], lookupStrings[17]);
		}
	}

	@Override
	public void setTask(Task t) {
		this.task = ((BackupTask) t);
	}

	@Override
	protected int[] getRequiredPermissions() {
		return BackupTask.REQUIRED_PERMISSIONS;
	}

	@Override
	public void putDefaultTaskOptions() throws WebException {
		params.setString(lookupStrings[19], lookupStrings[21]);
		params.setString(lookupStrings[20], lookupStrings[16]);
	}
}

/*
 * Turns a restore-task web form into a RestoreTask and back again. validateTask reads the request
 * options into fields and records each problem in errors: alternate host, filesystem check and
 * resize, reboot, swap creation, passphrase and device list. getTask then builds the task from the
 * loaded set and the parsed device list, and copies those fields onto it, so validateTask must run
 * first. putTaskOptionsForTask works the other way, writing an existing task's settings into
 * params and template data. Device lists are parsed two ways: a lenient pass for display that only
 * records errors, and a strict pass tied to the set that stops at the first bad entry and checks
 * that each incremental exists.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.RestoreTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.backup.server.web.WebSupport.BackupContext;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.browser.BrowserRequest;
import com.dalralin.backup.server.web.util.FormUtil;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RestoreTaskUtil extends TaskUtil {
	private static Logger logger = Logger.getLogger(RestoreTaskUtil.class.getName());
	/**
	 * Built once and then reused by getTask, or supplied through setTask.
	 */
	protected RestoreTask task;
	protected String passphrase;
	/**
	 * Two-element vector from the strict parse: index 0 holds disk RestoreDevices, index 1 holds
	 * partition RestoreDevices.
	 */
	protected Vector devices;
	protected RestoreDevices restoreDev;
	/**
	 * Raw device list string from the request, stored by validateDeviceIncrementalList and parsed
	 * later by loadRestoreDevices.
	 */
	protected String deviceIncrementalList;
	/**
	 * These option fields are filled by the validate methods and copied onto the task by getTask.
	 */
	boolean useAlternateHost;
	UUID alternateHostID;
	String alternateHostName;
	boolean checkFS;
	boolean resizeFS;
	boolean rebootHost;
	boolean makeSwaps;
	public static final String DEVICE_STRING_DELIM = "";

	protected RestoreTaskUtil(String url, User user, Host host, BackupContext context, WebRequestContext requestContext) {
		super(url, user, host, context, requestContext);
	}

	@Override
	public void validateTask(boolean validateDevices) throws WebException, WebDisplayErrorException {
		validateSet(Boolean.valueOf(false).booleanValue());
		// Must run before validateAlternateHost, which only looks at the alternate-host parameters
		// when useAlternateHost is already set.
		validateUseAlternateHost();
		validateAlternateHost();
		validateCheckFS();
		validateResizeFS();
		validateRebootHost();
		validateMakeSwaps();
		// A WebDisplayErrorException from loading the set or checking the passphrase is swallowed,
		// so that the device list is still validated and all errors are collected in one pass.
		// validatePassphrase returns early if the set is null.
		try {
			loadSet();
			validatePassphrase();
		} catch (WebDisplayErrorException e) {
		}
		if (validateDevices)
			validateDeviceIncrementalList();
	}

	protected void validateCheckFS() {
		// Each of these option validators stores the flag first and adds an error only when the
		// flag is on and this host's type cannot do that action. The host type label is put into
		// the message.
		this.checkFS = this.params.getBoolean(strings[26]);
		if (this.checkFS && !this.host.isCheckableFS())
			this.errors.addError(strings[26], strings[25] + this.host.getHostTypeLabel() + strings[24]);

	}

	protected void validateResizeFS() {
		this.resizeFS = this.params.getBoolean(strings[4]);
		if (this.resizeFS && !this.host.isResizableFS())
			this.errors.addError(strings[4], strings[39] + this.host.getHostTypeLabel() + strings[24]);

	}

	protected void validateUseAlternateHost() {
		this.useAlternateHost = this.params.getBoolean(strings[41]);
	}

	protected void validateRebootHost() {
		this.rebootHost = this.params.getBoolean(strings[31]);
		if (this.rebootHost && !this.host.isRebootable()) {
			this.errors.addError(strings[31], strings[30] + this.host.getHostTypeLabel() + strings[24]);
		}
	}

	protected void validateMakeSwaps() {
		this.makeSwaps = this.params.getBoolean(strings[35]);
		if (this.makeSwaps && !this.host.isMakeSwapable())
			this.errors.addError(strings[35], strings[34] + this.host.getHostTypeLabel() + strings[24]);

	}

	protected void validateAlternateHost() {
		if (this.useAlternateHost) {
			String hostID = this.params.getString(strings[19], null);
			this.alternateHostName = this.params.getString(strings[18], null);
			// A non-blank host ID wins over the name. It must parse as a UUID, and the user needs
			// one of the restore permissions on that host. Either way the method returns here, so
			// the name is not checked.
			if ((hostID != null) && (hostID.trim().length() > 0))
				try {
					this.alternateHostID = new UUID(hostID);

					if (!this.user.hasAnyOfThesePermissionsOnHost(this.alternateHostID, getRequiredPermissions()))
						this.errors.addError(strings[17], strings[20]);
					return;
				} catch (UUIDFormatException e) {
					this.errors.addError(strings[17], strings[16]);
					return;
				}
			// Reached only when the ID is null or blank. A name containing only spaces is treated
			// as missing and gives the final error.
			if ((this.alternateHostName != null) && (this.alternateHostName.trim().length() != 0)) {
				this.alternateHostName = this.alternateHostName.trim();
				return;
			}
			this.errors.addError(strings[17], strings[21]);
		}
	}

	protected void validateDeviceIncrementalList() {
		// A null list, meaning the parameter is absent, is an error. An empty but present list
		// passes this check.
		this.deviceIncrementalList = getDeviceIncrementalList();
		if (this.deviceIncrementalList == null)
			this.errors.addError(strings[0], strings[38]);

		if ((logger.isDebugEnabled()) && (this.deviceIncrementalList != null))
			logger.debug(strings[37] + this.deviceIncrementalList + strings[36]);

	}

	protected String getDeviceIncrementalList() {
		// Reads from the raw request data rather than this.params.
		return this.data.getRequestData().getString(strings[0]);
	}

	protected void validatePassphrase() {
		if (this.set == null)
			return;
		// A passphrase is required only for encrypted sets. A whitespace-only value counts as
		// missing, but an accepted value is stored untrimmed.
		if (this.set.isUsingEncryption()) {
			this.passphrase = this.params.getString(strings[6], null);
			if ((this.passphrase == null) || (this.passphrase.trim().length() < 1))
				this.errors.addError(strings[6], strings[7]);
		}
	}

	protected void loadRestoreDevices() throws WebException, WebDisplayErrorException {
		// Needs this.set and deviceIncrementalList to be set already, so validateTask and loadSet
		// must have run.
		this.devices = parseDeviceIncrementalList(this.set, this.deviceIncrementalList);
	}

	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		// The set and devices are loaded only on the first call. Later calls keep the same device
		// lists but apply the current option fields again.
		if (this.task == null) {
			loadSet();
			loadRestoreDevices();
			this.task = new RestoreTask(this.set.getSetID(), (Vector) this.devices.get(0), (Vector) this.devices.get(1));
		}
		// Resizing the filesystem is rejected whenever any whole disk is in the restore. This is
		// reported as a form error and does not throw.
		if ((this.task.getRestoreDisks() != null) && (!this.task.getRestoreDisks().isEmpty()) && (this.resizeFS)) {
			this.errors.addError(strings[4], strings[5]);
		}

		this.task.setToSameHost(!this.useAlternateHost);
		if (this.useAlternateHost) {
			this.task.setAltHostID(this.alternateHostID);
			this.task.setAltHostName(this.alternateHostName);
		}
		this.task.setCheckFS(this.checkFS);
		this.task.setResizeFS(this.resizeFS);
		this.task.setPassphrase(this.passphrase);
		this.task.setRebootHost(this.rebootHost);
		this.task.setMakeSwaps(this.makeSwaps);
		return this.task;
	}

	@Override
	public void setTask(Task task) {
		// Throws ClassCastException if given anything other than a RestoreTask.
		this.task = ((RestoreTask) task);
	}

	@Override
	public void putTaskOptionsForTask(Task task) throws WebException {
		RestoreTask restoreTask = (RestoreTask) task;
		this.data.getTemplateData().put(strings[12], restoreTask.getRestoreDisks());
		this.data.getTemplateData().put(strings[13], restoreTask.getRestorePartitions());
		// Booleans and IDs are turned into strings by concatenation, so a flag becomes "true" or
		// "false" and can be read back by the params.getBoolean calls in the validators.
		this.params.setString(strings[14], "" + restoreTask.getSetID());
		putEncryption(restoreTask.getSetID());
		this.params.setString(strings[41], "" + !restoreTask.isToSameHost());
		if (restoreTask.getAltHostID() != null) {
			this.params.setString(strings[19], restoreTask.getAltHostID().toString());
		}
		// When a name is present, the ID parameter is blanked. On resubmission
		// validateAlternateHost then takes the name branch instead of the ID branch.
		if (restoreTask.getAltHostName() != null) {
			this.params.setString(strings[19], "");
			this.params.setString(strings[18], restoreTask.getAltHostName());
		}
		this.params.setString(strings[26], "" + restoreTask.isCheckFS());
		this.params.setString(strings[4], "" + restoreTask.isResizeFS());
		this.params.setString(strings[31], "" + restoreTask.isRebootHost());
		this.params.setString(strings[35], "" + restoreTask.isMakeSwaps());
	}

	@Override
	public void initTemplateForTask() throws WebException {
		// -1 is the default here and means no set was submitted, so encryption flags are skipped.
		long setID = this.params.getLong(strings[14], -1L);
		if (setID != -1L) {
			putEncryption(setID);
		}
		String list = getDeviceIncrementalList();
		if (list != null) {
			// Uses the lenient parse, which has no set check and no incremental lookup, so a
			// partly invalid list can still be shown back to the user.
			Vector vector = parseDeviceIncrementalList(list);
			if (vector != null) {
				this.data.getTemplateData().put(strings[12], vector.get(0));
				this.data.getTemplateData().put(strings[13], vector.get(1));
			}
		}
		putHostSelectBox();
	}

	protected void putHostSelectBox() throws WebException {
		try {
			Collection hosts = null;
			// Superusers see every host, and other users only the hosts returned for their user
			// ID. 2147483647 is Integer.MAX_VALUE.
			if (this.user.isSuperUser()) {
				hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(0, 2147483647);
			} else {
				hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllByUser(this.user.getUserID(), 0, 2147483647);
			}
			// Removes the current host so it cannot be picked as its own alternate. This depends
			// on Host equality.
			hosts.remove(this.host);
			SelectBox box = FormUtil.makeSelectBox(this.data, hosts, strings[19]);
			// A blank first option is inserted and selected, so the box starts with no alternate
			// host chosen.
			box.add(0, new SelectOption("", strings[29]));
			box.setSelected("");
			this.data.getTemplateData().put(strings[27], box);
		} catch (OMException e) {
			throw new WebException(strings[28], e);
		} catch (OMNotFoundException e) {
		}
	}

	private void putEncryption(long setID) throws WebException {
		try {
			// The set is looked up by ID together with this host. Only encrypted sets add the two
			// template flags, and a missing set is ignored.
			Set backupSet = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, this.host);
			if (backupSet.isUsingEncryption()) {
				this.data.getTemplateData().put(strings[11], strings[8]);
				this.data.getTemplateData().put(strings[10], strings[8]);
			}
		} catch (OMException e) {
			// The OMException is not kept as the cause. Only the host name is added to the
			// message.
			throw new WebException(strings[9] + this.host.getHostName() + "");

		} catch (OMNotFoundException e) {
		}
	}

	protected RestoreDevices parseDeviceIncrementalString(String deviceString) throws WebException {
		RestoreDevices restoreDevices = null;

		// The lenient form ignores the set ID in the request. The target device is always the same
		// as the source device.
		BrowserRequest request = BrowserRequest.parse(deviceString);
		try {
			String fromDevice = request.getDevice();
			long incrementalID = request.getIncrementalID();
			String toDevice = fromDevice;

			restoreDevices = new RestoreDevices(fromDevice, toDevice, incrementalID);
		} catch (NumberFormatException e) {
			// A malformed number in the entry becomes a WebException rather than a form error.
			throw new WebException(strings[15]);
		}

		return restoreDevices;
	}

	/**
	 * Lenient parse: duplicates and unknown devices are recorded as errors and the loop keeps
	 * going. Example: for entries naming devices A, B, A, the third entry gets a duplicate error
	 * but is still looked up and classified.
	 */
	protected Vector parseDeviceIncrementalList(String list) throws WebException {
		Vector result = new Vector(2);
		Vector partitions = new Vector();
		Vector disks = new Vector();
		Object device = null;
		HashMap seen = new HashMap();
		String[] deviceStrings = getDeviceIncrementalStrings(list);
		for (int i = 0;; i++) {
			if (i >= deviceStrings.length) {
				break;
			}
			RestoreDevices restoreDevices = parseDeviceIncrementalString(deviceStrings[i]);
			String fromDev = restoreDevices.getFromDev();
			long incrementalID = restoreDevices.getIncrementalID();
			// seen maps each source device to its incremental ID, and a later duplicate overwrites
			// the earlier value.
			if (seen.containsKey(fromDev)) {
				this.errors.addError(strings[0], strings[3]);
			}
			try {
				device = PeerClientFactory.getPeerClientFactory().getBaseDevicePeerClient().doGetBaseDeviceByPK(fromDev,
						this.host);
			} catch (OMException e) {
				throw new WebException(strings[2]);
			} catch (OMNotFoundException e) {
				this.errors.addError(strings[0], strings[1] + fromDev);
			}
			seen.put(fromDev, new Long(incrementalID));
			// Only devices that report themselves as a partition or a disk are kept. Any other
			// device type is left out of both lists.
			if (device != null) {
				if (((BaseDevice) device).isPartition()) {
					partitions.add(restoreDevices);
				} else if (((BaseDevice) device).isDisk()) {
					disks.add(restoreDevices);
				}
			}
		}
		// The order is fixed: callers read disks at index 0 and partitions at index 1.
		result.add(0, disks);
		result.add(1, partitions);

		return result;
	}

	protected RestoreDevices parseDeviceIncrementalString(long setID, String deviceString)
			throws WebException, WebDisplayErrorException {
		RestoreDevices restoreDevices = null;
		BrowserRequest request = BrowserRequest.parse(deviceString);
		// An entry that points at a different backup set adds an error and throws at once, which
		// stops the whole strict parse.
		if (setID != request.getSetID()) {
			this.errors.addError(strings[22], strings[23]);

			throw new WebDisplayErrorException();
		}
		try {
			String fromDevice = request.getDevice();
			long incrementalID = request.getIncrementalID();
			String toDevice = fromDevice;

			restoreDevices = new RestoreDevices(fromDevice, toDevice, incrementalID);
		} catch (NumberFormatException e) {
			throw new WebException(strings[15]);
		}

		return restoreDevices;
	}

	/**
	 * Strict parse used by getTask: the first duplicate, unknown device or missing incremental
	 * adds one error and throws WebDisplayErrorException. Storage failures throw WebException
	 * instead.
	 */
	protected Vector parseDeviceIncrementalList(Set backupSet, String list)
			throws WebException, WebDisplayErrorException {
		Vector result = new Vector(2);
		Vector partitions = new Vector();
		Vector disks = new Vector();
		BaseDevice device = null;
		HashMap seen = new HashMap();
		String[] deviceStrings = getDeviceIncrementalStrings(list);
		for (int i = 0;; i++) {
			if (i >= deviceStrings.length) {
				break;
			}
			RestoreDevices restoreDevices = parseDeviceIncrementalString(backupSet.getSetID(), deviceStrings[i]);
			String fromDev = restoreDevices.getFromDev();
			long incrementalID = restoreDevices.getIncrementalID();
			if (seen.containsKey(fromDev)) {
				this.errors.addError(strings[0], strings[3]);
				throw new WebDisplayErrorException();
			}
			try {
				device = PeerClientFactory.getPeerClientFactory().getBaseDevicePeerClient().doGetBaseDeviceByPK(fromDev,
						this.host);
			} catch (OMException e) {
				throw new WebException(strings[2]);
			} catch (OMNotFoundException e) {
				this.errors.addError(strings[0], strings[1] + fromDev);
				throw new WebDisplayErrorException();
			}
			try {
				// only checks that the incremental exists for this set and device
				PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(incrementalID,
						backupSet, device);
			} catch (OMException e) {
				throw new WebException(strings[33]);
			} catch (OMNotFoundException e) {
				this.errors.addError(strings[0], strings[32] + incrementalID);
				throw new WebDisplayErrorException();
			}
			seen.put(fromDev, new Long(incrementalID));
			// device cannot be null here, because every failed lookup above has already thrown.
			if (device.isPartition()) {
				partitions.add(restoreDevices);
			} else if (device.isDisk()) {
				disks.add(restoreDevices);
			}
		}
		result.add(0, disks);
		result.add(1, partitions);

		return result;
	}

	protected String[] getDeviceIncrementalStrings(String list) {
		// StringUtils.split treats the separator argument as a set of characters and leaves out
		// empty tokens.
		return StringUtils.split(list, "");
	}

	@Override
	public String getTaskOptionTemplateName() {
		return strings[40];
	}

	@Override
	public void validateTaskIsPossible() {
	}

	@Override
	protected int[] getRequiredPermissions() {
		// Also used by validateAlternateHost to check the user's rights on the chosen alternate
		// host.
		return RestoreTask.REQUIRED_PERMISSIONS;
	}

	@Override
	protected boolean isDefaultSave() {
		return false;
	}

	/**
	 * Table of 42 message and parameter-key strings, filled once in the static initializer.
	 * Methods above refer to its entries by index.
	 */
	private static final String[] strings = new String[42];

	static {
		for (int i = 0; i < strings.length; i++) {
			strings[i] = decode("");
		}
	}

	// XORs each character with a repeating five-value key
	private static String decode(String s) {
		// toCharArray returns a fresh array, so the input string is never changed. The result is
		// interned, so equal decoded strings share one instance.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends only on the position modulo 5. For example, index 7 gives 7 % 5 = 2
			// and uses the third value. Since XOR undoes itself, running decode twice returns the
			// input.
			switch (i % 5) {
			case 0:
				key = 43;
				break;
			case 1:
				key = 32;
				break;
			case 2:
				key = 1;
				break;
			case 3:
				key = 44;
				break;
			default:
				key = 20;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.worker.AgentBackupWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import java.security.spec.RSAPublicKeySpec;

import org.apache.log4j.Logger;

/**
 * 
 * This model object represents a server, referred to as a "host" by the OM.
 * Hosts contain information about the type of host, the usage and quota for the
 * host, and public key information.
 * 
 * Hosts are associated with a {@link Volume}.
 * 
 * @see Volume
 */
public class Host extends BaseHost implements Option, LimitedResource {
	static {
		lookupStrings = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };
	}
	/**
	 * 
	 */
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(Host.class.getName());

	public static final String WINDOWS_HOST_TYPE_LABEL = decode("");

	public static final String LINUX_HOST_TYPE_LABEL = decode("");

	public static final String UNKNOWN_HOST_TYPE_LABEL = decode("");

	public static final String LINUX_CONTROL_PANEL_HOST_TYPE_LABEL = decode("");

	/**
	 * Defines the API given type of the Object.
	 */
	public static final String LIMITED_RESOURCE_TYPE = decode("");

	private static final String[] lookupStrings;

	protected Host(UUID _aUUID) {
		super(_aUUID);
		init();
	}

	/**
	 * Constructor
	 * 
	 * @param associatedVolume
	 *            the volume of which this host is associated.
	 * @param hostName
	 *            the hostname
	 * @param diskUsage
	 *            the current disk usage usage.
	 * @param hostType
	 *            the type of host: 0 for Linux, 1 for Windows.
	 * @param quota
	 *            the associated disk quota.
	 * @see BaseHost
	 */
	public Host(Volume associatedVolume, String hostName, int diskUsage, int hostType, Quota quota) {
		super(associatedVolume, hostName, diskUsage, hostType, quota);
		init();
	}

	/**
	 * Common Constructor
	 * 
	 * @param associatedVolume
	 *            the volume of which this host is associated.
	 * @param hostName
	 *            the hostname
	 * @param diskUsage
	 *            the current disk usage usage.
	 * @param hostType
	 *            the type of host: 0 for Linux, 1 for Windows.
	 * @param quota
	 *            the associated disk quota.
	 * @param description
	 *            text describing the host, if any. May result in an empty string
	 *            entry.
	 * @see BaseHost
	 */
	public Host(Volume associatedVolume, String hostName, int diskUsage, int hostType, Quota quota,
			String description) {
		super(associatedVolume, hostName, diskUsage, hostType, quota, description);
		init();
	}

	/**
	 * Constructor. Uses the default value for diskUsage.
	 * 
	 * @param associatedVolume
	 *            the volume of which this host is associated.
	 * @param hostName
	 *            the hostname
	 * @param hostType
	 *            the type of host: 0 for Linux, 1 for Windows.
	 * @param quota
	 *            the associated disk quota.
	 * @see BaseHost
	 */
	public Host(Volume associatedVolume, String hostName, int hostType, Quota quota) {
		super(associatedVolume, hostName, hostType, quota);
		init();
	}

	/**
	 * Constructor. Used the default diskUsage value.
	 * 
	 * @param associatedVolume
	 *            the volume of which this host is associated.
	 * @param hostName
	 *            the hostname
	 * @param hostType
	 *            the type of host: 0 for Linux, 1 for Windows.
	 * @param quota
	 *            the associated disk quota.
	 * @param description
	 *            text describing the host, if any. May result in an empty string
	 *            entry.
	 * @see BaseHost
	 */
	public Host(Volume associatedVolume, String hostName, int hostType, Quota quota, String description) {
		super(associatedVolume, hostName, hostType, quota, description);
		init();
	}

	private void init() {

	}

	/**
	 * Determines if the current host has the Linux host type (0).
	 * 
	 * @return <code>true</code> if the host is a Linux host, <code>false</code>
	 *         otherwise.
	 */
	public boolean isLinuxHost() {
		return hostType == 0;
	}

	/**
	 * Determines if the current host has the Windows host type (1).
	 * 
	 * @return <code>true</code> if the host is a Windows host, <code>false</code>
	 *         otherwise.
	 */
	public boolean isWindowsHost() {
		return hostType == 1;
	}

	/**
	 * This method determines if the current host has any quota.
	 * 
	 * @return <code>true</code> if the quota is not unlimited,
	 *         <code>false</code> otherwise.
	 * 
	 * @see Quota#isUnlimited()
	 */
	public boolean hasQuota() {
		return !quota.isUnlimited();
	}

	/**
	 * Returns the label for the current host, if the label is known, and a
	 * statement regarding the host being unknown otherwise.
	 * 
	 * @return host type label, or an unknown host type message.
	 * 
	 * @see BaseHost#getHostType()
	 * @see #hostTypeToString(int)
	 * @see #LINUX_HOST_TYPE_LABEL
	 * @see #WINDOWS_HOST_TYPE_LABEL
	 * @see #UNKNOWN_HOST_TYPE_LABEL
	 */
	public String getHostTypeLabel() {
		return hostTypeToString(hostType);
	}

	/**
	 * Produces a string describing the type, if known, and a statement regarding
	 * the host being unknown otherwise.
	 * 
	 * @param type
	 *            the type of host.
	 * @return <code>LINUX_HOST_TYPE_LABEL</code> if <code>type</code> is 0,
	 *         <code>WINDOWS_HOST_TYPE_LABEL</code> if <code>type</code> is 1.
	 *         Otherwise, <code>UNKNOWN_HOST_TYPE_LABEL</code>
	 * 
	 * @see #LINUX_HOST_TYPE_LABEL
	 * @see #WINDOWS_HOST_TYPE_LABEL
	 * @see #UNKNOWN_HOST_TYPE_LABEL
	 */
	public static String hostTypeToString(int type) {
		if (type == 0) {
			return LINUX_HOST_TYPE_LABEL;
		} else if (type == 1) {
			return WINDOWS_HOST_TYPE_LABEL;
		} else {
			return UNKNOWN_HOST_TYPE_LABEL;
		}
	}

	/**
	 * Given the current disk usage, produce a string with a friendly reading.
	 * 
	 * @return friendly string showing the disk usage.
	 * 
	 * @see BaseHost#getDiskUsage()
	 * @see Quota#getFriendlyDiskString(long)
	 */
	public String getDiskUsageString() {
		return Quota.getFriendlyDiskString(this.diskUsage);
	}

	/**
	 * Checks whether at least one {@link Set} is available for this host.
	 * 
	 * @return <code>true</code> if there is at least one set.
	 * 
	 * @throws OMException
	 *             if the OM suffers an abnormal error.
	 */
	public boolean hasSet() throws OMException {
		return this.getSetCount() > 0;
	}

	/**
	 * Checks the number of {@link Set} objects available.
	 * 
	 * @return the number of {@link Set} objects available. Can return 0.
	 * 
	 * @throws OMException
	 *             if the OM suffers an abnormal error.
	 */
	public int getSetCount() throws OMException {
		int totalRecordsAvailable = 0;
		try {
			// The caller probably does not need the entire total set. So avoid
			// loading everything.
			totalRecordsAvailable = PeerClientFactory.getPeerClientFactory().getSetPeerClient()
					.doGetAllHost(this, 0, 1).getTotalRecordsAvailable();
		} catch (OMNotFoundException e) {
			totalRecordsAvailable = 0;
		}

		return totalRecordsAvailable;
	}

	/**
	 * Load, and return the the active {@link Set} associated with the current
	 * host.
	 * 
	 * @return the active {@link Set} associated with the current host.
	 * 
	 * @throws OMException
	 *             if the OM suffers an abnormal error.
	 * @throws OMNotFoundException
	 *             if no active {@link Set} is associated with this host.
	 */
	public Set getActiveSet() throws OMException, OMNotFoundException {
		Set _aSet = null;
		if (hasActiveSet()) {
			_aSet = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(this.lastSetID, this);
		} else {
			throw Peer.getOMNFE();
		}
		return _aSet;
	}

	/**
	 * 
	 * This method checks that a host has finished a backup task by checking if
	 * the lastBackupTaskFinishTime field is set or not.
	 * 
	 * @return <code>true</code> if the host has finished a backup task,
	 *         <code>false</code> otherwise.
	 */
	public boolean hasFinishedBackupTask() {
		return this.getLastBackupTaskFinishTime() != null;
	}

	public String getValue() {

		return this.hostID.toString();
	}

	public String getLabel() {
		return this.hostName;
	}

	public boolean equals(Object obj) {
		boolean result = false;
		if (obj == null) {
			result = false;
		} else if (!(obj instanceof Host)) {
			result = false;
		} else {
			Host other = (Host) obj;
			if (this.getHostID() == null) {
				if (other.getHostID() == null)
					result = true;
				else
					result = false;
			} else if (this.getHostID().equals(other.getHostID()))
				result = true;
		}

		if (logger.isDebugEnabled())
			logger.debug(lookupStrings[4] + obj + lookupStrings[2] + this + lookupStrings[3] + result);

		return result;
	}

	public int hashCode() {
		if (hostID == null)
			return 0;
		else
			return this.hostID.hashCode();
	}

	/**
	 * Partition resizing is only supported on linux hosts
	 */
	public boolean isResizableFS() {
		return isLinuxHost();
	}

	// File system checks are only supported on linux hosts
	public boolean isCheckableFS() {
		return isLinuxHost();
	}

	public boolean isRebootable() {
		return isLinuxHost();
	}

	public boolean isMakeSwapable() {
		return isLinuxHost();
	}

	@Override
	public void refresh() throws OMException, OMNotFoundException {

		super.refresh();
	}

	@Override
	public long getUsage() {
		return this.getDiskUsage();
	}

	@Override
	public void loadUsageAndQuota() throws ServerException {

		Host hostTemplate = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doLoadUsageAndQuota(this);
		this.setDiskUsage(hostTemplate.getDiskUsage());
		this.setQuota(hostTemplate.getQuota());
	}

	@Override
	public void updateUsage(long change) throws ServerException {
		if (change != 0) {
			PeerClientFactory.getPeerClientFactory().getHostPeerClient().doChangeUsage(this, change);
			this.setDiskUsage(this.diskUsage + change);
		}
	}

	@Override
	public String getType() {
		return LIMITED_RESOURCE_TYPE;
	}

	@Override
	public Object getIdentifier() {
		return this.getHostID();
	}

	public void updatePublicKey(RSAPublicKeySpec keySpec) throws OMException, OMNotFoundException {
		this.setModulus(keySpec.getModulus());
		this.setPublicExponent(keySpec.getPublicExponent().longValue());
		this.setHostInitDone(true);
		PeerClientFactory.getPeerClientFactory().getHostPeerClient().doUpdatePublicKey(this);
	}

	/**
	 * Sync the Host disk usage with the sets, then reload the usage and quota of
	 * this host.
	 * 
	 * @throws ServerException
	 */
	public void syncDiskUsageWithSets() throws ServerException {
		PeerClientFactory.getPeerClientFactory().getHostPeerClient().doSyncDiskUsageWithSets(this);
		this.loadUsageAndQuota();
	}

	public boolean getAdjustedValueForControlPanelModuleEnabled() throws KeyException {
		return isControlPanelModuleEnabled()
				&& KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L)
				&& this.getVolume().isControlPanelModuleEnabled();
	}

	public String getRebootCmd() {
		String n = lookupStrings[0];
		if (this.isLinuxHost()) {
			n = AgentBackupWorker.REBOOT_COMMAND;
		}
		return n;
	}

	public String getMkswapCmd() {
		String n = lookupStrings[0];
		if (this.isLinuxHost()) {
			n = AgentBackupWorker.MKSWAP_COMMAND;

		}
		return n;
	}

	public Object[] toArray() {
		return new Object[] { getHostID().toString(), getHostName(), new Integer(getHostType()),
				getVolume().getVolumeID().toString(), new Boolean(isEnabled()),
				new Boolean(isControlPanelModuleEnabled()),
				getQuota() == null ? new Long(-1) : new Long(getQuota().getQuota()), new Long(getDiskUsage()) };
	}

	public String getFriendlyName() {
		return this.getType() + lookupStrings[1] + this.getHostName() + "";
	}

	/**
	 * Reverses the XOR obfuscation of the string constants.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 116;
				break;
			case 1:
				key = 24;
				break;
			case 2:
				key = 71;
				break;
			case 3:
				key = 124;
				break;
			default:
				key = 24;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}

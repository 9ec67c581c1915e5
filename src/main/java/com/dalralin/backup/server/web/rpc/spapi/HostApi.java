package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.keycheck.client.LicenseFeatureExceededException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserHostPermissions;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.DeleteHostTask;
import com.dalralin.backup.server.task.HostLogCleanupTask;
import com.dalralin.backup.server.web.download.TaskFactory;
import com.dalralin.backup.server.web.screens.BrowserScreens.ScreenState;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class HostApi extends BaseApi {
    private static final String strings[];

	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[55];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int pos = 0;
			// XOR each character with a rotating five-value key
			if (chars.length > 0) do {
				int key;
				switch (pos % 5) {
					case 0:
						key = 30;
						break;
					case 1:
						key = 119;
						break;
					case 2:
						key = 121;
						break;
					case 3:
						key = 10;
						break;
					default:
						key = 64;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
				pos++;
			} while (pos < chars.length);
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
	}

	private static Logger logger = Logger.getLogger(HostApi.class.getName());

	/**
	 * Add a new host to server.
	 *
	 * @param hostName name of host to add
	 * @param hostDescription description of host to add
	 * @param hostType type of host to add
	 * @param preferredVolumeID id of the preferred volume
	 * @param startHostDiscovery currently ignored
	 * @param quotaBytes quota of the host
	 * @return the id of the newly created host.
	 * @throws ServerException
	 */
	public String addHostWithDescription(String hostName, String hostDescription, int hostType, String preferredVolumeID, boolean startHostDiscovery, double quotaBytes) throws ServerException {

		requireCanAddHost();

		// Validate host name first
		validateHostName(hostName, true);
		// Validate host type next
		validateHostType(hostType);
		// Validate description next
		validateDescription(hostDescription);
		// Validate quota last
		validateQuota(quotaBytes);

		// Load volume used
		loadVolume(preferredVolumeID);

		if (!user.canUseVolume(volume)) {
			throw new ServerException("" + user.getUsername() + strings[45] + volume.getVolumeName() + (strings[11]));
		}

		host = new Host(volume, hostName, hostType, new Quota(new Long((long) quotaBytes).longValue()), hostDescription);

		// Update host license allocations
		storeHost(host, true, true);

		// Add the host permissions
		addUserHostPermissions(user, host, true, true, true, true, true);

		// Allocate log cleanup task
		boolean performLogCleanup =  HostLogCleanupTask.getCreateLogCleanupTaskForNewHosts();
		if (performLogCleanup){
			
			final ScheduledTask st = new ScheduledTask(strings[44], host, new HostLogCleanupTask(), ScheduledTask.createDefaultWeeklyRecurrence(), true);
			st.setCreatedBy(this.user.getUsername());
			st.setLastEditedBy(this.user.getUsername());
			try {
				st.save();
			} catch (OMException e) {
				logger.error(strings[43] + host.getHostName() + strings[11]);
			}	
		}		

		return host.getHostID().toString();
	}

	/**
	 * Add a host and set its description to the hostname.
	 *
	 * @param hostName
	 * @param hostType
	 * @param preferredVolumeID
	 * @param startHostDiscovery
	 * @return
	 * @throws ServerException
	 */
	public String addHost(String hostName, int hostType, String preferredVolumeID, boolean startHostDiscovery, double quotaBytes) throws ServerException {
		return addHostWithDescription(hostName, hostName, hostType, preferredVolumeID, startHostDiscovery, quotaBytes);
	}

	/**
	 * Add a Linux host to server.
	 *
	 * @param hostName
	 * @param preferredVolumeID
	 * @param startHostDiscovery
	 */

	public String addLinuxHost(String hostName, String preferredVolumeID, boolean startHostDiscovery, double quotaBytes) throws ServerException {
		return addHost(hostName, 0, preferredVolumeID, startHostDiscovery, quotaBytes);
	}

	/**
	 * Add a Linux host to server and set a description.
	 * 
	 * @param hostName
	 * @param hostDescription
	 * @param preferredVolumeID
	 * @param startHostDiscovery
	 */

	public String addLinuxHostWithDescription(String hostName, String hostDescription, String preferredVolumeID, boolean startHostDiscovery, double quotaBytes) throws ServerException {
		return addHostWithDescription(hostName, hostDescription, 0, preferredVolumeID, startHostDiscovery, quotaBytes);
	}

	/**
	 * Add a Windows host to server.
	 *
	 * @param hostName
	 * @param preferredVolumeID
	 * @param startHostDiscovery
	 */

	public String addWindowsHost(String hostName, String preferredVolumeID, boolean startHostDiscovery, double quotaBytes) throws ServerException {
		return addHost(hostName, 1, preferredVolumeID, startHostDiscovery, quotaBytes);
	}

	/**
	 * Add a Windows host to server and set a description.
	 * 
	 * @param hostName
	 * @param hostDescription
	 * @param preferredVolumeID
	 * @param startHostDiscovery
	 */

	public String addWindowsHostWithDescription(String hostName, String hostDescription, String preferredVolumeID, boolean startHostDiscovery, double quotaBytes) throws ServerException {
		return addHostWithDescription(hostName, hostDescription, 1, preferredVolumeID, startHostDiscovery, quotaBytes);
	}

	/**
	 * Add a unknown to host to server.
	 *
	 * @param hostName
	 * @param preferredVolumeID
	 * @param startHostDiscovery
	 */

	public String addUnknownHost(String hostName, String preferredVolumeID, boolean startHostDiscovery, double quotaBytes) throws ServerException {
		return addHost(hostName, -1, preferredVolumeID, startHostDiscovery, quotaBytes);
	}

	/**
	 * Add an unknown host to server and set a description.
	 * 
	 * @param hostName
	 * @param hostDescription
	 * @param preferredVolumeID
	 * @param startHostDiscovery
	 */

	public String addUnknownHostWithDescription(String hostName, String hostDescription, String preferredVolumeID, boolean startHostDiscovery, double quotaBytes) throws ServerException {
		return addHostWithDescription(hostName, hostDescription, -1, preferredVolumeID, startHostDiscovery, quotaBytes);
	}

	/**
	 * Delete a host from the server.
	 *
	 * @param hostID id of host to delete
	 */

	public long deleteHost(String hostID) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		host.setDeleted(true);
		try {
			host.save();
		} catch (OMException e) {
			throw new ServerException(strings[0], e);
		}
		DeleteHostTask deleteHostTask = new DeleteHostTask(host);
		try {
			return CrontabClientFactory.getCrontabClient().newTask(null, deleteHostTask, null, user.getUsername(), null);
		} catch (CronException e) {
			throw new ServerException(strings[1], e);
		}
	}

	/**
	 * Add a user to a host.
	 * 
	 * @param hostID
	 * @param userID
	 * @param fullControl
	 * @param admin
	 * @param restore
	 * @param backup
	 * @return
	 */
	public int addUser(String hostID, String userID, boolean fullControl, boolean admin, boolean restore, boolean backup, boolean canChangeQuota) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		User addingUser = getUserByID(userID);
		addUserHostPermissions(addingUser, host, fullControl, admin, restore, backup, canChangeQuota);
		return 1;
	}

	/**
	 * Add a backup user with full control.
	 * 
	 * @param hostID
	 * @param userID
	 * @return
	 */
	public int addFullControlUser(String hostID, String userID) throws ServerException {
		return addUser(hostID, userID, true, true, true, true, true);
	}

	/**
	 * Add a backup user with admin permissions.
	 * 
	 * @param hostID
	 * @param userID
	 * @return
	 */
	public int addAdmin(String hostID, String userID) throws ServerException {
		return addUser(hostID, userID, false, true, true, true, true);
	}

	/**
	 * Add a backup user with restore permissions.
	 * 
	 * @param hostID
	 * @param userID
	 * @return
	 */
	public int addRestoreUser(String hostID, String userID) throws ServerException {
		return addUser(hostID, userID, false, false, true, false, false);
	}

	/**
	 * Add a backup user with backup permissions.
	 * 
	 * @param hostID
	 * @param userID
	 * @return
	 */
	public int addBackupUser(String hostID, String userID) throws ServerException {
		return addUser(hostID, userID, false, false, false, true, false);
	}

	/**
	 * Remove a user from host.
	 * 
	 * @param hostID
	 * @param userID
	 * @return int result (1 = success)
	 * @throws ServerException
	 */
	public int removeUser(String hostID, String userID) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		User removingUser = getUserByID(userID);
		removeUserHostPermissions(removingUser, host);
		return 1;
	}

	/**
	 * Get an array of host ID's that are available to current user.
	 *
	 * @return an array of host ID's.
	 */

	public String[] getHostIds() throws ServerException, OMNotFoundException {
		int i=controlFlag;
		Records lst = null;
		try {
		    if (user.isSuperUser()) {
				lst = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(0, Integer.MAX_VALUE);
				if (i!=0) {
					lst = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllByUser(user.getUserID(), 0, Integer.MAX_VALUE);
				}
			} else {
				lst = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllByUser(user.getUserID(), 0, Integer.MAX_VALUE);
			}
			String[] retStr = new String[lst.size()];
			int i2 = 0;
			Iterator iterator=lst.iterator();
			do {
				if(!iterator.hasNext()) {
					break;
				}
				Host h = (Host) iterator.next();
				retStr[i2++] = h.getHostID().toString();
				if(i!=0){
					break;
				}
			} while(true);

			return retStr;
		} catch (OMException e) {
			throw new ServerException(strings[48] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(strings[47], e);
		}
	}

	/**
	 * Get an array of host ID's that are available to user.
	 *
	 * @param volumeID id of volume to get host ID's from
	 * @return an array of host ID's.
	 */

	public String[] getHostIdsByVolume(String volumeID) throws ServerException, OMNotFoundException {
		int i = controlFlag;
		Records lst = null;
		ArrayList retlst = new ArrayList();
		loadVolume(volumeID);
		try {
			lst = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByVolume(volume, 0, Integer.MAX_VALUE);
			Host vol=null;
			Iterator iterator = lst.iterator();
			do{
				if(!iterator.hasNext()){
					break;
				}
				vol = (Host) iterator.next();
				if (user.hasAnyPermissionsOnHost(vol)){
					retlst.add(vol.getHostID().toString());
				}
				if(i != 0){
					break;
				}
			} while(true);
			String retStr[] = new String[retlst.size()];
			int i2=0;
			iterator = retlst.iterator();
			do  {
				if(!iterator.hasNext()) {
					break;
				}
				retStr[i2++] = (String) iterator.next();
				if(i != 0) {
					break;
				}
			} while(true);
			return retStr;
		} catch (OMException e) {
			throw new ServerException(strings[48] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(strings[47], e);
		}
	}

	/**
	 * Get a host from server.
	 *
	 * @param hostID host ID
	 * @return an array of host attributes.
	 */

	public Object[] getHost(String hostID) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		return host.toArray();
	}

	public Hashtable getHostAsMap(String hostID) throws ServerException {
		int i=controlFlag;
		loadHost(hostID);
		requireAdmin();
		String strLastBackupFinishTime = "";
		if (host.getLastBackupTaskFinishTime() != null) {
			strLastBackupFinishTime = DateFormats.getDateFormat().format(host.getLastBackupTaskFinishTime());
		}

		Hashtable retMap = new Hashtable();
		retMap.put(strings[26], host.getHostName());
		retMap.put(strings[21], host.getHostID().toString());
		retMap.put(strings[20], host.getHostType());
		retMap.put(strings[31], host.getDescription());
		retMap.put(strings[16], host.getQuota().getQuota());
		retMap.put(strings[30], host.getRemotePort());
		retMap.put(strings[29], host.getTimeout());
		retMap.put(strings[17], host.getDiskUsage());
		retMap.put(strings[19], strLastBackupFinishTime);
		retMap.put(strings[25], host.getLastBackupTaskFinishState());
		retMap.put(strings[24], host.getLastBackupTaskTaskRunID());
		retMap.put(strings[18], host.getVolume().getVolumeID().toString());
		retMap.put(strings[28], host.isControlPanelModuleEnabled());
		retMap.put(strings[27], host.isMySQLBackupModuleEnabled());
		retMap.put(strings[22], host.isEnabled());
		retMap.put(strings[23], host.isHostInitDone());
		if(i!=0){
			i=ScreenState.counter;
			i++;
			ScreenState.counter=i;
		}
		return retMap;
	}

	/**
	 * Get host information from hostname.
	 *
	 * @param hostname for which to return the Host
	 * @return an array of host attributes.
	 */

	public Object[] getHostByHostname(String hostname) throws ServerException {
		try {
			host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByHostName(hostname);
		} catch (OMException e) {
			throw new ServerException(strings[13] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(strings[14], e);
		}
		requireAdmin();
		return host.toArray();
	}

	/**
	 * Get host information from hostDescription.
	 *
	 * @param hostDescription for which to return the Host
	 * @return an array of host attributes.
	 */
	public Object[] getHostByDescription(String hostDescription) throws ServerException {
		try {
			host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByDescription(hostDescription);
		} catch (OMException e) {
			throw new ServerException(strings[13] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(strings[14], e);
		}
		requireAdmin();
		return host.toArray();
	}

	/**
	 * Get host name.
	 *
	 * @param hostID host ID
	 * @return host name
	 */

	public String getHostname(String hostID) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		return host.getHostName();
	}

	/**
	 * Set host name.
	 *
	 * @param hostID host ID
	 * @param hostName host name
	 * @return old host name
	 */

	public String setHostname(String hostID, String hostName) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		String oldHostName = host.getHostName();
		validateHostName(hostName, !oldHostName.equals(hostName));
		host.setHostName(hostName);
		storeHost(host, false, false);
		return oldHostName;
	}

	/**
	 * Get host description.
	 *
	 * @param hostID host ID
	 * @return host description
	 */

	public String getDescription(String hostID) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		return host.getDescription();
	}

	/**
	 * Set host description.
	 *
	 * @param hostID host ID
	 * @param hostDescription human host description
	 * @return old host description
	 */

	public String setDescription(String hostID, String hostDescription) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		validateDescription(hostDescription);
		String oldHostDescription = host.getDescription();
		host.setDescription(hostDescription);
		storeHost(host, false, false);
		return oldHostDescription;
	}

	/**
	 * Get if host is enabled.
	 *
	 * @param hostID host ID
	 * @return if host enabled
	 */

	public boolean isEnabled(String hostID) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		return host.isEnabled();
	}

	/**
	 * Set if host is enabled.
	 *
	 * @param hostID host ID
	 * @param hostEnabled if host enabled
	 * @return old host enabled
	 */

	public boolean setEnabled(String hostID, boolean hostEnabled) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		boolean oldHostEnabled;
		oldHostEnabled = host.isEnabled();
		host.setEnabled(hostEnabled);
		storeHost(host, false, false);
		return oldHostEnabled;
	}

	/**
	 * Get ControlPanel Module setting for host.
	 *
	 * @param hostID host ID
	 * @return true if the control panel module is enabled
	 */

	public boolean isControlPanelModuleEnabled(String hostID) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		return host.isControlPanelModuleEnabled();
	}

	/**
	 * Set ControlPanel Module setting for host.
	 *
	 * @param hostID host ID
	 * @param hostControlPanelEnabled new state of the control panel module
	 * @return old state of the control panel module
	 */

	public boolean setControlPanelModuleEnabled(String hostID, boolean hostControlPanelEnabled) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		if (hostControlPanelEnabled) {
			try {
				if (!host.isLinuxHost()) {
					throw new ServerException(HostApi.strings[5] + Host.hostTypeToString(0) + HostApi.strings[8]);
				}
				if (!KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L)) {
					throw new ServerException(HostApi.strings[4]);
				}
				if (volume != null) {
					if (!volume.isControlPanelModuleEnabled()) {
						throw new ServerException(HostApi.strings[7] + volume.getVolumeName() + (""));
					}
				} 
			} catch (KeyException e) {
				throw new ServerException(HostApi.strings[6]);
			}
		}
		boolean oldState = host.isControlPanelModuleEnabled();
		host.setControlPanelModuleEnabled(hostControlPanelEnabled);
		storeHost(host, false, false);
		return oldState;
	}

	/**
	 * Get CDP for MySQL Add-on Module setting for host.
	 *
	 * @param hostID host ID
	 * @return true if the CDP for MySQL add-on is enabled
	 */

	public boolean isCdpForMySqlAddonEnabled(String hostID) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		return host.isMySQLBackupModuleEnabled();
	}

	/**
	 * Set CDP for MySQL Add-on for host.
	 *
	 * @param hostID host ID
	 * @param hostMySQLEnabled new state of backup module
	 * @return old state of backup module
	 */

	public boolean setCdpForMySqlAddonEnabled(String hostID, boolean hostMySQLEnabled) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		boolean oldState = host.isMySQLBackupModuleEnabled();
		host.setMySQLBackupModuleEnabled(hostMySQLEnabled);
		storeHost(host, false, (oldState != hostMySQLEnabled));
		return oldState;
	}

	/**
	 * Get host type.
	 *
	 * @param hostID host ID
	 * @return host type
	 */

	public int getHostType(String hostID) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		return host.getHostType();
	}

	/**
	 * Set host type.
	 *
	 * @param hostID host ID
	 * @param hostType int host type
	 * @return old host type
	 */

	public int setHostType(String hostID, int hostType) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		int oldHostType = host.getHostType();
		validateHostType(hostType);
		host.setHostType(hostType);
		storeHost(host, oldHostType != hostType, false);
		return oldHostType;
	}

	/**
	 * Set host type to linux.
	 *
	 * @param hostID host ID
	 * @return old host type
	 */

	public int setLinuxHostType(String hostID) throws ServerException {
		return setHostType(hostID, 0);
	}

	/**
	 * Set host type to windows.
	 *
	 * @param hostID host ID
	 * @return old host type
	 */

	public int setWindowsHostType(String hostID) throws ServerException {
		return setHostType(hostID, 1);
	}

	/**
	 * Get host quota.
	 *
	 * @param hostID host ID
	 * @return the quota
	 */

	public long getQuota(String hostID) throws ServerException {
		loadHost(hostID);
		if (!user.canChangeQuotaOnHost(host)) {
			throw new ServerException("" + user.getUsername() + strings[46] + host.getHostName() + strings[11]);
		}
		return host.getQuota().getQuota();
	}

	/**
	 * Set host quota.
	 *
	 * @param hostID host ID
	 * @param newQuota new quota
	 * @return the old quota
	 */

	public long setQuota(String hostID, double newQuota) throws ServerException {
		loadHost(hostID);
		if (!user.canChangeQuotaOnHost(host)) {
			throw new ServerException("" + user.getUsername() + strings[12] + host.getHostName() + strings[11]);
		}
		validateQuota(newQuota);
		long oldQuota = host.getQuota().getQuota();
		host.setQuota(new Quota(new Long((long)newQuota).longValue()));
		storeHost(host, false, false);
		return oldQuota;
	}

	/**
	 * Check if host discovery has finished.
	 *
	 * @param hostID host ID
	 * @return true if host discovery has finished
	 */

	public boolean isHostDiscoveryFinished(String hostID) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		return host.isHostInitDone();
	}

	/**
	 * Get remote port for host.
	 *
	 * @param hostID host ID
	 * @return the host remote port
	 */

	public int getRemotePort(String hostID) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		return host.getRemotePort();
	}

	/**
	 * Set remote port for host.
	 *
	 * @param hostID host ID
	 * @param remotePort int connection remote port
	 * @return the old remote port
	 */

	public int setRemotePort(String hostID, int remotePort) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		int oldRemotePort = host.getRemotePort();
		host.setRemotePort(remotePort);
		storeHost(host, false, false);
		return oldRemotePort;
	}

	/**
	 * Get timeout for host.
	 *
	 * @param hostID host ID
	 * @return the host timeout
	 */

	public int getTimeout(String hostID) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		return host.getTimeout();
	}

	/**
	 * Set timeout for host.
	 *
	 * @param hostID host ID
	 * @param timeout timeout of connection
	 * @return the old timeout
	 */

	public int setTimeout(String hostID, int timeout) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		int oldTimeout = host.getTimeout();
		host.setTimeout(timeout);
		storeHost(host, false, false);
		return oldTimeout;
	}

	/**
	 * Get last finished backup task info, all as strings.
	 * [0] = run state
	 * [1] = finish time
	 * [2] = task run ID
	 * Empty strings if the host has no finished backup task.
	 *
	 * @param hostID host ID
	 * @return the info array
	 */

	public Object[] getLastFinishedBackupTaskInfo(String hostID) throws ServerException {
		loadHost(hostID);
		requireAdmin();

		if (host.hasFinishedBackupTask()) {
			return new String[]{TaskRun.runStateToString(host.getLastBackupTaskFinishState()), DateFormats.getDateFormat().format(host.getLastBackupTaskFinishTime()), Long.toString(host.getLastBackupTaskTaskRunID())};
		} else {
			return new String[]{"", "", ""};
		}
	}

	/*
	 * Discover agent configuration.
	 * Returns the ID of the scheduled discovery task.
	 *
	 * @param hostID host ID
	 * @return task ID
	 */

	public double runHostDiscovery(String hostID) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		return scheduleHostDiscovery();
	}

	/************************************
	 * Internal helper functions
	 ***********************************/

	/*
	 * Schedule the host discovery task.
	 * Returns the ID of the scheduled task.
	 *
	 * @return task ID
	 */

	protected long scheduleHostDiscovery() throws ServerException {
		ScheduledTask st;
		st = TaskFactory.createHostDiscoveryTask(host);
		try {
			st.save();
		} catch (OMException e) {
			throw new ServerException(strings[10] + getMessage(e), e);
		}
		return CrontabClientFactory.getCrontabClient().newTask(st.getHost(), st.getClonedTask(), st, user.getUsername(), null);
	}

	/**
	 * Store the host and perform license accounting.
	 *
	 * @param host host
	 * @param hostTypeChanged if we need to reaccount host type
	 * @param mysqlBackupModuleChanged if we need to reaccount mysql backup module
	 * @throws ServerException
	 */
	protected void storeHost(Host host, boolean hostTypeChanged, boolean mysqlBackupModuleChanged) throws ServerException {
		try {
			if (hostTypeChanged) {
				if (volume.isFull(host.getHostType())) {
					throw new ServerException(strings[35] + volume.getVolumeName() + (strings[34]) + Host.hostTypeToString(host.getHostType()) + (""));
				}
			}

			if (mysqlBackupModuleChanged) {
				if (host.isMySQLBackupModuleEnabled()) {
					if (host.getHostType() != 0) {
						throw new ServerException(strings[37] + Host.hostTypeToString(0) + (HostApi.strings[8]));
					} else {
						if (!volume.isMaxCdpForMySqlAddonsUnlimited()) {
							if (volume.getCdpForMySqlAddonsCount() + 1 > volume.getMaxCdpForMySqlAddons()) {
								throw new ServerException(strings[38] + volume.getVolumeName() + (""));
							}
						}
					}
				}
			}

			// Reflect license allocations
			if (!KeyCheckClientFactory.getKeyCheckClient().addAgent(host, hostTypeChanged, mysqlBackupModuleChanged)) {
				throw new ServerException(LicenseChecker.describeHostType(host.getHostType()));
			}

		} catch (KeyException e) {
			throw new ServerException(strings[36] + Host.hostTypeToString(host.getHostType()) + (strings[32]) + getMessage(e), e);
		} catch (OMException e) {
			throw new ServerException(strings[33] + getMessage(e), e);
		}catch(LicenseFeatureExceededException e2){
			throw new ServerException(e2.getMessage());
		}
	}

	/**
	 * Add UserHostPermissions for user to host.
	 *
	 * @param user the user who to add the user host permissions for
	 * @param host the host for which to create the user host permissions for
	 * @param fullControl true if user should have full control
	 * @param admin true if user should have admin control
	 * @param restore true iff user should be allowed to perform restores (includes file level snapshot)
	 * @param backup true iff user should be allowed to perform backups (includes run now backup)
	 * @throws ServerException
	 */
	protected void addUserHostPermissions(User user, Host host, boolean fullControl, boolean admin, boolean restore, boolean backup, boolean canChangeQuota) throws ServerException {
		if (user.isSuperUser()) return; // ( No permissions for super users )
		if (fullControl) {
			admin = true;
			restore = true;
			backup = true;
			canChangeQuota = true;
		}
		if (admin) {
			restore = true;
			backup = true;
		}

		UserHostPermissions uhp;
		try {
			try {
				uhp = PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doGetByPK(user.getUserID(), host.getHostID());
			} catch (OMNotFoundException e) {
				uhp = new UserHostPermissions(user, host);
			}
			uhp.setFullControl(fullControl);
			uhp.setAdmin(admin);
			uhp.setRestore(restore);
			uhp.setBackup(backup);
			uhp.setCanChangeQuota(canChangeQuota);
			uhp.save();
		} catch (OMException e) {
			throw new ServerException(strings[49] + user.getUsername() + (strings[50]) + host.getHostName() + (strings[32]) + getMessage(e), e);
		}
	}

	/**
	 * Remove UserHostPermissions for user to host.
	 *
	 * @param user the user who to remove the user host permissions for
	 * @param host the host for which to remove the user host permissions for
	 * @throws ServerException
	 */
	protected void removeUserHostPermissions(User user, Host host) throws ServerException {
		UserHostPermissions uhp;
		try {
			uhp = PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doGetByPK(user.getUserID(), host.getHostID());
			PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doDelete(uhp);
		} catch (OMNotFoundException e) {
			return;
		} catch (OMException e) {
			throw new ServerException(strings[52] + user.getUsername() + (strings[51]) + host.getHostName() + (strings[32]) + getMessage(e), e);
		}
	}

	/**
	 * Remove all UserHostPermissions for host.
	 *
	 * @param host the host for which to remove the user host permissions for
	 * @return int number deleted
	 * @throws ServerException
	 */
	protected int removeAllUserHostPermissions(Host host) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doDeleteAllByHost(host.getHostID());
		} catch (OMException e) {
			throw new ServerException(strings[54] + host.getHostName() + (strings[32]) + getMessage(e), e);
		}
	}

	/**
	 * Validate the supplies host type.
	 *
	 * @param hostType host type to validate
	 * @throws ServerException if host type is invalid.
	 */

	protected void validateHostType(int hostType) throws ServerException {
		if (!Host.isHostTypeValid(hostType)) {
			throw new ServerException(strings[3]);
		}
	}

	/**
	 * Validate the supplied host name.
	 *
	 * @param hostName  hostname to validate
	 * @param checkDup check for duplicates?
	 * @throws ServerException if host name is invalid.
	 */

	protected void validateHostName(String hostName, boolean checkDup) throws ServerException {
		if (hostName.trim().length() == 0) {
			throw new ServerException(HostApi.strings[41]);
		}
		if (checkDup) {
			if (isDuplicateHostName(hostName)) {
				throw new ServerException(HostApi.strings[40]);
			}
		}
	}

	/**
	 * Validate the supplied host quota.
	 *
	 * @param quota quota to validate
	 * @throws ServerException if quota is invalid.
	 */

	protected void validateQuota(double quota) throws ServerException {
		if (quota < 0 && quota != -1.0) {
			throw new ServerException(strings[2]);
		}
	}

	/**
	 * Returns true if a host with duplicate host name exists.
	 */

	protected boolean isDuplicateHostName(String hostName) throws ServerException {
		boolean hostExists;
		// Check if we have a host with host name matching hostName
		try {
			findHostByHostName(hostName);
			// The host exists already!
			hostExists = true;
		} catch (OMException e) {
			throw new ServerException(strings[39] + getMessage(e));
		} catch (OMNotFoundException e) {
			// The host was not found!
			hostExists = false;
		}

		if (!hostExists) {
			try {
				findHostByDescription(hostName);
				hostExists = true;
			} catch (OMException e) {
				throw new ServerException(strings[39] + getMessage(e));
			} catch (OMNotFoundException e) {
				hostExists = false;
			}
		}
		return hostExists;
	}

	/**
	 * Validate the supplied host description.
	 *
	 * @param hostDescription description to validate
	 */

	protected void validateDescription(String hostDescription) throws ServerException {
		// We require all the hosts to have a different description!
		if (isDuplicateDescription(hostDescription)) {
			throw new ServerException(strings[42]);
		}
	}

	/**
	 * Returns true if a host with duplicate host description exists.
	 */

	protected boolean isDuplicateDescription(String description) throws ServerException {
		boolean hostExists;

		// Check if we have a host with a description matching description
		try {
			findHostByDescription(description);
			hostExists = true;
		} catch (OMException e) {
			throw new ServerException(strings[53] + getMessage(e));
		} catch (OMNotFoundException e) {
			// The host was not found!
			hostExists = false;
		}

		if (!hostExists) {
			try {
				findHostByHostName(description);
				hostExists = true;
			} catch (OMException e) {
				throw new ServerException(strings[53] + getMessage(e));
			} catch (OMNotFoundException e) {
				hostExists = false;
			}
		}
		return hostExists;
	}

	/**
	 * Find a host by its description.
	 */

	protected Host findHostByDescription(String hostDesc) throws OMException, OMNotFoundException {
		if (host != null) {
			return PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByDescriptionExcludeHost(hostDesc, host);
		} else {
			return PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByDescription(hostDesc);
		}
	}

	/**
	 * Find a host by its hostname.
	 */

	protected Host findHostByHostName(String hostName) throws OMException, OMNotFoundException {
		if (host != null) {
			return PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByHostNameExcludeHost(hostName, host);
		} else {
			return PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByHostName(hostName);
		}
	}

	/**
	 * Enforce the user has admin rights on host, else throw ServerException.
	 */

	protected void requireAdmin() throws ServerException {
		if (!user.canAdminHost(host)) {
			throw new ServerException("" + user.getUsername() + (strings[9]) + host.getHostName() + (""));
		}
	}

	/**
	 * Enforce the user can add hosts, else throw ServerException.
	 */

	protected void requireCanAddHost() throws ServerException {
		if (!user.getCanAddHost()) {
			throw new ServerException("" + user.getUsername() + (strings[15]));
		}
	}
}

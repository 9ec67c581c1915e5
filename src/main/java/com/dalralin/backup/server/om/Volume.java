package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.util.DiskUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Represents a volume
 * <p/>
 * A volume is placed on top of a storage pool. A volume has a
 * <b>quota</b>, the amount of storage that is allotted on the volume.<br/>
 * <br/>
 * Volumes are limited resources:<br/>
 * the utilization of the volume is being recorded along its quota<br/>
 */
public class Volume extends BaseVolume implements Option, LimitedResource {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(Volume.class.getName());
    public static final int MIN_VOLUME_NAME_LENGTH = 3;
    /**
     * The type of limited resource
     */
    public static final String LIMITED_RESOURCE_TYPE = decodeString(decodeChars(""));
    /**
     * The task types whose schedules are restricted by schedule frequency
     */
    private static final String[] TASKS_TYPES_RESTRICTED_BY_SCHEDULE_FREQUENCY;

    static {
        TASKS_TYPES_RESTRICTED_BY_SCHEDULE_FREQUENCY = new String[3];
        TASKS_TYPES_RESTRICTED_BY_SCHEDULE_FREQUENCY[0] = decodeString(decodeChars(""));
        TASKS_TYPES_RESTRICTED_BY_SCHEDULE_FREQUENCY[1] = decodeString(decodeChars(""));
        TASKS_TYPES_RESTRICTED_BY_SCHEDULE_FREQUENCY[2] = decodeString(decodeChars(""));
    }

    protected Volume(UUID id) {
        super(id);
    }

    /**
     * Creates a new volume
     */
    public Volume(StoragePool sp, String volumeName) {
        super(sp, volumeName);
    }

    /**
     * Creates a new volume
     */
    public Volume(StoragePool sp, String volumeName, Quota quota) {
        super(sp, volumeName, quota);
    }

    /**
     * Returns whether this volume is full (no more hosts of the given type can
     * be added to this volume)
     *
     * @param hostType the host type (0 for Linux, 1 for Windows)
     * @return true if it is full, false otherwise
     */
    public boolean isFull(int hostType) {
        if (isMaxHostsUnlimited(hostType))
            return false;
        else if (getHostCount(hostType) >= getMaxHosts(hostType))
            return true;
        else
            return false;
    }

    /**
     * Returns whether this volume is full in general, for all types of hosts
     *
     * @return true if the volume is full, false otherwise
     */
    public boolean isFull() {
        return (isFull(0) && isFull(1));
    }

    /**
     * Returns the maximum number of hosts of given type
     * that are allowed on this volume
     *
     * @param hostType the host type (0 for Linux, 1 for Windows)
     * @return The maximum number of hosts
     */
    public int getMaxHosts(int hostType) {
        switch (hostType) {
            case 0:
                return getMaxLinuxTypeHosts();
            case 1:
                return getMaxWindowsTypeHosts();
        }
        return 0;
    }

    /**
     * Returns whether this volume has it's maximum number of hosts for given
     * host type set to unlimited
     *
     * @param hostType the host type (0 for Linux, 1 for Windows)
     * @return true if the maximum number of hosts is unlimited
     */
    public boolean isMaxHostsUnlimited(int hostType) {
        return getMaxHosts(hostType) == -1;
    }

    /**
     * Returns whether max Linux hosts are unlimited
     *
     * @return true if max linux hosts are unlimited
     */
    public boolean isMaxLinuxHostsUnlimited() {
        return isMaxHostsUnlimited(0);
    }

    /**
     * Returns whether max Windows hosts are unlimited
     *
     * @return true if max windows hosts are unlimited
     */
    public boolean isMaxWindowsHostsUnlimited() {
        return isMaxHostsUnlimited(1);
    }


    /**
     * Returns whether max Cdp For MySql addons are unlimited
     *
     * @return true if max Cdp For MySql addons are unlimited
     */
    public boolean isMaxCdpForMySqlAddonsUnlimited() {
        return getMaxCdpForMySqlAddons() == -1;
    }

    /**
     * Returns whether max Archiving addons are unlimited
     *
     * @return true if max Archiving addons are unlimited
     */
    public boolean isMaxArchivingAddonsUnlimited() {
        return getMaxArchivingAddons() == -1;
    }

    /**
     * Returns the number of hosts associated to this volume
     * for a given type of host.
     *
     * @param type the host type (0 for Linux, 1 for Windows)
     * @return the number of hosts
     */
    public int getHostCount(int type) {
        int hostCount = 0;
        try {
            hostCount = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolumeAndType(this, type);
        } catch (OMException ome) {
            if (logger.isDebugEnabled())
                logger.debug(strings[2], ome);
        }

        return hostCount;
    }

    /**
     * Returns the number of registered Linux hosts associated to this Volume
     *
     * @return the number of hosts
     * @see Volume#getHostCount(int)
     */
    public int getLinuxHostCount() {
        return getHostCount(0);
    }

    /**
     * Returns the number of registered Windows hosts associated to this volume
     *
     * @return the number of hosts
     * @see Volume#getHostCount(int)
     */
    public int getWindowsHostCount() {
        return getHostCount(1);
    }

    /**
     * Returns the number of hosts that use the CDP for MySql Addon on this volume.
     *
     * @return the number of registered hosts that use the CDP for MySql Addon
     */
    public int getCdpForMySqlAddonsCount() {
        int hostCount = 0;
        try {
            hostCount = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolumeAndFlags(this, 64);
        } catch (OMException ome) {
            if (logger.isDebugEnabled())
                logger.debug(strings[2], ome);
            logger.fatal(strings[1], ome);
        }

        return hostCount;
    }


    /**
     * Returns the number of hosts that use the Archiving Addon on this volume.
     *
     * @return the number of registered hosts that use the Archiving Addon
     */
    public int getArchivingAddonsCount() {
        int hostCount = 0;
        try {
            hostCount = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolumeAndFlags(this, 128);
        } catch (OMException ome) {
            if (logger.isDebugEnabled())
                logger.debug(strings[2], ome);
            logger.fatal(strings[1], ome);
        }

        return hostCount;
    }

    /**
     * Returns a friendly disk usage string for the volume
     *
     * @return the friendly disk usage string
     * @see Quota#getFriendlyDiskString(long)
     */
    public String getDiskUsageString() {
        return Quota.getFriendlyDiskString(diskUsage);
    }

    /**
     * Returns the quota as a friendly disk string
     *
     * @return the quota as a friendly disk string
     * @see Quota#getFriendlyDiskString(long)
     */
    public String getQuotaString() {
        if (quota.isUnlimited()) {
            return strings[0];
        } else {
            return quota.getFriendlyDiskString();
        }
    }

    /**
     * Returns the utilization as a friendly string
     *
     * @return the utilization as a friendly string
     * @see DiskUtil#getUtilizationString(long, long)
     */
    public String getUtilizationString() {
        DiskUtil diskUtil = new DiskUtil();
        if (quota.isUnlimited())
            return strings[4];
        return diskUtil.getUtilizationString(quota.getQuota(), diskUsage);
    }

    /**
     * Returns a maximum hosts as a friendly string
     *
     * @param hostType the host type (0 for Linux, 1 for Windows)
     * @return the maximum hosts as a friendly string
     */
    public String getMaxHostsString(int hostType) {
        int maxHosts = getMaxHosts(hostType);
        if (maxHosts == -1) {
            return strings[0];
        } else {
            return Integer.toString(maxHosts);
        }
    }

    /**
     * Returns the maximum Linux hosts as a friendly string
     *
     * @return the maximum Linux hosts as a friendly string
     * @see Volume#getMaxHostsString(int)
     */
    public String getMaxLinuxHostsString() {
        return getMaxHostsString(0);
    }

    /**
     * Returns the maximum Windows hosts as a friendly string
     *
     * @return the maximum Windows hosts as a friendly string
     * @see Volume#getMaxHostsString(int)
     */
    public String getMaxWindowsHostsString() {
        return getMaxHostsString(1);
    }

    /**
     * Returns the maximum Cdp for MySql addons as a friendly string
     *
     * @return the maximum Cdp for MySql addons as a friendly string
     * @see Volume#getMaxHostsString(int)
     */
    public String getMaxCdpForMySqlAddonsString() {
        if (this.isMaxCdpForMySqlAddonsUnlimited()) {
            return strings[0];
        } else {
            return Integer.toString(maxCdpForMySqlAddons);
        }
    }

    /**
     * Returns the maximum Archiving addons as a friendly string
     *
     * @return the maximum Archiving addons as a friendly string
     * @see Volume#getMaxHostsString(int)
     */
    public String getMaxArchivingAddonsString() {
        if (this.isMaxArchivingAddonsUnlimited()) {
            return strings[0];
        } else {
            return Integer.toString(maxArchivingAddons);
        }
    }

    /**
     * Returns the Utilization
     *
     * @return utilization
     * @see DiskUtil#getUtilization(long, long)
     */
    public double getUtilization() {
        DiskUtil diskUtil = new DiskUtil();
        if (quota.isUnlimited())
            return -1;
        return diskUtil.getUtilization(quota.getQuota(), diskUsage);
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj == null) {
            isEqual = false;
        } else if (!(obj instanceof Volume)) {
            isEqual = false;
        } else {
            Volume vol = (Volume) obj;

            if (this.getVolumeID() == null) {
                if (vol.getVolumeID() == null) {
                    isEqual = true;
                } else {
                    isEqual = false;
                }
            } else {
                if (this.getVolumeID().equals(vol.getVolumeID())) {
                    isEqual = true;
                }
            }

        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[6] + obj + strings[7] + this + strings[5] + isEqual);
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        return volumeID == null ? 0 : volumeID.hashCode();
    }

    @Override
    public String getValue() {
        return volumeID.toString();
    }

    @Override
    public String getLabel() {
        return volumeName;
    }

    @Override
    public long getUsage() {
        return getDiskUsage();
    }

    @Override
    public void loadUsageAndQuota() throws ServerException {
        Volume vol = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doLoadUsageAndQuota(this);
        this.setDiskUsage(vol.getDiskUsage());
        this.setQuota(vol.getQuota());
    }

    @Override
    public void updateUsage(long usage) throws ServerException {
        if (usage != 0) {
            PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doChangeUsage(this, usage);
            this.setDiskUsage(this.diskUsage + usage);
        }
    }

    @Override
    public String getType() {
        return LIMITED_RESOURCE_TYPE;
    }

    @Override
    public Object getIdentifier() {
        return getVolumeID();
    }

    @Override
    public String getFriendlyName() {
        return getType() + strings[3] + getVolumeName() + "";
    }

    /**
     * Checks whether the control panel module is enabled on this volume and
     * by the key check client
     *
     * @return true if both are enabled, false otherwise
     * @throws KeyException
     */
    public boolean getAdjustedValueForControlPanelModuleEnabled() throws KeyException {
        boolean adjustedValue = false;
        adjustedValue = isControlPanelModuleEnabled() && KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L);
        return adjustedValue;
    }

    /**
     * Returns whether the ScheduledTask's recurrence frequency is allowed for the task type
     *
     * @param scheduledTask the ScheduledTask
     * @return true if it's allowed, false otherwise
     */
    public boolean isScheduleAllowed(ScheduledTask scheduledTask) {
        return isScheduleAllowed(scheduledTask.getTaskType(), scheduledTask.getRecurrenceType());
    }

    /**
     * Returns whether the ScheduledTask's recurrence frequency is allowed for the task type
     *
     * @param taskType       the task type
     * @param recurrenceType the task recurrence frequency
     * @return true if it's allowed, false otherwise
     */
    public boolean isScheduleAllowed(String taskType, int recurrenceType) {
        return !isScheduleFrequencyRestrictedForTaskType(taskType) || isScheduleFrequencyAllowed(recurrenceType);
    }

    /**
     * Returns whether this task type restricts it's schedule by schedule frequency type
     *
     * @param taskType the task type
     * @return true if it is restricted, false otherwise.
     */
    public boolean isScheduleFrequencyRestrictedForTaskType(String taskType) {
        for (String type : TASKS_TYPES_RESTRICTED_BY_SCHEDULE_FREQUENCY) {
            if (type.equals(taskType))
                return true;
        }
        return false;
    }

    /**
     * Returns whether the task recurrence frequency is allowed
     *
     * @param frequency the frequency int type
     * @return true if allowed, false otherwise
     */
    public boolean isScheduleFrequencyAllowed(int frequency) {
        switch (frequency) {
            case 7:
                return true;
            case 1:
                return allowMinutelyFrequency();
            case 2:
                return allowHourlyFrequency();
            case 3:
                return allowDailyFrequency();
            case 4:
                return allowWeeklyFrequency();
            case 5:
                return allowMonthlyFrequency();
        }
        return false;
    }

    /**
     * Returns the allowed schedule frequencies as an array of recurrence frequency types
     *
     * @return the allowed schedule frequencies as an int array
     */
    public int[] getAllowedScheduleFrequenciesAsArray() {
        List<Integer> frequencies = new ArrayList<Integer>();
        if (allowMinutelyFrequency())
            frequencies.add(1);
        if (allowHourlyFrequency())
            frequencies.add(2);
        if (allowDailyFrequency())
            frequencies.add(3);
        if (allowWeeklyFrequency())
            frequencies.add(4);
        if (allowMonthlyFrequency())
            frequencies.add(5);

        int[] freq = new int[frequencies.size()];
        for (int i = 0; i < frequencies.size(); i++)
            freq[i] = frequencies.get(i);
        return freq;
    }

    public String getAllowedScheduleFrequenciesAsString() {
        StringBuffer sb = new StringBuffer();
        if (allowMinutelyFrequency())
            sb.append(strings[12]);
        if (allowHourlyFrequency())
            sb.append(strings[10]);
        if (allowDailyFrequency())
            sb.append(strings[11]);
        if (allowWeeklyFrequency())
            sb.append(strings[13]);
        if (allowMonthlyFrequency())
            sb.append(strings[9]);

        int endIndex = sb.lastIndexOf(strings[8]);
        endIndex--;
        if (endIndex < 0)
            endIndex = 0;
        return sb.substring(0, endIndex);
    }

    public String getAllowedScheduleFrequenciesAsShortString() {
        StringBuffer sb = new StringBuffer();
        if (allowMinutelyFrequency()) {
            sb.append("");
        } else {
            sb.append("");
        }

        if (allowHourlyFrequency()) {
            sb.append("");
        } else {
            sb.append("");
        }

        if (allowDailyFrequency()) {
            sb.append("");
        } else {
            sb.append("");
        }

        if (allowWeeklyFrequency()) {
            sb.append("");
        } else {
            sb.append("");
        }

        if (allowMonthlyFrequency()) {
            sb.append("");
        } else {
            sb.append("");
        }

        return sb.toString();
    }

    /**
     * Enables all of the schedule frequency flags
     */
    protected void enableAllScheduleFrequencies() {
        this.flags = Util.setBits(this.flags, false, 62);
        setModified(true);
    }

    public Object[] toArray() {
        return new Object[]{
                getVolumeID().toString(),
                getVolumeName(),
                getStoragePool().getStoragePoolID().toString(),
                new Integer(getMaxLinuxTypeHosts()),
                new Integer(getMaxWindowsTypeHosts()),
                new Boolean(isControlPanelModuleEnabled()),
                getQuota() == null ? new Long(-1) : new Long(getQuota().getQuota()),
                new Long(getDiskUsage())
        };
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key
    private static String decodeString(char[] chars) {

        final char[] decoded = new char[chars.length];
        for (int i = 0, n = chars.length; i < n; i++) {
            final char c = chars[i];
            final int key;
            switch (i % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 55;
            }
            decoded[i] = (char) (c ^ key);
        }
        return new String(decoded).intern();
    }

    // Single-character constants get their only character pre-XORed
    private static char[] decodeChars(String s) {

        char[] chars = s.toCharArray();
        if (chars.length < 2 && chars.length != 0) {
            chars[0] ^= 55;
        }
        return chars;
    }

    private static final String[] strings;

    static {
        strings = new String[14];
        strings[0] = decodeString(decodeChars(""));
        strings[1] = decodeString(decodeChars(""));
        strings[2] = decodeString(decodeChars(""));
        strings[3] = decodeString(decodeChars(""));
        strings[4] = decodeString(decodeChars(""));
        strings[5] = decodeString(decodeChars(""));
        strings[6] = decodeString(decodeChars(""));
        strings[7] = decodeString(decodeChars(""));
        strings[8] = decodeString(decodeChars(""));
        strings[9] = decodeString(decodeChars(""));
        strings[10] = decodeString(decodeChars(""));
        strings[11] = decodeString(decodeChars(""));
        strings[12] = decodeString(decodeChars(""));
        strings[13] = decodeString(decodeChars(""));
        
    }
}

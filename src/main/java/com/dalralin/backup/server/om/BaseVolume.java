/*
 * Models a volume with a name, a storage pool, a quota, recorded usage, limits per host type and
 * per add-on, and a flag word. The word mixes two senses: CONTROL_PANEL_MODULE is set when the
 * module is on, while each NO_ bit is set when that schedule frequency is refused. The allow
 * methods therefore invert the bit both when reading and when writing. All setters call
 * setModified(true) after storing.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDGenerator;

public class BaseVolume extends BaseObject {
	private static final long serialVersionUID = 1L;
	public VolumePeer peer;
	protected UUID volumeID;
	protected String volumeName;
	protected Quota quota;
	protected long diskUsage;
	protected int maxLinuxTypeHosts;
	protected int maxWindowsTypeHosts;
	protected int maxCdpForMySqlAddons;
	protected int maxArchivingAddons;
	protected StoragePool storagePool;
	/**
	 * A value of 0 leaves the control-panel module off and allows every frequency.
	 */
	protected int flags;

	public static final int CONTROL_PANEL_MODULE = 1;
	/** A set frequency bit forbids schedules of that frequency, so a new volume allows them all. */
	public static final int NO_MINUTELY = 2;
	public static final int NO_HOURLY = 4;
	public static final int NO_DAILY = 8;
	public static final int NO_WEEKLY = 16;
	public static final int NO_MONTHLY = 32;

	/**
	 * This is the only place the peer is created; the public constructors reach it through
	 * this(...) with a freshly generated UUID.
	 */
	protected BaseVolume(UUID volumeID) {
		peer = new VolumePeer();
		this.volumeID = volumeID;
	}

	public BaseVolume(StoragePool storagePool, String volumeName, Quota quota) {
		this(new UUIDGenerator().generate());
		this.storagePool = storagePool;
		this.volumeName = volumeName;
		this.quota = quota;
		// The four limits are set to -1 only on this path; an object built through the ID-only
		// constructor keeps 0 until its setters run.
		maxLinuxTypeHosts = -1;
		maxWindowsTypeHosts = -1;
		maxCdpForMySqlAddons = -1;
		maxArchivingAddons = -1;
	}

	public BaseVolume(StoragePool storagePool, String volumeName) {
		// Supplies a new default Quota and otherwise matches the three-argument constructor.
		this(storagePool, volumeName, new Quota());
	}

	public boolean isControlPanelModuleEnabled() {
		return Util.getBits(flags, CONTROL_PANEL_MODULE);
	}

	public void setControlPanelModuleEnabled(boolean on) {
		flags = Util.setBits(flags, on, CONTROL_PANEL_MODULE);
		setModified(true);
	}

	public boolean allowMinutelyFrequency() {
		// Negated because the bit records a refusal: flags 0 gives true, and flags 2 gives false.
		return !Util.getBits(flags, NO_MINUTELY);
	}

	public void setAllowMinutelyFrequency(boolean allow) {
		// The argument is inverted before it is stored: allow false sets NO_MINUTELY, so flags 0
		// becomes 2, and allow true clears the bit again.
		flags = Util.setBits(flags, !allow, NO_MINUTELY);
		setModified(true);
	}

	public boolean allowHourlyFrequency() {
		return !Util.getBits(flags, NO_HOURLY);
	}

	public void setAllowHourlyFrequency(boolean allow) {
		// The same inversion applies to hourly: starting from flags 2, disallowing hourly gives 6,
		// and both minutely and hourly are then refused.
		flags = Util.setBits(flags, !allow, NO_HOURLY);
		setModified(true);
	}

	public boolean allowDailyFrequency() {
		return !Util.getBits(flags, NO_DAILY);
	}

	public void setAllowDailyFrequency(boolean allow) {
		flags = Util.setBits(flags, !allow, NO_DAILY);
		setModified(true);
	}

	public boolean allowWeeklyFrequency() {
		return !Util.getBits(flags, NO_WEEKLY);
	}

	public void setAllowWeeklyFrequency(boolean allow) {
		flags = Util.setBits(flags, !allow, NO_WEEKLY);
		setModified(true);
	}

	public boolean allowMonthlyFrequency() {
		return !Util.getBits(flags, NO_MONTHLY);
	}

	public void setAllowMonthlyFrequency(boolean allow) {
		flags = Util.setBits(flags, !allow, NO_MONTHLY);
		setModified(true);
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	public UUID getVolumeID() {
		return volumeID;
	}

	public void setVolumeID(UUID volumeID) {
		this.volumeID = volumeID;
		setModified(true);
	}

	public String getVolumeName() {
		return volumeName;
	}

	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
		setModified(true);
	}

	public Quota getQuota() {
		return quota;
	}

	public void setQuota(Quota quota) {
		this.quota = quota;
		setModified(true);
	}

	public long getDiskUsage() {
		return diskUsage;
	}

	public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
		setModified(true);
	}

	public int getMaxLinuxTypeHosts() {
		return maxLinuxTypeHosts;
	}

	public void setMaxLinuxTypeHosts(int maxLinuxTypeHosts) {
		this.maxLinuxTypeHosts = maxLinuxTypeHosts;
		setModified(true);
	}

	public int getMaxWindowsTypeHosts() {
		return maxWindowsTypeHosts;
	}

	public void setMaxWindowsTypeHosts(int maxWindowsTypeHosts) {
		this.maxWindowsTypeHosts = maxWindowsTypeHosts;
		setModified(true);
	}

	public int getMaxCdpForMySqlAddons() {
		return maxCdpForMySqlAddons;
	}

	public void setMaxCdpForMySqlAddons(int maxCdpForMySqlAddons) {
		this.maxCdpForMySqlAddons = maxCdpForMySqlAddons;
		setModified(true);
	}

	public int getMaxArchivingAddons() {
		return maxArchivingAddons;
	}

	public void setMaxArchivingAddons(int maxArchivingAddons) {
		this.maxArchivingAddons = maxArchivingAddons;
		setModified(true);
	}

	public StoragePool getStoragePool() {
		return storagePool;
	}

	public void setStoragePool(StoragePool storagePool) {
		this.storagePool = storagePool;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		// Replaces the whole word, so the control-panel bit and all frequency bits change
		// together; to change one bit, use the named setters.
		this.flags = flags;
		setModified(true);
	}
}

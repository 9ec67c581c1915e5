/*
 * Holds the stored state of one backed-up host: its ID, volume, quota, disk usage, public key,
 * last set, the results of its last backup task, remote port, timeout, and a flag word. The flag
 * bits record enable, active set, init done, deletion and module choices. Every setter marks the
 * object modified so the BaseObject save path writes it, while refresh reloads the host through
 * its own peer. The public constructors create a new host with a freshly generated UUID, and the
 * protected one sets only the ID.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDGenerator;
import java.math.BigInteger;
import java.util.Date;

public class BaseHost extends BaseObject {
	private static final long serialVersionUID = 1L;
	public HostPeer peer;
	protected UUID hostID;
	protected Volume volume;
	protected String hostName;
	/**
	 * BaseSet adds one to this value to get the ID of a new set for the host.
	 */
	protected long lastSetID;
	protected int hostType;
	protected Quota quota;
	protected long diskUsage;
	protected BigInteger modulus;
	protected long publicExponent;
	protected int flags;
	protected Date lastBackupTaskFinishTime;
	protected int lastBackupTaskFinishState;
	protected long lastBackupTaskTaskRunID;
	protected String description;
	protected int remotePort;
	protected int timeout;

	/**
	 * Each flag is a separate bit of flags, so several can be on at once. For example, ENABLED
	 * plus MYSQL_BACKUP_MODULE gives 65.
	 */
	public static final int ENABLED = 1;
	public static final int HAS_ACTIVE_SET = 2;
	public static final int HOST_INIT_DONE = 4;
	public static final int DELETED = 8;
	public static final int CONTROL_PANEL_MODULE = 32;
	public static final int MYSQL_BACKUP_MODULE = 64;
	public static final int ARCHIVING_MODULE = 128;

	/**
	 * Every field except the peer and the ID keeps its Java default, so flags is 0 and the host
	 * reads as disabled.
	 */
	protected BaseHost(UUID hostID) {
		peer = new HostPeer();
		this.hostID = hostID;
	}

	/**
	 * A new host starts enabled with no other flag bits, no public key, and -1 in both last-backup
	 * fields.
	 */
	public BaseHost(Volume volume, String hostName, int diskUsage, int hostType, Quota quota, String description) {
		this(new UUIDGenerator().generate());
		this.volume = volume;
		this.hostName = hostName;
		this.diskUsage = diskUsage;
		this.hostType = hostType;
		this.quota = quota;
		this.description = description;
		// A zero modulus keeps hasPublicKey false until a real key is set.
		modulus = BigInteger.ZERO;
		flags = ENABLED;
		lastBackupTaskFinishState = -1;
		lastBackupTaskTaskRunID = -1;
	}

	/**
	 * These overloads fill in an empty description, or zero disk usage, or both.
	 */
	public BaseHost(Volume volume, String hostName, int diskUsage, int hostType, Quota quota) {
		this(volume, hostName, diskUsage, hostType, quota, "");
	}

	public BaseHost(Volume volume, String hostName, int hostType, Quota quota, String description) {
		this(volume, hostName, 0, hostType, quota, description);
	}

	public BaseHost(Volume volume, String hostName, int hostType, Quota quota) {
		this(volume, hostName, 0, hostType, quota, "");
	}

	/** 0 Linux, 1 Windows. */
	public static boolean isHostTypeValid(int hostType) {
		return hostType == 0 || hostType == 1;
	}

	public void refresh() throws OMException, OMNotFoundException {
		// Goes straight to this host's own peer rather than through PeerClientFactory, unlike
		// save.
		peer.doGetByPK(this);
	}

	/** The last set's ID while it is active, else -1. */
	public long getActiveSetID() {
		// For example, lastSetID 7 with HAS_ACTIVE_SET on gives 7. With the bit off the result is
		// -1, whatever lastSetID holds.
		return hasActiveSet() ? lastSetID : -1L;
	}

	public boolean hasPublicKey() {
		// Both a null modulus and a zero modulus mean there is no key.
		return modulus != null && modulus.signum() != 0;
	}

	public int getTimeoutInMillis() {
		// timeout holds seconds, so 30 gives 30000. Values above 2147483 overflow int and wrap to
		// a negative number.
		return timeout * 1000;
	}

	public boolean isEnabled() {
		// Each flag accessor tests or changes one bit through Util and leaves the other bits as
		// they are.
		return Util.getBits(flags, ENABLED);
	}

	public void setEnabled(boolean on) {
		flags = Util.setBits(flags, on, ENABLED);
		setModified(true);
	}

	public boolean isHostInitDone() {
		return Util.getBits(flags, HOST_INIT_DONE);
	}

	public void setHostInitDone(boolean on) {
		flags = Util.setBits(flags, on, HOST_INIT_DONE);
		setModified(true);
	}

	public boolean isDeleted() {
		return Util.getBits(flags, DELETED);
	}

	public void setDeleted(boolean on) {
		flags = Util.setBits(flags, on, DELETED);
		setModified(true);
	}

	public boolean isControlPanelModuleEnabled() {
		return Util.getBits(flags, CONTROL_PANEL_MODULE);
	}

	public void setControlPanelModuleEnabled(boolean on) {
		flags = Util.setBits(flags, on, CONTROL_PANEL_MODULE);
		setModified(true);
	}

	public boolean isMySQLBackupModuleEnabled() {
		return Util.getBits(flags, MYSQL_BACKUP_MODULE);
	}

	public void setMySQLBackupModuleEnabled(boolean on) {
		flags = Util.setBits(flags, on, MYSQL_BACKUP_MODULE);
		setModified(true);
	}

	public boolean isArchivingModuleEnabled() {
		// This class has no dedicated setter for this bit; it changes through setFlags.
		return Util.getBits(flags, ARCHIVING_MODULE);
	}

	public boolean hasActiveSet() {
		return Util.getBits(flags, HAS_ACTIVE_SET);
	}

	public void setHasActiveSet(boolean on) {
		flags = Util.setBits(flags, on, HAS_ACTIVE_SET);
		setModified(true);
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	public UUID getHostID() {
		return hostID;
	}

	public Volume getVolume() {
		return volume;
	}

	public void setVolume(Volume volume) {
		this.volume = volume;
		setModified(true);
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
		setModified(true);
	}

	public long getLastSetID() {
		return lastSetID;
	}

	public void setLastSetID(long lastSetID) {
		this.lastSetID = lastSetID;
		setModified(true);
	}

	public int getHostType() {
		return hostType;
	}

	public void setHostType(int hostType) {
		this.hostType = hostType;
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

	public BigInteger getModulus() {
		return modulus;
	}

	public void setModulus(BigInteger modulus) {
		this.modulus = modulus;
		setModified(true);
	}

	public long getPublicExponent() {
		return publicExponent;
	}

	public void setPublicExponent(long publicExponent) {
		this.publicExponent = publicExponent;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		// Replaces every flag bit at once, including the module and deletion bits.
		this.flags = flags;
		setModified(true);
	}

	public Date getLastBackupTaskFinishTime() {
		return lastBackupTaskFinishTime;
	}

	public void setLastBackupTaskFinishTime(Date lastBackupTaskFinishTime) {
		this.lastBackupTaskFinishTime = lastBackupTaskFinishTime;
		setModified(true);
	}

	public int getLastBackupTaskFinishState() {
		return lastBackupTaskFinishState;
	}

	public void setLastBackupTaskFinishState(int lastBackupTaskFinishState) {
		this.lastBackupTaskFinishState = lastBackupTaskFinishState;
		setModified(true);
	}

	public long getLastBackupTaskTaskRunID() {
		return lastBackupTaskTaskRunID;
	}

	public void setLastBackupTaskTaskRunID(long lastBackupTaskTaskRunID) {
		this.lastBackupTaskTaskRunID = lastBackupTaskTaskRunID;
		setModified(true);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		setModified(true);
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
		setModified(true);
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
		setModified(true);
	}
}

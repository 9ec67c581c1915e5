/*
 * Implements the volume administration RPC calls: creating, deleting and renaming volumes, setting
 * their host limits, quota, schedule frequencies and storage pool, and granting or revoking user
 * access. Each call first resolves its target into the inherited volume or storagePool field
 * through loadVolume or loadStoragePool, then checks the inherited user, changes the volume and
 * persists it through storeVolume. Because these fields are instance state shared across calls, a
 * lookup must run before any check or setter that reads them. Every error text comes from the
 * strings table, which the static initializer fills by passing each entry through decode.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserVolumePermissions;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class VolumeApi extends BaseApi {

	private static Logger logger = Logger.getLogger(VolumeApi.class.getName());

	/**
	 * Superuser rights, the name and the quota are all checked before any storage pool lookup or
	 * volume construction, so invalid input fails without side effects.
	 */
	public String addVolume(String volumeName, String storagePoolID, int maxLinuxHosts, int maxWindowsHosts,
			double quota) throws ServerException {
		requireSuperUser();
		validateVolumeName(volumeName, true);
		validateQuota(quota);

		// A blank or whitespace-only id sets the storagePool field to null, so a pool loaded by an
		// earlier call on this instance is not reused for the new volume.
		if (storagePoolID == null || storagePoolID.trim().length() == 0) {
			storagePool = null;
			if (controlFlag != 0) {
				loadStoragePool(storagePoolID);
			}
		} else {
			loadStoragePool(storagePoolID);
		}
		// The cast truncates toward zero: a quota of 2.9 becomes 2, and the allowed sentinel -1
		// stays -1.
		volume = new Volume(storagePool, volumeName, new Quota(Long.valueOf((long) quota).longValue()));
		volume.setMaxLinuxTypeHosts(normalizeMaxHosts(maxLinuxHosts));
		volume.setMaxWindowsTypeHosts(normalizeMaxHosts(maxWindowsHosts));
		storeVolume(volume);
		return volume.getVolumeID().toString();
	}

	public String deleteVolume(String volumeID) throws ServerException {
		requireSuperUser();
		loadVolume(volumeID);

		try {
			int k;
			k = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolume(volume);
			// A host count of zero or less lets deletion proceed, and any attached host makes it
			// fail.
			if (k <= 0) {
			} else {
				throw new ServerException(strings[15]);
			}
			// Permission rows for the volume are removed before the volume record itself is
			// deleted.
			removeAllUserVolumePermissions(volume);
			PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doDelete(volume);
		} catch (OMException omexception) {
			throw new ServerException((new StringBuilder()).append(strings[14]).append(volume.getVolumeName())
					.append(strings[16]).toString());
		} catch (OMNotFoundException ex) {
		}

		// A not-found result from any of the peer calls above is swallowed, so the caller still
		// gets the id back.
		return volumeID;
	}

	/**
	 * Returns the constant 1 on success; every failure surfaces as a ServerException instead.
	 */
	public int addUser(String volumeID, String userid) throws ServerException {
		requireSuperUser();
		loadVolume(volumeID);

		User TmpUser;
		TmpUser = getUserByID(userid);
		addUserVolumePermissions(TmpUser, volume);

		return 1;
	}

	/**
	 * A user with no permission row on the volume is not an error, because
	 * removeUserVolumePermissions ignores not-found.
	 */
	public int removeUser(String volumeID, String userid) throws ServerException {
		requireSuperUser();
		loadVolume(volumeID);

		User TmpUser;
		TmpUser = getUserByID(userid);
		removeUserVolumePermissions(TmpUser, volume);

		return 1;
	}

	/**
	 * Superusers get every volume ordered by name; other users get only the volumes tied to them.
	 */
	public String[] getVolumeIds() throws ServerException, OMNotFoundException {
		Records records;

		try {
			if (user.isSuperUser()) {
				int Tmp_Ra = controlFlag;
				records = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetAllOrderByName(0,
						0x7fffffff);
				if (Tmp_Ra != 0)
					records = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetAllByUser(user, 0,
							0x7fffffff);
			} else {
				records = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetAllByUser(user, 0,
						0x7fffffff);
			}
			// The array is sized to the record count and filled in the iterator's order.
			String volumeIds[] = new String[records.size()];
			int iter = 0;
			for (Iterator iterator = records.iterator(); iterator.hasNext();) {
				Volume volume = (Volume) iterator.next();
				volumeIds[iter++] = volume.getVolumeID().toString();
				int Tmp_Ra = controlFlag;
				if (Tmp_Ra != 0)
					break;
			}

			return volumeIds;
		} catch (OMException ome) {
			// A not-found result is rethrown as a new OMNotFoundException carrying a message from
			// the strings table.
			throw new ServerException(strings[11] + getMessage(ome), ome);
		} catch (OMNotFoundException omne) {
			throw new OMNotFoundException(strings[10], omne);
		}
	}

	/**
	 * The volume must be loaded first because requireCanUseVolume reads the volume field.
	 */
	public Object[] getVolume(String volumeID) throws ServerException {
		loadVolume(volumeID);
		requireCanUseVolume();
		return volume.toArray();
	}

	public Object[] getVolumeByName(String volname) throws ServerException {
		try {
			// Assigns the shared volume field directly instead of going through loadVolume, so the
			// permission check below sees this volume.
			volume = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetByVolumeName(volname);
		} catch (OMException ome) {
			throw new ServerException(strings[9] + getMessage(ome), ome);
		} catch (OMNotFoundException omne) {
			throw new OMNotFoundException(strings[8], omne);
		}
		requireCanUseVolume();
		return volume.toArray();
	}

	public String setVolumeName(String volumeID, String value) throws ServerException {
		if (logger.isDebugEnabled()) {
			logger.debug((new StringBuilder()).append(strings[25]).append(volumeID).append(strings[26]).append(value)
					.append(strings[23]).toString());
		}
		requireSuperUser();
		loadVolume(volumeID);
		String oldVolumeName = volume.getVolumeName();
		// Uniqueness is enforced only when the name actually changes, so renaming a volume to its
		// current name does not collide with itself.
		boolean enforcedUniqueness = !oldVolumeName.equals(value);
		validateVolumeName(value, enforcedUniqueness);
		volume.setVolumeName(value);
		storeVolume(volume);
		if (logger.isDebugEnabled()) {
			logger.debug((new StringBuilder()).append(strings[24]).append(volume.getVolumeName()).append(strings[23])
					.toString());
		}
		// Returns the name the volume had before the rename.
		return oldVolumeName;
	}

	public int setMaxLinuxHosts(String volumeID, int value) throws ServerException {
		requireSuperUser();
		loadVolume(volumeID);
		requireSuperUser();
		// The previous limit is captured before normalization and saving so it can be returned.
		int oldMaxLinuxHosts = volume.getMaxLinuxTypeHosts();
		value = normalizeMaxHosts(value);
		volume.setMaxLinuxTypeHosts(value);
		storeVolume(volume);
		return oldMaxLinuxHosts;
	}

	public int setMaxWindowsHosts(String volumeID, int value) throws ServerException {
		requireSuperUser();
		loadVolume(volumeID);
		int oldMaxWindowsHosts = volume.getMaxWindowsTypeHosts();
		value = normalizeMaxHosts(value);
		volume.setMaxWindowsTypeHosts(value);
		storeVolume(volume);
		return oldMaxWindowsHosts;
	}

	public int setMaxCdpForMySqlAddons(String volumeID, int value) throws ServerException {
		requireSuperUser();
		loadVolume(volumeID);
		requireSuperUser();
		int oldMaxCps = volume.getMaxCdpForMySqlAddons();
		// The same normalization as the host limits applies, so any negative count is stored as
		// -1.
		value = normalizeMaxHosts(value);
		volume.setMaxCdpForMySqlAddons(value);
		storeVolume(volume);
		return oldMaxCps;
	}

	public boolean setControlPanelModuleEnabled(String volumeID, boolean enabled) throws ServerException {
		// The volume is loaded before the superuser check, so an unknown id fails before the
		// permission check runs.
		loadVolume(volumeID);
		requireSuperUser();
		// Only enabling consults the license; disabling is always saved without a key check.
		if (enabled)
			try {
				// module id checked in the license key
				if (!KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L)) {
					throw new ServerException(strings[18]);
				}
			} catch (KeyException e) {
				// A key lookup failure is reported with a message separate from the one for a
				// module that is not enabled.
				throw new ServerException(strings[17]);
			}
		boolean oldEnabled = volume.isControlPanelModuleEnabled();
		volume.setControlPanelModuleEnabled(enabled);
		storeVolume(volume);
		return oldEnabled;
	}

	/**
	 * This one-argument overload only reads: it returns the volume's current frequencies as boxed
	 * objects and saves nothing.
	 */
	public Object[] setAllowedScheduleFrequencies(String volumeID) throws ServerException {
		loadVolume(volumeID);
		requireSuperUser();
		int frequencies[] = volume.getAllowedScheduleFrequenciesAsArray();
		return TypeUtil.toObjectArray(frequencies);
	}

	public Object[] setAllowedScheduleFrequencies(String volumeID, boolean allowMinutely, boolean allowHourly,
			boolean allowDaily, boolean allowWeekly, boolean allowMonthly) throws ServerException {
		loadVolume(volumeID);
		requireSuperUser();
		// The old frequencies are read before the five flags overwrite them, and all five are
		// replaced on every call.
		int oldFrequencies[] = volume.getAllowedScheduleFrequenciesAsArray();
		volume.setAllowMinutelyFrequency(allowMinutely);
		volume.setAllowHourlyFrequency(allowHourly);
		volume.setAllowDailyFrequency(allowDaily);
		volume.setAllowWeeklyFrequency(allowWeekly);
		volume.setAllowMonthlyFrequency(allowMonthly);
		storeVolume(volume);
		return TypeUtil.toObjectArray(oldFrequencies);
	}

	public long setQuota(String volumeID, double quota) throws ServerException {
		requireSuperUser();
		// The quota is validated before the volume is loaded, so a bad value fails without a
		// lookup.
		validateQuota(quota);
		loadVolume(volumeID);
		long oldQuota = volume.getQuota().getQuota();
		volume.setQuota(new Quota(Long.valueOf((long) quota).longValue()));
		storeVolume(volume);
		return oldQuota;
	}

	public String setStoragePool(String volumeID, String storagePoolID) throws ServerException {
		requireSuperUser();
		loadVolume(volumeID);
		loadStoragePool(storagePoolID);
		StoragePool oldStoragePool = volume.getStoragePool();
		// The host check runs only when the pool would change (or the volume had none) and the
		// server disallows pool changes; then any attached host blocks the move.
		if ((oldStoragePool == null || !oldStoragePool.equals(storagePool)) && !BUServer.isStoragePoolChangeAllowed()) {
			int k;
			try {
				k = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolume(volume);
				if (k > 0) {
					throw new ServerException(strings[0]);
				}
			} catch (OMException e) {
				throw new ServerException(strings[1], e);
			} catch (OMNotFoundException e) {
			}
		}
		volume.setStoragePool(storagePool);
		storeVolume(volume);
		// Returns an empty string when the volume had no previous pool.
		return oldStoragePool != null ? oldStoragePool.getStoragePoolID().toString() : "";
	}

	/**
	 * Collapses every negative value to -1 and leaves the rest unchanged: -5 becomes -1, while 0
	 * and 7 stay as given.
	 */
	protected int normalizeMaxHosts(int value) {
		if (value < 0) {
			if (logger.isDebugEnabled()) {
				logger.debug(strings[7]);
			}
			value = -1;
		}
		return value;
	}

	/**
	 * Wraps persistence failures in a ServerException whose message includes the underlying error
	 * text.
	 */
	protected void storeVolume(Volume volume) throws ServerException {
		try {
			volume.save();
		} catch (OMException ome) {
			throw new ServerException(strings[22] + getMessage(ome), ome);
		}
	}

	protected void addUserVolumePermissions(User user, Volume volume) throws ServerException {
		// Superusers get no permission row; other users have an existing row re-saved or a new one
		// created.
		if (user.isSuperUser()) {
			return;
		}
		UserVolumePermissions userVolumePermissions = null;
		try {
			try {
				userVolumePermissions = PeerClientFactory.getPeerClientFactory()
						.getUserVolumePermissionsPeerClient()
						.doGetByPK(user.getUserID(), volume.getVolumeID());
			} catch (OMNotFoundException omnfe) {
				userVolumePermissions = new UserVolumePermissions(user, volume);
			}
			userVolumePermissions.save();
		} catch (OMException ome) {
			throw new ServerException(strings[6] + user.getUsername() + strings[4] + volume.getVolumeName()
					+ strings[5] + getMessage(ome), ome);
		}
	}

	/**
	 * Looks up the row by user and volume id and deletes it; a missing row leaves nothing to do.
	 */
	protected void removeUserVolumePermissions(User user, Volume volume) throws ServerException {
		try {
			UserVolumePermissions userVolumePermissions = PeerClientFactory.getPeerClientFactory()
					.getUserVolumePermissionsPeerClient().doGetByPK(user.getUserID(), volume.getVolumeID());
			PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient()
					.doDelete(userVolumePermissions);
		} catch (OMException ome) {
			throw new ServerException(
					strings[19] + user.getUsername() + strings[20] + volume.getVolumeName() + strings[5]
							+ getMessage(ome),
					ome);
		} catch (OMNotFoundException omne) {
		}
	}

	/**
	 * Returns the count reported by the peer client; deleteVolume ignores it.
	 */
	protected int removeAllUserVolumePermissions(Volume volume) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient()
					.doDeleteAllByVolume(volume.getVolumeID());
		} catch (OMException ome) {
			throw new ServerException(strings[21] + volume.getVolumeName() + strings[5] + getMessage(ome), ome);
		}
	}

	protected void validateVolumeName(String name, boolean enforceUnique) throws ServerException {
		// A name made only of whitespace counts as empty and is rejected.
		if (name.trim().length() == 0) {
			throw new ServerException(strings[12]);
		}
		if (enforceUnique && isDuplicateVolumeName(name)) {
			throw new ServerException(strings[13]);
		} else {
			return;
		}
	}

	/**
	 * Accepts zero, any positive value and exactly -1: 0 and -1 pass, while -0.5 and -2 throw.
	 */
	protected void validateQuota(double quota) throws ServerException {
		if (quota < 0.0D && quota != -1D) {
			throw new ServerException(strings[2]);
		} else {
			return;
		}
	}

	/**
	 * Existence is tested by a name lookup: a returned volume means duplicate, not-found means
	 * free, and any other lookup error becomes a ServerException.
	 */
	protected boolean isDuplicateVolumeName(String name) throws ServerException {
		boolean dupe;
		dupe = false;
		try {
			PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetByVolumeName(name);
			dupe = true;
		} catch (OMException ome) {
			throw new ServerException(strings[3] + getMessage(ome));
		} catch (OMNotFoundException e) {
		}
		return dupe;
	}

	/**
	 * The error message begins with the username of the caller being refused.
	 */
	protected void requireSuperUser() throws ServerException {
		if (!user.isSuperUser()) {
			throw new ServerException(
					(new StringBuilder()).append(user.getUsername()).append(strings[28]).toString());
		} else {
			return;
		}
	}

	/**
	 * Relies on the volume field already holding the target; the message names both the user and
	 * the volume.
	 */
	protected void requireCanUseVolume() throws ServerException {
		if (!user.canUseVolume(volume)) {
			throw new ServerException(
					(new StringBuilder()).append(user.getUsername()).append(strings[27])
							.append(volume.getVolumeName()).append(strings[16]).toString());
		} else {
			return;
		}
	}

	@Override
	protected void loadStoragePool(String storagePoolID) throws ServerException {
		// Overrides the base lookup so the inherited storagePool field is set from
		// getStoragePoolByID.
		storagePool = getStoragePoolByID(storagePoolID);
	}

	/**
	 * A malformed UUID, a not-found lookup, a null result and any other lookup error each map to
	 * their own message.
	 */
	protected StoragePool getStoragePoolByID(String storagePoolID) throws ServerException {
		UUID uuid = null;
		StoragePool storagePool;
		try {
			uuid = new UUID(storagePoolID);
			storagePool = PeerClientFactory.getPeerClientFactory().getStoragePoolPeerClient().doGetByPK(uuid);
			if (storagePool == null) {
				throw new ServerException(strings[30]);
			}
		} catch (UUIDFormatException uuidfe) {
			throw new ServerException(strings[29]);
		} catch (OMNotFoundException omnfe) {
			throw new ServerException(strings[32]);
		} catch (OMException ome) {
			throw new ServerException(strings[31], ome);
		}
		return storagePool;
	}

	/**
	 * Message table of 33 entries, indexed directly by the methods above.
	 */
	private static final String strings[];

	static {
		String as[] = new String[33];
		as[0] = decode("");
		as[1] = decode("");
		as[2] = decode("");
		as[3] = decode("");
		as[4] = decode("");
		as[5] = decode("");
		as[6] = decode("");
		as[7] = decode("");
		as[8] = decode("");
		as[9] = decode("");
		as[10] = decode("");
		as[11] = decode("");
		as[12] = decode("");
		as[13] = decode("");
		as[14] = decode("");
		as[15] = decode("");
		as[16] = decode("");
		as[17] = decode("");
		as[18] = decode("");
		as[19] = decode("");
		as[20] = decode("");
		as[21] = decode("");
		as[22] = decode("");
		as[23] = decode("");
		as[24] = decode("");
		as[25] = decode("");
		as[26] = decode("");
		as[27] = decode("");
		as[28] = decode("");
		as[29] = decode("");
		as[30] = decode("");
		as[31] = decode("");
		as[32] = decode("");
		strings = as;
	}

	// undoes the xor applied to the stored message texts; an empty text stays empty
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys chosen by its index modulo 5, so index 7
		// uses the key for index 2; applying the same XOR again restores the input, and the result
		// is interned.
		char ac[] = encoded.toCharArray();
		if (ac.length == 0) return "";
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 50;
				break;
			case 1:
				key = 103;
				break;
			case 2:
				key = 32;
				break;
			case 3:
				key = 58;
				break;
			default:
				key = 124;
				break;
			}
			ac[index] = (char) (ac[index] ^ key);
			index++;
		} while (index < ac.length);
		return new String(ac).intern();
	}
}

/*
 * Checks the object model's rules: Host, Set, Volume and Incremental flag bits and their setters,
 * and User's permission checks on a host. The helper user fixes the permissions stored for every
 * host by overriding getPermissionsOnHost. Together the tests show that a disabled user is refused
 * everything, a superuser needs no stored permissions, and an exact-mask check differs from an
 * any-of check.
 */
package com.dalralin.backup.server.om;

import static org.junit.jupiter.api.Assertions.*;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.uuid.UUID;

import org.junit.jupiter.api.Test;

class ObjectRulesTest {
	private static Host newHost() {
		// The cast picks the constructor overload that takes a Volume.
		return new Host((Volume) null, "h", 0, new Quota());
	}

	/** A user whose stored permissions on every host are the given ones (null: none stored). */
	private static User user(boolean enabled, boolean superUser, final Integer perms) {
		return new User("u", "pw", "e", enabled, superUser, false, false, false, false) {
			@Override
			public UserHostPermissions getPermissionsOnHost(UUID hostID) {
				if (perms == null) {
					return null;
				}
				// The permissions object is made with no host, because the override answers the
				// same for every host ID.
				UserHostPermissions p = new UserHostPermissions(this, null);
				p.setPermissions(perms);
				return p;
			}
		};
	}

	@Test
	void hostFlagsAreIndependentBits() {
		Host h = newHost();
		// A new host starts new, modified and enabled, with no active set.
		assertTrue(h.isNew() && h.isModified());
		assertTrue(h.isEnabled());
		assertFalse(h.hasActiveSet());
		h.setDeleted(true);
		h.setMySQLBackupModuleEnabled(true);
		h.setEnabled(false);
		// Disabling adds no bit here: only the two flags set remain, and the other modules stay
		// off.
		assertEquals(BaseHost.DELETED | BaseHost.MYSQL_BACKUP_MODULE, h.getFlags());
		assertFalse(h.isControlPanelModuleEnabled() || h.isArchivingModuleEnabled() || h.isHostInitDone());
		h.setLastSetID(3);
		// The active set ID is -1 until the host has an active set, then it equals the last set
		// ID, 3.
		assertEquals(-1L, h.getActiveSetID());
		h.setHasActiveSet(true);
		assertEquals(3L, h.getActiveSetID());
	}

	@Test
	void setTakesNextIDAndKeepsItsFlags() {
		Host h = newHost();
		h.setLastSetID(4);
		Set s = new Set(h, 5, 1, 1, 1);
		// The ID is 5, one past the host's last set ID of 4.
		assertEquals(5, s.getSetID());
		assertTrue(s.isUsingEncryption() && s.isUsingCompression());
		s.setDeleted(true);
		s.setEncryptInitDone(true);
		// Setting and then clearing encrypt-init leaves only DELETED.
		s.setEncryptInitDone(false);
		assertEquals(BaseSet.DELETED, s.getFlags());
		assertFalse(s.isEncryptInitDoneFinished());
	}

	@Test
	void volumeScheduleFrequencies() {
		Volume v = new Volume(null, "v");
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, v.getAllowedScheduleFrequenciesAsArray());
		v.setAllowHourlyFrequency(false);
		v.setAllowMonthlyFrequency(false);
		v.setControlPanelModuleEnabled(true);
		// Turning hourly and monthly off removes 2 and 5, and the control-panel flag does not
		// change the list.
		assertArrayEquals(new int[] { 1, 3, 4 }, v.getAllowedScheduleFrequenciesAsArray());
		assertFalse(v.isScheduleFrequencyAllowed(2));
		v.enableAllScheduleFrequencies();
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, v.getAllowedScheduleFrequenciesAsArray());
		// Enabling all frequencies keeps the control-panel flag set.
		assertTrue(v.isControlPanelModuleEnabled());
	}

	@Test
	void incrementalDeletionFollowsItsFlags() throws Exception {
		Incremental i = new Incremental(7L);
		// A new incremental cannot be deleted, and FINISHED with LOCKED is not enough. DELETED
		// must be set too.
		assertFalse(i.canBeDeleted());
		i.setIncrementalFinished(true);
		i.setFileListCreated(true);
		assertEquals(BaseIncremental.FINISHED | BaseIncremental.FILE_LIST_CREATED, i.getFlags());
		i.setFlags(BaseIncremental.FINISHED | BaseIncremental.LOCKED);
		assertFalse(i.canBeDeleted());
		i.setFlags(BaseIncremental.FINISHED | BaseIncremental.LOCKED | BaseIncremental.DELETED);
		assertTrue(i.canBeDeleted());
	}

	@Test
	void superUserAndDisabledUserOverrideFlagsAndPermissions() {
		Host h = newHost();
		User admin = user(true, true, null);
		// A superuser passes every check with no stored permissions.
		assertTrue(admin.getCanAddHost() && admin.canAdminHost(h) && admin.canChangeQuotaOnHost(h));
		User off = user(false, false, BaseUserHostPermissions.ADMIN);
		off.setCanAddHost(true);
		// A disabled user is refused even with ADMIN stored and the add-host flag set.
		assertFalse(off.getCanAddHost() || off.canAdminHost(h) || off.canBrowseHost(h));
		assertFalse(off.isValidUser());
		User offAdmin = user(false, true, null);
		// A disabled superuser is refused even when the mask asked for is 0.
		assertFalse(offAdmin.hasPermissionsOnHost(h, BaseUserHostPermissions.ADMIN) || offAdmin.hasPermissionsOnHost(h, 0));
		assertFalse(offAdmin.hasAnyOfThesePermissionsOnHost(h, new int[] { BaseUserHostPermissions.BACKUP }));
	}

	@Test
	void hostPermissionChecks() {
		Host h = newHost();
		User none = user(true, false, null);
		assertFalse(none.canBrowseHost(h) || none.canAdminHost(h) || none.hasAnyPermissionsOnHost(h));
		// With nothing stored, browsing is refused, yet a mask of 0 still passes.
		assertTrue(none.hasPermissionsOnHost(h, 0));

		User empty = user(true, false, BaseUserHostPermissions.NO_PERMISSIONS);
		// A stored empty permission set allows browsing but grants no actual right.
		assertTrue(empty.canBrowseHost(h));
		assertFalse(empty.hasAnyPermissionsOnHost(h) || empty.canBackupHost(h));

		User both = user(true, false, BaseUserHostPermissions.RESTORE | BaseUserHostPermissions.BACKUP);
		// RESTORE and BACKUP together count as admin, but still do not allow quota changes.
		assertTrue(both.canAdminHost(h) && both.canRestoreHostFiles(h));
		assertFalse(both.canChangeQuotaOnHost(h));

		User admin = user(true, false, BaseUserHostPermissions.ADMIN);
		assertTrue(admin.canBackupHost(h) && admin.canRestoreHost(h));
		assertTrue(admin.hasPermissionsOnHost(h, BaseUserHostPermissions.ADMIN));
		// hasPermissionsOnHost needs every bit asked for, so ADMIN alone fails ADMIN | BACKUP,
		// even though ADMIN allows backing up.
		assertFalse(admin.hasPermissionsOnHost(h, BaseUserHostPermissions.ADMIN | BaseUserHostPermissions.BACKUP));
		// The any-of check passes as soon as one listed mask is held.
		assertTrue(admin.hasAnyOfThesePermissionsOnHost(h, new int[] { BaseUserHostPermissions.BACKUP, BaseUserHostPermissions.ADMIN }));

		UserHostPermissions fresh = new UserHostPermissions(none, h);
		assertFalse(fresh.hasPermissions());
		// Full control turns on every right, and clearing it leaves none.
		fresh.setFullControl(true);
		assertTrue(fresh.getFullControl() && fresh.getBackup());
		fresh.setFullControl(false);
		assertFalse(fresh.hasPermissions());
	}
}

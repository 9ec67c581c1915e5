/*
 * Exposes user-account operations as RPC-style methods: creating and deleting users, reading their
 * details and changing single fields and privilege flags. Each call works on two inherited User
 * fields: this.user, the caller, and this.targetUser, which most methods fill through
 * loadTargetUser or a lookup before checking rights with requireAdmin. Changes are written through
 * storeUser, and admin links between users are kept as UserUserPermissions rows read and removed
 * through PeerClientFactory peer clients. Error texts come from the messages table built in the
 * static initializer, which also creates the logger.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserUserPermissions;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class UserApi extends BaseApi {
	/**
	 * Created at the very end of the static initializer, after messages is filled; only deleteUser
	 * logs through it.
	 */
	private static Logger logger;
	/**
	 * Table of 29 error texts indexed by number, assigned once when the static initializer
	 * finishes.
	 */
	private static final String[] messages;

	/**
	 * The caller needs the add-user right before any validation runs. A non-super caller may not
	 * grant superUser, and may grant a capability flag only if it holds that flag itself; enabled
	 * and mustChangePassword are never restricted. After saving, the creator is linked as admin of
	 * the new user, and the ID assigned by the save is returned as a string.
	 */
	public String addUser(String username, String emailAddress,
			String password, boolean enabled, boolean superUser,
			boolean canChangePassword, boolean mustChangePassword,
			boolean canAddUser, boolean canAddHost) throws ServerException {
		requireCanAddUser();
		validateUsername(username, true);
		validatePassword(password);
		// Super users skip all four checks; e.g. a caller whose canAddHost is false asking for
		// canAddHost=true fails with messages[25].
		if (!this.user.isSuperUser()) {
			if (superUser) {
				throw new ServerException("" + this.user.getUsername()
						+ messages[23]);
			}
			if ((canChangePassword) && (!this.user.getCanChangePassword())) {
				throw new ServerException("" + this.user.getUsername()
						+ messages[24]);
			}
			if ((canAddHost) && (!this.user.getCanAddHost())) {
				throw new ServerException("" + this.user.getUsername()
						+ messages[25]);
			}
			if ((canAddUser) && (!this.user.getCanAddUser())) {
				throw new ServerException("" + this.user.getUsername()
						+ messages[11]);
			}
		}
		// The constructor takes the flags in a different order from this method's parameters:
		// canAddHost, canAddUser, canChangePassword, then mustChangePassword.
		this.targetUser = new User(username, password, emailAddress, enabled,
				superUser, canAddHost, canAddUser, canChangePassword,
				mustChangePassword);
		storeUser(this.targetUser);
		// Runs after storeUser so the new user's ID exists for the permission row.
		addUserUserPermissions(this.targetUser, this.user);
		return this.targetUser.getUserID().toString();
	}

	public String addSuperUser(String username, String emailAddress,
			String password) throws ServerException {
		// Still goes through addUser's checks, so a non-super caller is refused with messages[23].
		return addUser(username, emailAddress, password, true, true, true, true, true, true);
	}

	public String addBasicUser(String username, String emailAddress,
			String password) throws ServerException {
		// Enabled, may change and must change password; no super-user, add-user or add-host
		// rights.
		return addUser(username, emailAddress, password, true, false, true, true, false, false);
	}

	public String deleteUser(String userID) throws ServerException {
		loadTargetUser(userID);
		requireAdmin();
		try {
			// When the flag lookup reports at most one record, the delete is refused; if the
			// lookup finds nothing at all, the delete goes ahead.
			if (this.targetUser.isSuperUser()) {
				try {
					Records superUsers = PeerClientFactory.getPeerClientFactory()
							.getUserPeerClient().doGetByFlags(2, 0, 1);
					if (superUsers.getTotalRecordsAvailable() <= 1) {
						throw new ServerException(messages[3]);
					}
				} catch (OMException e) {
					throw new ServerException(messages[1], e);
				} catch (OMNotFoundException e) {
				}
			}
			// Permission rows in all three tables are cleared before the user record itself is
			// deleted.
			removeAllUserUserPermissions(this.targetUser);
			removeAllUserHostPermissions(this.targetUser);
			removeAllUserVolumePermissions(this.targetUser);
			PeerClientFactory.getPeerClientFactory().getUserPeerClient()
					.doDelete(this.targetUser);
		} catch (ServerException e) {
			// Any ServerException in the block, including the last-super-user refusal, is logged
			// and rethrown with the messages[2] prefix.
			logger.error(messages[4], e);
			throw new ServerException(messages[2] + getMessage(e), e);
		}
		// Returns the ID string passed in.
		return userID;
	}

	/**
	 * Makes adminID an administrator of userID; the caller must be able to administer the target.
	 * If adminID is a super user no row is written. The result is always 1.
	 */
	public int addAdmin(String userID, String adminID) throws ServerException {
		loadTargetUser(userID);
		requireAdmin();
		User u = getUserByID(adminID);
		addUserUserPermissions(this.targetUser, u);
		return 1;
	}

	public int removeAdmin(String userID, String adminID)
			throws ServerException {
		loadTargetUser(userID);
		requireAdmin();
		User u = getUserByID(adminID);
		// A missing link is ignored, so removing an absent admin still returns 1.
		removeUserUserPermissions(this.targetUser, u);
		return 1;
	}

	public int removeAllUserAdminPriveleges(String userID)
			throws ServerException {
		loadTargetUser(userID);
		requireAdmin();
		// Deletes only rows where the target acts as admin and returns the count the peer client
		// reports.
		return removeAllAdminPermissions(this.targetUser);
	}

	public String getMyId() {
		// Read straight from the caller; no lookup and no rights check.
		return this.user.getUserID().toString();
	}

	public String getMe() {
		return this.user.getUserID().toString();
	}

	/**
	 * Super users get every user ordered by name, others only the users they administer;
	 * Integer.MAX_VALUE as the limit fetches all records in one page.
	 */
	public String[] getUserIds() throws ServerException, OMNotFoundException {
		try {
			Records users;
			if (this.user.isSuperUser()) {
				users = PeerClientFactory.getPeerClientFactory()
						.getUserPeerClient()
						.doGetAllOrderByUserName(0, 2147483647);
				// With flowFlag set, a super user also gets the admin-scoped list instead of all
				// users.
				if (BaseApi.flowFlag != 0) {
					users = PeerClientFactory
							.getPeerClientFactory()
							.getUserPeerClient()
							.doGetAllUsersByAdmin(this.user.getUserID(), 0,
									2147483647);
				}
			} else {
				users = PeerClientFactory.getPeerClientFactory()
						.getUserPeerClient()
						.doGetAllUsersByAdmin(this.user.getUserID(), 0,
								2147483647);
			}
			// The array is sized from the full record count; with flowFlag set the loop stops
			// after the first ID and later slots stay null.
			String[] ids = new String[users.size()];
			int i = 0;
			Iterator iterator = users.iterator();
			while (iterator.hasNext()) {
				User u = (User) iterator.next();
				ids[(i++)] = u.getUserID().toString();
				if (BaseApi.flowFlag != 0) {
					break;
				}
			}
			return ids;
		} catch (OMException e) {
			throw new ServerException(messages[8] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(messages[9], e);
		}
	}

	public Object[] getUser(String userID) throws ServerException {
		loadTargetUser(userID);
		// Reading your own record needs no admin right.
		if (!this.user.equals(this.targetUser)) {
			requireAdmin();
		}
		return this.targetUser.toArray();
	}

	public Object[] getUserByUsername(String username) throws ServerException {
		try {
			this.targetUser = PeerClientFactory.getPeerClientFactory()
					.getUserPeerClient().doGetByUsername(username);
		} catch (OMException e) {
			throw new ServerException(messages[19] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			// Not-found is rethrown as OMNotFoundException rather than ServerException, so callers
			// can tell the two apart.
			throw new OMNotFoundException(messages[18], e);
		}
		if (!this.user.equals(this.targetUser)) {
			requireAdmin();
		}
		return this.targetUser.toArray();
	}

	public String setUsername(String userID, String username)
			throws ServerException {
		loadTargetUser(userID);
		requireAdmin();
		String oldUsername = this.targetUser.getUsername();
		// The duplicate lookup runs only when the name changes, so resubmitting the current name
		// passes; the 2–50 length rule always applies.
		validateUsername(username, !oldUsername.equals(username));
		this.targetUser.setUsername(username);
		storeUser(this.targetUser);
		return oldUsername;
	}

	public String setPassword(String userID, String password)
			throws ServerException {
		loadTargetUser(userID);
		// Changing another user's password needs admin rights only; changing your own needs
		// canChangePassword.
		if (!this.user.equals(this.targetUser)) {
			requireAdmin();
		} else if (!this.user.getCanChangePassword()) {
			throw new ServerException("" + this.user.getUsername()
					+ messages[24]);
		}
		validatePassword(password);
		this.targetUser.setPassword(password);
		storeUser(this.targetUser);
		return password;
	}

	public String setEmailAddress(String userID, String email)
			throws ServerException {
		loadTargetUser(userID);
		if (!this.user.equals(this.targetUser)) {
			requireAdmin();
		}
		// Validation runs before the old address is read, so a rejected address leaves the record
		// untouched.
		validateEmailAddress(email);
		String oldEmail = this.targetUser.getEmailAddress();
		this.targetUser.setEmailAddress(email);
		storeUser(this.targetUser);
		return oldEmail;
	}

	public boolean setEnabled(String userID, boolean enabled)
			throws ServerException {
		loadTargetUser(userID);
		// Unlike the email and password setters there is no self-service branch; requireAdmin
		// always runs.
		requireAdmin();
		boolean oldEnabled = this.targetUser.isEnabled();
		this.targetUser.setEnabled(enabled);
		storeUser(this.targetUser);
		return oldEnabled;
	}

	public boolean setIsSuperUser(String userID, boolean superUser)
			throws ServerException {
		loadTargetUser(userID);
		requireAdmin();
		// Needs both admin rights over the target and super-user status, whether granting or
		// revoking.
		if (!this.user.isSuperUser()) {
			throw new ServerException("" + this.user.getUsername()
					+ messages[23]);
		}
		boolean oldSuperUser = this.targetUser.isSuperUser();
		this.targetUser.setIsSuperUser(superUser);
		storeUser(this.targetUser);
		return oldSuperUser;
	}

	public boolean setCanChangePassword(String userID, boolean enabled)
			throws ServerException {
		loadTargetUser(userID);
		requireAdmin();
		// The caller must hold the flag itself, whether it grants or revokes it for the target.
		if (!this.user.getCanChangePassword()) {
			throw new ServerException("" + this.user.getUsername()
					+ messages[24]);
		}
		boolean oldCanChangePassword = this.targetUser.getCanChangePassword();
		this.targetUser.setCanChangePassword(enabled);
		storeUser(this.targetUser);
		return oldCanChangePassword;
	}

	public boolean setMustChangePassword(String userID, boolean enabled)
			throws ServerException {
		loadTargetUser(userID);
		// No extra flag check beyond admin rights.
		requireAdmin();
		boolean oldMustChangePassword = this.targetUser.getMustChangePassword();
		this.targetUser.setMustChangePassword(enabled);
		storeUser(this.targetUser);
		return oldMustChangePassword;
	}

	public boolean setCanAddUser(String userID, boolean enabled)
			throws ServerException {
		loadTargetUser(userID);
		requireAdmin();
		// Same rule as the other capability setters: a caller lacking canAddUser cannot change it
		// for anyone.
		if (!this.user.getCanAddUser()) {
			throw new ServerException("" + this.user.getUsername()
					+ messages[11]);
		}
		boolean oldCanAddUser = this.targetUser.getCanAddUser();
		this.targetUser.setCanAddUser(enabled);
		storeUser(this.targetUser);
		return oldCanAddUser;
	}

	public boolean setCanAddHost(String userID, boolean enabled)
			throws ServerException {
		loadTargetUser(userID);
		requireAdmin();
		// A caller lacking canAddHost cannot change it for anyone.
		if (!this.user.getCanAddHost()) {
			throw new ServerException("" + this.user.getUsername()
					+ messages[25]);
		}
		boolean oldCanAddHost = this.targetUser.getCanAddHost();
		this.targetUser.setCanAddHost(enabled);
		storeUser(this.targetUser);
		return oldCanAddHost;
	}

	/**
	 * Single point where save failures become ServerException with the messages[0] prefix.
	 */
	protected void storeUser(User u) throws ServerException {
		try {
			u.save();
		} catch (OMException e) {
			throw new ServerException(messages[0] + getMessage(e), e);
		}
	}

	protected void addUserUserPermissions(User u, User admin)
			throws ServerException {
		// No row is written when the admin is a super user.
		if (admin.isSuperUser()) {
			return;
		}
		try {
			// The result is discarded; the call only probes for an existing row, so an existing
			// link is never duplicated and a missing one is created in the not-found branch.
			PeerClientFactory.getPeerClientFactory()
					.getUserUserPermissionsPeerClient()
					.doGetByPK(u.getUserID(), admin.getUserID());
		} catch (OMException e) {
			throw new ServerException(messages[5] + admin.getUsername()
					+ messages[6] + u.getUsername() + messages[7]
					+ getMessage(e), e);
		} catch (OMNotFoundException e) {
			new UserUserPermissions(u, admin).save();
		}
	}

	protected void removeUserUserPermissions(User u, User admin)
			throws ServerException {
		try {
			UserUserPermissions p = PeerClientFactory
					.getPeerClientFactory().getUserUserPermissionsPeerClient()
					.doGetByPK(u.getUserID(), admin.getUserID());
			PeerClientFactory.getPeerClientFactory()
					.getUserUserPermissionsPeerClient().doDelete(p);
		} catch (OMException e) {
			throw new ServerException(messages[12] + admin.getUsername()
					+ messages[13] + u.getUsername() + messages[7]
					+ getMessage(e), e);
		} catch (OMNotFoundException e) {
		}
	}

	/**
	 * Deletes by admin ID only, leaving rows where u is the managed user.
	 */
	protected int removeAllAdminPermissions(User u) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory()
					.getUserUserPermissionsPeerClient()
					.doDeleteAllByAdmin(u.getUserID());
		} catch (OMException e) {
			throw new ServerException(messages[20] + u.getUsername()
					+ messages[7] + getMessage(e), e);
		}
	}

	/**
	 * Deletes rows where u is either side, so a deleted user leaves no links in either direction.
	 */
	protected int removeAllUserUserPermissions(User u) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory()
					.getUserUserPermissionsPeerClient()
					.doDeleteAllByUserOrAdmin(u.getUserID());
		} catch (OMException e) {
			throw new ServerException(messages[27] + u.getUsername()
					+ messages[7] + getMessage(e), e);
		}
	}

	protected int removeAllUserHostPermissions(User u) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory()
					.getUserHostPermissionsPeerClient()
					.doDeleteAllByUser(u.getUserID());
		} catch (OMException e) {
			throw new ServerException(messages[10] + u.getUsername()
					+ messages[7] + getMessage(e), e);
		}
	}

	protected int removeAllUserVolumePermissions(User u)
			throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory()
					.getUserVolumePermissionsPeerClient()
					.doDeleteAllByUser(u.getUserID());
		} catch (OMException e) {
			throw new ServerException(messages[14] + u.getUsername()
					+ messages[7] + getMessage(e), e);
		}
	}

	/**
	 * Bounds are inclusive: "a" fails, "ab" passes, 51 characters fail; a null username throws
	 * NullPointerException from length().
	 */
	protected void validateUsername(String username, boolean findUsername)
			throws ServerException {
		if ((username.length() < 2) || (username.length() > 50)) {
			throw new ServerException(messages[17]);
		}
		if (findUsername) {
			if (isDuplicateUsername(username)) {
				throw new ServerException(messages[16]);
			}
		}
	}

	/**
	 * Found means duplicate; OMNotFoundException falls through to false, and other lookup failures
	 * become ServerException.
	 */
	protected boolean isDuplicateUsername(String username)
			throws ServerException {
		try {
			PeerClientFactory.getPeerClientFactory().getUserPeerClient()
					.doGetByUsername(username);
			return true;
		} catch (OMException e) {
			throw new ServerException(messages[15] + getMessage(e));
		} catch (OMNotFoundException e) {
		}
		return false;
	}

	protected void validatePassword(String password) throws ServerException {
		// Inclusive bounds of 6 to 50 characters; no content rules.
		if ((password.length() < 6) || (password.length() > 50)) {
			throw new ServerException(messages[21]);
		}
	}

	protected void validateEmailAddress(String email) throws ServerException {
		// Blank or whitespace-only input is accepted and stored as given.
		if (email.trim().length() == 0) {
			return;
		}
		// Length counts the untrimmed string, so " a " (3 characters) passes; there is no format
		// check.
		if ((email.length() < 3) || (email.length() > 255)) {
			throw new ServerException(messages[26]);
		}
	}

	protected void requireAdmin() throws ServerException {
		// Callers must set targetUser first; every caller here loads it before this check.
		if (!this.user.canAdminUser(this.targetUser)) {
			throw new ServerException(""
					+ this.user.getUsername()
					+ messages[28]
					+ this.targetUser.getUsername()
					+ "");
		}
	}

	protected void requireCanAddUser() throws ServerException {
		if (!this.user.getCanAddUser()) {
			// Uses messages[22], unlike messages[11], which is used when granting the add-user
			// flag.
			throw new ServerException("" + this.user.getUsername()
					+ messages[22]);
		}
	}

	// Decodes the XOR-encoded message table.
	static {
		// Both names refer to one 29-slot array; values is reassigned to the same array after each
		// store.
		String[] strings = new String[29];
		String[] values = strings;
		int i = 0;
		String value = "";
		// Starting at -1 sends the first pass to the default branch, which fills slot 0.
		int state = -1;

		decode: while (true) {
			char[] dst = value.toCharArray();
			int j = 0;

			for (int count = dst.length; j < count; j++) {
				// The key character is chosen by position modulo 5, so position 5 reuses the key
				// of position 0.
				int pos = j % 5;
				char begin;
				switch (pos) {
				case 0:
					begin = 'H';
					break;
				case 1:
					begin = 'm';
					break;
				case 2:
					begin = 'c';
					break;
				case 3:
					begin = '2';
					break;
				default:
					begin = '\022';
				}

				char val = dst[j];
				val = (char) (begin ^ val);
				dst[j] = val;
			}

			String v = new String(dst);
			// Interned, so equal texts share one instance.
			v = v.intern();

			// The default branch stores slot 0; each case k then stores slot k+1 and sets value
			// for the next pass, so case 27 fills slot 28 and all 29 slots are filled in order.
			switch (state) {
			case 0:
				values[i] = v;
				values = strings;
				i = 2;
				value = "";
				state = 1;
				break;
			case 1:
				values[i] = v;
				values = strings;
				i = 3;
				value = "";
				state = 2;
				break;
			case 2:
				values[i] = v;
				values = strings;
				i = 4;
				value = "";
				state = 3;
				break;
			case 3:
				values[i] = v;
				values = strings;
				i = 5;
				value = "";
				state = 4;
				break;
			case 4:
				values[i] = v;
				values = strings;
				i = 6;
				value = "";
				state = 5;
				break;
			case 5:
				values[i] = v;
				values = strings;
				i = 7;
				value = "";
				state = 6;
				break;
			case 6:
				values[i] = v;
				values = strings;
				i = 8;
				value = "";
				state = 7;
				break;
			case 7:
				values[i] = v;
				values = strings;
				i = 9;
				value = "";
				state = 8;
				break;
			case 8:
				values[i] = v;
				values = strings;
				i = 10;
				value = "";
				state = 9;
				break;
			case 9:
				values[i] = v;
				values = strings;
				i = 11;
				value = "";
				state = 10;
				break;
			case 10:
				values[i] = v;
				values = strings;
				i = 12;
				value = "";
				state = 11;
				break;
			case 11:
				values[i] = v;
				values = strings;
				i = 13;
				value = "";
				state = 12;
				break;
			case 12:
				values[i] = v;
				values = strings;
				i = 14;
				value = "";
				state = 13;
				break;
			case 13:
				values[i] = v;
				values = strings;
				i = 15;
				value = "";
				state = 14;
				break;
			case 14:
				values[i] = v;
				values = strings;
				i = 16;
				value = "";
				state = 15;
				break;
			case 15:
				values[i] = v;
				values = strings;
				i = 17;
				value = "";
				state = 16;
				break;
			case 16:
				values[i] = v;
				values = strings;
				i = 18;
				value = "";
				state = 17;
				break;
			case 17:
				values[i] = v;
				values = strings;
				i = 19;
				value = "";
				state = 18;
				break;
			case 18:
				values[i] = v;
				values = strings;
				i = 20;
				value = "";
				state = 19;
				break;
			case 19:
				values[i] = v;
				values = strings;
				i = 21;
				value = "";
				state = 20;
				break;
			case 20:
				values[i] = v;
				values = strings;
				i = 22;
				value = "";
				state = 21;
				break;
			case 21:
				values[i] = v;
				values = strings;
				i = 23;
				value = "";
				state = 22;
				break;
			case 22:
				values[i] = v;
				values = strings;
				i = 24;
				value = "";
				state = 23;
				break;
			case 23:
				values[i] = v;
				values = strings;
				i = 25;
				value = "";
				state = 24;
				break;
			case 24:
				values[i] = v;
				values = strings;
				i = 26;
				value = "";
				state = 25;
				break;
			case 25:
				values[i] = v;
				values = strings;
				i = 27;
				value = "";
				state = 26;
				break;
			case 26:
				values[i] = v;
				values = strings;
				i = 28;
				value = "";
				state = 27;
				break;
			case 27:
				values[i] = v;
				// messages is assigned only after the last slot is written, and the logger is
				// created just before the loop exits.
				messages = strings;
				logger = Logger.getLogger(UserApi.class.getName());
				break decode;
			default:
				values[i] = v;
				values = strings;
				i = 1;
				value = "";
				state = 0;
			}
		}
	}
}

/*
 * Models a user account whose rights live as bits in one int, flags, which is read through
 * Util.getBits and changed through Util.setBits. Each named getter tests one bit, and each named
 * setter turns one bit on or off and then calls setModified(true), as the plain field setters also
 * do. The public constructors generate a new UUID through the protected ID constructor, which
 * alone creates the peer.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDGenerator;

public class BaseUser extends BaseObject {
	private static final long serialVersionUID = 1L;
	public UserPeer peer;
	protected UUID userID;
	protected String username;
	protected String emailAddress;
	protected String password;
	/**
	 * This word is built from the constants below; each right is independent, so several can be
	 * set at once, e.g. 5 means ENABLED and CAN_CHANGE_PASSWORD.
	 */
	protected int flags;

	public static final int ENABLED = 1;
	public static final int SUPER_USER = 2;
	public static final int CAN_CHANGE_PASSWORD = 4;
	public static final int MUST_CHANGE_PASSWORD = 8;
	public static final int CAN_ADD_USER = 16;
	public static final int CAN_ADD_HOST = 32;
	public static final int TASK_HISTORY_REFRESH = 128;

	/**
	 * Leaves the name, password, email and flags at their defaults and does not mark the object
	 * modified.
	 */
	protected BaseUser(UUID userID) {
		peer = new UserPeer();
		this.userID = userID;
	}

	/** userTypeID is the user's initial flag word. */
	public BaseUser(String username, String password, String emailAddress, int userTypeID) {
		this(new UUIDGenerator().generate());
		this.username = username;
		this.password = password;
		this.emailAddress = emailAddress;
		// The word is stored as given, with no check against the constants.
		flags = userTypeID;
	}

	public BaseUser(String username, String password, String emailAddress, boolean enabled, boolean superUser,
			boolean canAddHost, boolean canAddUser, boolean canChangePassword, boolean mustChangePassword) {
		// Starting from an empty word lets each setter below decide its own bit.
		// TASK_HISTORY_REFRESH has no parameter and stays off. Because every setter calls
		// setModified(true), the new object ends up marked modified.
		this(username, password, emailAddress, 0);
		setEnabled(enabled);
		setIsSuperUser(superUser);
		setCanAddHost(canAddHost);
		setCanAddUser(canAddUser);
		setCanChangePassword(canChangePassword);
		setMustChangePassword(mustChangePassword);
	}

	/** A user who still has to change the first password has not finished logging in. */
	public boolean getHasLoggedIn() {
		return !getMustChangePassword();
	}

	public boolean isEnabled() {
		return Util.getBits(flags, ENABLED);
	}

	public void setEnabled(boolean on) {
		// With flags 3 (ENABLED and SUPER_USER) and on false, only bit 1 is cleared, which leaves
		// 2.
		flags = Util.setBits(flags, on, ENABLED);
		setModified(true);
	}

	public boolean isSuperUser() {
		return Util.getBits(flags, SUPER_USER);
	}

	public void setIsSuperUser(boolean on) {
		flags = Util.setBits(flags, on, SUPER_USER);
		setModified(true);
	}

	public boolean getCanChangePassword() {
		return Util.getBits(flags, CAN_CHANGE_PASSWORD);
	}

	public void setCanChangePassword(boolean on) {
		flags = Util.setBits(flags, on, CAN_CHANGE_PASSWORD);
		setModified(true);
	}

	public boolean getMustChangePassword() {
		return Util.getBits(flags, MUST_CHANGE_PASSWORD);
	}

	public void setMustChangePassword(boolean on) {
		flags = Util.setBits(flags, on, MUST_CHANGE_PASSWORD);
		setModified(true);
	}

	public boolean getCanAddUser() {
		return Util.getBits(flags, CAN_ADD_USER);
	}

	public void setCanAddUser(boolean on) {
		flags = Util.setBits(flags, on, CAN_ADD_USER);
		setModified(true);
	}

	public boolean getCanAddHost() {
		return Util.getBits(flags, CAN_ADD_HOST);
	}

	public void setCanAddHost(boolean on) {
		flags = Util.setBits(flags, on, CAN_ADD_HOST);
		setModified(true);
	}

	public boolean getTaskHistoryRefreshEnabled() {
		return Util.getBits(flags, TASK_HISTORY_REFRESH);
	}

	public void setTaskHistoryRefreshEnabled(boolean on) {
		flags = Util.setBits(flags, on, TASK_HISTORY_REFRESH);
		setModified(true);
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	/**
	 * The ID has no setter in this class, so it stays as the constructor set it.
	 */
	public UUID getUserID() {
		return userID;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
		setModified(true);
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
		setModified(true);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}
}

/*
 * A User subclass tied to one host for its whole lifetime. It carries that host's directory list
 * and a numeric uid and gid, and answers true to isCPUser.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.util.uuid.UUID;

/** A control-panel user: a system account on one host, limited to its own directories. */
public class CPUser extends User {
	private static final long serialVersionUID = 1L;
	private final Host host;
	private CPUserDir[] userDirs;
	private long uid;
	private long gid;

	protected CPUser(UUID userID, Host host) {
		super(userID);
		this.host = host;
	}

	@Override
	public boolean isCPUser() {
		return true;
	}

	public Host getHost() {
		return host;
	}

	public CPUserDir[] getUserDirs() {
		return userDirs;
	}

	public void setUserDirs(CPUserDir[] userDirs) {
		// The array is kept as passed. Unlike the inherited setters, these setters do not call
		// setModified.
		this.userDirs = userDirs;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public void setGid(long gid) {
		this.gid = gid;
	}
}

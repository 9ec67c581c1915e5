/*
 * Links a user to a host; hasPermissions is true for any value other than NO_PERMISSIONS.
 */
package com.dalralin.backup.server.om;

public class UserHostPermissions extends BaseUserHostPermissions {
	private static final long serialVersionUID = 1L;

	public UserHostPermissions(User user, Host host) {
		super(user, host);
	}

	public boolean hasPermissions() {
		return permissions != NO_PERMISSIONS;
	}
}

/*
 * Adds flag handling and a row export to the stored MySQL instance fields. The override setters
 * each change one bit and write the result back through setFlags.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

public class MYSQLInstance extends BaseMYSQLInstance {
	private static final long serialVersionUID = 1L;
	public static final int DISABLED = 1;
	public static final int OVERRIDE_MYSQL_DATA_DIR = 2;
	public static final int OVERRIDE_INNODB_DATA_DIR = 4;
	public static final int OVERRIDE_INNODB_LOG_DIR = 8;

	protected MYSQLInstance(UUID mysqlInstanceID) {
		super(mysqlInstanceID);
	}

	public MYSQLInstance(Host host, String mysqlSocket, int socketType, int mysqlPort, String mysqlUser, String mysqlPass,
			String description) {
		super(host, mysqlSocket, socketType, mysqlPort, mysqlUser, mysqlPass, description);
	}

	public boolean isDisabled() {
		return Util.getBits(flags, DISABLED);
	}

	public void setUserOverrideMySQLDataDir(boolean on) {
		// These setters go through setFlags rather than assigning flags directly, so whatever the
		// inherited setter does also applies to each change.
		setFlags(Util.setBits(flags, on, OVERRIDE_MYSQL_DATA_DIR));
	}

	public void setUserOverrideInnoDBDataDir(boolean on) {
		setFlags(Util.setBits(flags, on, OVERRIDE_INNODB_DATA_DIR));
	}

	public void setUserOverrideInnoDBLogDir(boolean on) {
		setFlags(Util.setBits(flags, on, OVERRIDE_INNODB_LOG_DIR));
	}

	public Object[] toArray() {
		// The column order is fixed: ID, host ID, socket, socket type, port, user, description,
		// then the three directories. The password is not included, and both the ID and the host
		// must be non-null.
		return new Object[] { mysqlInstanceID.toString(), host.getHostID().toString(), mysqlSocket, Integer.valueOf(socketType),
				Integer.valueOf(mysqlPort), mysqlUser, description, mysqlDataDir, innoDataDir, innoLogDir };
	}
}

/*
 * Builds the H2 file URL from a system property and opens connections on it. init opens and closes
 * the database once, and getEmbeddedConnection gives each caller its own connection.
 */
package com.dalralin.backup.server.om;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/** The embedded H2 database the Peers use; each call opens a new connection with auto-commit off. */
public class DataEngine {
	private static final Logger log = Logger.getLogger(DataEngine.class);

	/** System property naming the folder that holds the database (default: data). */
	public static final String DATA_DIR_PROPERTY = "buserver.db.dir";
	public static final String DEFAULT_DATA_DIR = "data";
	private static final String DB_NAME = "buserver";

	public static File getDataDir() {
		return new File(System.getProperty(DATA_DIR_PROPERTY, DEFAULT_DATA_DIR));
	}

	public static String getUrl() {
		// With the property unset and a working directory of /srv, this yields
		// jdbc:h2:file:/srv/data/buserver.
		return "jdbc:h2:file:" + new File(getDataDir(), DB_NAME).getAbsolutePath();
	}

	public static Connection getEmbeddedConnection() throws SQLException {
		Connection conn = DriverManager.getConnection(getUrl());
		// The caller owns the returned connection and must commit and close it.
		conn.setAutoCommit(false);
		return conn;
	}

	/** Opens (creating if needed) the database once, so a bad folder shows at start. */
	public static void init() throws SQLException {
		getEmbeddedConnection().close();
		log.info("Database opened: " + getUrl());
	}
}

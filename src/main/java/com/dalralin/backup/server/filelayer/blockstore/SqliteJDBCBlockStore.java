/*
 * The SQLite schema and SQL text for a JDBC block store. createTables sets the vacuum mode, makes
 * the table and the id index where they are missing, and only then prepares the statements from
 * the get...Sql texts. Rows are keyed by (inode, id). Writes replace a row but keep its created
 * time and reset its version to 0. Parameter order differs between statements, so binders must
 * follow each text.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import java.io.File;
import java.sql.SQLException;

/** The SQLite schema of a block store: one table of blocks by inode number and id, with version, data and checksum. */
public abstract class SqliteJDBCBlockStore extends JdbcBlockStore {
	public enum VacuumMode {
		VACUUM_MODE_NONE, VACUUM_MODE_FULL, VACUUM_MODE_INCREMENTAL
	}

	/**
	 * Picked by vacuumMode.ordinal(), so these three must stay in the order of the VacuumMode
	 * constants.
	 */
	private static final String[] VACUUM_SQL = { "PRAGMA auto_vacuum = NONE", "PRAGMA auto_vacuum = FULL", "PRAGMA auto_vacuum = INCREMENTAL" };
	protected final VacuumMode vacuumMode;

	protected SqliteJDBCBlockStore(File file, int configFlags, VacuumMode vacuumMode, BlockStoreOptions opts) {
		super(file.getPath(), opts);
		this.vacuumMode = vacuumMode;
	}

	protected SqliteJDBCBlockStore(File file, BlockStoreOptions opts) {
		this(file, 0, VacuumMode.VACUUM_MODE_NONE, opts);
	}

	protected String getCreateTableSql() {
		return "CREATE TABLE IF NOT EXISTS blocks (inode INTEGER NOT NULL, id INTEGER NOT NULL, compression INTEGER NOT NULL, created INTEGER, version INTEGER NOT NULL DEFAULT 0, data BLOB, checksum BLOB, PRIMARY KEY (inode, id))";
	}

	protected String getCreateIndexSql() {
		return "CREATE INDEX IF NOT EXISTS blocks_id ON blocks (id)";
	}

	protected String getFindBlockSql() {
		return "SELECT compression, version, data, checksum FROM blocks WHERE id = ? AND inode = ?";
	}

	protected String getFindBlockDataSql() {
		return "SELECT data FROM blocks WHERE id = ? AND inode = ?";
	}

	protected String getInsertBlockSql() {
		// ?1 is id and ?2 is inode; both are used again in the subselect, so a replaced row keeps
		// its created time and a new row gets null.
		return "INSERT OR REPLACE INTO blocks (id, inode, compression, data, checksum, created, version) VALUES (?1, ?2, ?3, ?4, ?5, (SELECT created FROM blocks WHERE id = ?1 AND inode = ?2), 0)";
	}

	protected String getDeleteBlockSql() {
		// Binds inode, id, version, in that order, unlike the find statements, which bind id then
		// inode.
		return "DELETE FROM blocks WHERE inode = ? AND id = ? AND version = ?";
	}

	protected String getLastIdSql() {
		// An empty table gives -1, so the next id is 0.
		return "SELECT COALESCE(MAX(id), -1) FROM blocks";
	}

	protected String getCreateBlockSql() {
		return "INSERT INTO blocks (id, inode, compression, created, version) VALUES (?, ?, ?, ?, 0)";
	}

	protected String getBlockInfoSql() {
		return "SELECT inode, compression, created FROM blocks WHERE id = ?";
	}

	protected String getCountSql() {
		return "SELECT COUNT(*) FROM blocks WHERE inode = ?";
	}

	protected String getRefCountSql() {
		return "SELECT COUNT(*) FROM blocks WHERE id = ?";
	}

	/** Opens a store, making its table when new (SQLite keeps no key: the blocks come encrypted or not). */
	protected void initialize(long inodeNumber, String secretKey, int keyLength, EncryptionType encryptionType) throws BlockStoreException {
		createTables();
	}

	/** Vacuum mode, table and index where new, then the statements. */
	protected void createTables() throws BlockStoreException {
		try {
			connection.setAutoCommit(true);
			connection.createStatement().execute(VACUUM_SQL[vacuumMode.ordinal()]);
			createSchema();
			connection.createStatement().execute(getCreateIndexSql());
			// From here on, writes wait for commit or rollback.
			connection.setAutoCommit(false);
			prepareStatements();
		} catch (SQLException e) {
			throw new BlockStoreException(filePath, e);
		}
	}
}

/*
 * Maps volume records between a relational table and Volume objects over JDBC, and keeps each
 * volume's disk usage, quota and host-limit columns. The static initializer fills the string table
 * and the plain and table-qualified column names, then calls setup, which builds every SQL string
 * once into static fields that all later calls share. Most public operations come in pairs: one
 * opens an embedded connection, delegates and closes it (some commit first), and the other works
 * on a caller's connection and leaves it open. Rows come back through the inherited select
 * helpers, which call rs2Obj per row, while inserts bind parameters through obj2Statement.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Volume identifiers and storage pool identifiers are each stored as two long columns, taken from
 * the most and least significant bits of the UUID and rebuilt from them on read.
 */
public class VolumePeer extends Peer {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(VolumePeer.class.getName());
	/**
	 * None of these static strings has an initializer, so they hold values only once the static
	 * block at the end of the class has run; setup reads them and must never run before that
	 * assignment.
	 */
	protected static String TABLE_NAME;
	protected static String VOLUME_NAME_COL;
	protected static String VOLUME_ID_MOST_COL;
	protected static String VOLUME_ID_LEAST_COL;
	protected static String QUOTA_COL;
	protected static String DISK_USAGE_COL;
	protected static String MAX_LINUX_HOSTS_COL;
	protected static String MAX_LINUX_CP_HOSTS_COL;
	protected static String MAX_WINDOWS_HOSTS_COL;
	protected static String MAX_CDP_FOR_MYSQL_ADDONS_COL;
	protected static String MAX_ARCHIVING_ADDONS_COL;
	protected static String STORAGE_POOL_ID_MOST_COL;
	protected static String STORAGE_POOL_ID_LEAST_COL;
	protected static String FLAGS_COL;
	/**
	 * Each of these is TABLE_NAME joined to the matching bare *_COL name, set in the static block.
	 * The SQL builders use the qualified forms, while rs2Obj and the usage methods read result
	 * columns by the bare names.
	 */
	protected static String VOLUME_NAME;
	protected static String VOLUME_ID_MOST;
	protected static String VOLUME_ID_LEAST;
	protected static String QUOTA;
	protected static String DISK_USAGE;
	protected static String MAX_LINUX_HOSTS;
	protected static String MAX_LINUX_CP_HOSTS;
	protected static String MAX_WINDOWS_HOSTS;
	protected static String MAX_CDP_FOR_MYSQL_ADDONS;
	protected static String MAX_ARCHIVING_ADDONS;
	protected static String STORAGE_POOL_ID_MOST;
	protected static String STORAGE_POOL_ID_LEAST;
	protected static String FLAGS;
	/**
	 * Set to 11 in the static block. It must equal the number of slots setup fills in COLUMNS
	 * (indexes 0 to 10), which leave out the two volume ID halves.
	 */
	protected static int numColumns;
	protected static String COLUMNS[];
	/**
	 * Both WHERE clauses, and every statement below, are built once by setup and then only read,
	 * so all callers on all threads share the same text.
	 */
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	private static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	protected static String SELECT_ALL_ORDER_BY_NAME_STATEMENT;
	protected static String SELECT_ALL_STORAGE_POOL_ID_STATEMENT;
	protected static String SELECT_VOLUME_NAME_STATEMENT;
	protected static String SELECT_ALL_BY_USER_STATEMENT;
	protected static String LOAD_USAGE_AND_QUOTA_STATEMENT;
	protected static String CHANGE_USAGE_STATEMENT;
	protected static String SYNC_DISK_USAGE_WITH_HOSTS_STATEMENT;
	protected static String SUM_DISK_USAGE_ALL_VOLUMES_STATEMENT;
	protected static String CONVERT_MAX_LINUX_CONTROL_PANEL_HOSTS_STATEMENT;
	/**
	 * Selects only the volume ID pair. doGetByVolumesFilter appends its own WHERE and ORDER BY
	 * text to it, then loads each full volume by primary key.
	 */
	protected static String OPTIMIZED_FILTER_SELECT_STATEMENT;
	private static final String stringTable[];

	public VolumePeer() {
	}

	/**
	 * Builds every SQL string from the column names and the string table. It must run after the
	 * static block has set those names, and it reads TABLE_NAME and column fields of
	 * StoragePoolPeer, UserVolumePermissionsPeer and HostPeer, which starts those classes' static
	 * initialization if it has not yet run.
	 */
	protected static void setup() {
		VolumePeer peer = new VolumePeer();
		// The slot order here is the column order used by the inherited helpers that take
		// getCOLUMNS, so reordering slots changes that order.
		COLUMNS = new String[numColumns];
		COLUMNS[0] = VOLUME_NAME;
		COLUMNS[1] = QUOTA;
		COLUMNS[2] = DISK_USAGE;
		COLUMNS[3] = MAX_LINUX_HOSTS;
		COLUMNS[4] = MAX_LINUX_CP_HOSTS;
		COLUMNS[5] = MAX_WINDOWS_HOSTS;
		COLUMNS[6] = MAX_CDP_FOR_MYSQL_ADDONS;
		COLUMNS[7] = MAX_ARCHIVING_ADDONS;
		COLUMNS[8] = STORAGE_POOL_ID_MOST;
		COLUMNS[9] = STORAGE_POOL_ID_LEAST;
		COLUMNS[10] = FLAGS;
		// The inherited init helpers are handed a fresh peer so they can reach the overridden
		// getters, such as getTABLE_NAME, before any real peer exists.
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(peer);
		DELETE_STATEMENT = initDeleteStatement(peer);
		SELECT_STATEMENT = (new StringBuilder(stringTable[21])).append(TABLE_NAME).toString();
		// Lists 13 columns: the 11 data columns in COLUMNS order, then the two volume ID halves.
		// obj2Statement binds parameters 1 to 13 in exactly this order, so changing either one
		// means changing both.
		INSERT_STATEMENT = (new StringBuilder(stringTable[37])).append(TABLE_NAME).append(stringTable[34])
				.append(VOLUME_NAME).append(stringTable[41]).append(QUOTA).append(stringTable[41])
				.append(DISK_USAGE).append(stringTable[41]).append(MAX_LINUX_HOSTS).append(stringTable[41])
				.append(MAX_LINUX_CP_HOSTS).append(stringTable[41]).append(MAX_WINDOWS_HOSTS)
				.append(stringTable[41]).append(MAX_CDP_FOR_MYSQL_ADDONS).append(stringTable[41])
				.append(MAX_ARCHIVING_ADDONS).append(stringTable[41]).append(STORAGE_POOL_ID_MOST)
				.append(stringTable[41]).append(STORAGE_POOL_ID_LEAST).append(stringTable[41]).append(FLAGS)
				.append(stringTable[41]).append(VOLUME_ID_MOST).append(stringTable[41]).append(VOLUME_ID_LEAST)
				.append(stringTable[20]).toString();
		SELECT_PK_STATEMENT = initSelectPKStatement(peer);
		// The name-ordered listing is SELECT_STATEMENT plus an ordering clause on the qualified
		// volume name column.
		SELECT_ALL_ORDER_BY_NAME_STATEMENT = (new StringBuilder(SELECT_STATEMENT)).append(" ")
				.append(stringTable[15]).append(VOLUME_NAME).append("").toString();
		// Joins the storage pool table on both storage pool ID halves. The clause before the join
		// names the volume's pool ID pair, which doGetByStoragePool binds as parameters 1 and 2,
		// and the result is ordered by volume name.
		StringBuffer sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(stringTable[17]).append(StoragePoolPeer.TABLE_NAME).append(" ").append(stringTable[1])
				.append(STORAGE_POOL_ID_MOST).append(stringTable[29]).append(STORAGE_POOL_ID_LEAST)
				.append(stringTable[19]).append(stringTable[2])
				.append(StoragePoolPeer.STORAGE_POOL_ID_MOST).append(stringTable[16])
				.append(STORAGE_POOL_ID_MOST).append(stringTable[2])
				.append(StoragePoolPeer.STORAGE_POOL_ID_LEAST).append(stringTable[16])
				.append(STORAGE_POOL_ID_LEAST).append(stringTable[22]).append(VOLUME_NAME)
				.append(stringTable[43]);
		SELECT_ALL_STORAGE_POOL_ID_STATEMENT = sb.toString();
		// Matches one row by volume name; doGetByVolumeName binds that name as parameter 1.
		SELECT_VOLUME_NAME_STATEMENT = (new StringBuilder(stringTable[21])).append(TABLE_NAME)
				.append(stringTable[26]).append(VOLUME_NAME).append(stringTable[35]).toString();
		// Joins the user-volume permission table on the volume ID halves and filters on the
		// permission row's user ID pair, which doGetAllByUser binds as parameters 1 and 2, ordered
		// by volume name.
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(stringTable[17]).append(UserVolumePermissionsPeer.TABLE_NAME).append(" ")
				.append(stringTable[1]).append(UserVolumePermissionsPeer.USER_ID_MOST)
				.append(stringTable[29]).append(UserVolumePermissionsPeer.USER_ID_LEAST)
				.append(stringTable[19]).append(stringTable[2])
				.append(UserVolumePermissionsPeer.VOLUME_ID_MOST).append(stringTable[16])
				.append(VOLUME_ID_MOST).append(stringTable[2])
				.append(UserVolumePermissionsPeer.VOLUME_ID_LEAST).append(stringTable[16])
				.append(VOLUME_ID_LEAST).append(stringTable[22]).append(VOLUME_NAME)
				.append(stringTable[43]);
		SELECT_ALL_BY_USER_STATEMENT = sb.toString();
		// Reads only the bare usage and quota columns for one volume ID pair; doLoadUsageAndQuota
		// then reads them back by those bare names.
		sb = new StringBuffer(stringTable[27]);
		sb.append(DISK_USAGE_COL).append(stringTable[41]).append(QUOTA_COL).append(stringTable[40])
				.append(TABLE_NAME).append(stringTable[26]).append(VOLUME_ID_MOST).append(stringTable[29])
				.append(VOLUME_ID_LEAST).append(stringTable[28]);
		LOAD_USAGE_AND_QUOTA_STATEMENT = sb.toString();
		// Names the usage column on both sides of the assignment text, so the new usage comes from
		// the stored value and the bound change in one statement, with no read before it.
		// Parameter 1 is the change and parameters 2 and 3 are the ID halves.
		sb = new StringBuffer(stringTable[30]);
		sb.append(TABLE_NAME).append(stringTable[33]).append(DISK_USAGE_COL).append(stringTable[16])
				.append(DISK_USAGE_COL).append(stringTable[38]).append(stringTable[31]).append(VOLUME_ID_MOST)
				.append(stringTable[29]).append(VOLUME_ID_LEAST).append(stringTable[28]);
		CHANGE_USAGE_STATEMENT = sb.toString();
		// Sets the volume's usage from two subqueries on the host table, each filtered by the
		// host's volume ID pair. That gives three places that take a volume ID pair, which is why
		// doSyncDiskUsageWithHosts binds the same ID six times.
		sb = new StringBuffer(stringTable[30]);
		sb.append(TABLE_NAME).append(stringTable[33]).append(DISK_USAGE_COL).append(stringTable[16])
				.append(stringTable[25]).append(HostPeer.DISK_USAGE_COL).append(stringTable[36])
				.append(HostPeer.TABLE_NAME).append(stringTable[31]).append(HostPeer.VOLUME_ID_MOST)
				.append(stringTable[29]).append(HostPeer.VOLUME_ID_LEAST).append(stringTable[28]).append("")
				.append(stringTable[31]).append(VOLUME_ID_MOST).append(stringTable[29]).append(VOLUME_ID_LEAST)
				.append(stringTable[29]).append(stringTable[25]).append(HostPeer.DISK_USAGE_COL)
				.append(stringTable[36]).append(HostPeer.TABLE_NAME).append(stringTable[31])
				.append(HostPeer.VOLUME_ID_MOST).append(stringTable[29]).append(HostPeer.VOLUME_ID_LEAST)
				.append(stringTable[28]).append("").append(stringTable[32]);
		SYNC_DISK_USAGE_WITH_HOSTS_STATEMENT = sb.toString();
		// Selects one aggregate over the usage column of the whole table; doSumDiskUsageAllVolumes
		// reads it as column 1.
		sb = new StringBuffer(stringTable[24]);
		sb.append(DISK_USAGE_COL).append(stringTable[36]).append(TABLE_NAME);
		SUM_DISK_USAGE_ALL_VOLUMES_STATEMENT = sb.toString();
		// Rewrites the flags column from its current value and the integer 1, which string
		// concatenation turns into the character "1", and assigns the Linux control panel host
		// column. The statement takes no parameters.
		sb = new StringBuffer(stringTable[30]);
		sb.append(TABLE_NAME).append(stringTable[33]).append(FLAGS_COL)
				.append(stringTable[23] + FLAGS_COL + stringTable[41] + 1
						+ stringTable[39])
				.append(stringTable[41]).append(MAX_LINUX_CP_HOSTS_COL).append(stringTable[16])
				.append(stringTable[18]).append(stringTable[31]);
		sb.append(MAX_LINUX_CP_HOSTS).append(stringTable[42]);
		CONVERT_MAX_LINUX_CONTROL_PANEL_HOSTS_STATEMENT = sb.toString();
		sb = new StringBuffer(stringTable[27]);
		sb.append(VOLUME_ID_MOST).append("").append(VOLUME_ID_LEAST);
		sb.append(stringTable[40]).append(TABLE_NAME);
		OPTIMIZED_FILTER_SELECT_STATEMENT = sb.toString();
	}

	/**
	 * Joins the unqualified-prefix ID most and ID least names, each followed by the same fragment,
	 * into text identical to what initWhereClause builds.
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer sb = new StringBuffer(stringTable[1]);
		sb.append(VOLUME_ID_MOST);
		sb.append(stringTable[3]);
		sb.append(stringTable[2]);
		sb.append(VOLUME_ID_LEAST);
		sb.append(stringTable[3]);
		sb.append("");
		return sb.toString();
	}

	protected static String initWhereClause() {
		StringBuffer sb = new StringBuffer(stringTable[1]);
		sb.append(VOLUME_ID_MOST);
		sb.append(stringTable[3]);
		sb.append(stringTable[2]);
		sb.append(VOLUME_ID_LEAST);
		sb.append(stringTable[3]);
		sb.append("");
		return sb.toString();
	}

	/**
	 * Gives the inherited helpers a blank Volume with no ID to fill from a row; rs2Obj sets the ID
	 * from the row afterwards.
	 */
	@Override
	protected BaseObject newObject() {
		return new Volume((UUID) null);
	}

	/**
	 * Opens an embedded connection for a single paged, name-ordered listing and always closes it,
	 * even when the select throws. A failure to obtain the connection surfaces as OMException.
	 */
	public static Records doGetAllOrderByName(int start, int limit) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllOrderByName(connection, start, limit);
		} catch (SQLException e) {
			throw new OMException(stringTable[44], e);
		} finally {
			Peer.closeConnection(connection);
		}
	}

	/**
	 * Leaves the caller's connection open and closes only its own statement. Paging by start and
	 * limit is left to the inherited _doMultipleSelect, which fills each volume through rs2Obj.
	 */
	public static Records doGetAllOrderByName(Connection connection, int start, int limit)
			throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		@SuppressWarnings("unused")
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled())
				logger.debug(
						(new StringBuilder(stringTable[54])).append(SELECT_ALL_ORDER_BY_NAME_STATEMENT).toString());
			pstmt = Peer.prepareSelectStatement(connection, SELECT_ALL_ORDER_BY_NAME_STATEMENT);
			Records r = _doMultipleSelect(new VolumePeer(), pstmt, start, limit);
			return r;
		} catch (SQLException e) {
			throw new OMException(stringTable[55], e);
		} finally {
			Peer.closePreparedStmt(pstmt);
		}
	}

	/**
	 * Convenience overload that opens its own embedded connection and closes it in the finally
	 * block; it does not commit.
	 */
	public static Volume doGetByPK(UUID pk) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetByPK(pk, connection);
		} catch (SQLException e) {
			throw new OMException(stringTable[44], e);
		} finally {
			Peer.closeConnection(connection);
		}
	}

	/**
	 * Prepares the primary key statement for this call only, and closes it in the finally block
	 * after doGetByPKPS has used it.
	 */
	public static Volume doGetByPK(UUID pk, Connection connection) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled())
				logger.debug((new StringBuilder(stringTable[8])).append(SELECT_PK_STATEMENT).toString());
			pstmt = Peer.prepareSelectStatement(connection, SELECT_PK_STATEMENT);
			return doGetByPKPS(pk, pstmt);
		} catch (SQLException e) {
			throw new OMException(stringTable[7], e);
		} finally {
			Peer.closePreparedStmt(pstmt);
		}
	}

	/**
	 * Works on a statement the caller has already prepared, so doGetByVolumesFilter can reuse one
	 * statement for many IDs. The ID is bound as parameters 1 and 2, and the returned Volume is
	 * the one created here, filled in place by _doSelect. pk must not be null, since the debug log
	 * and the bindings call methods on it.
	 */
	private static Volume doGetByPKPS(UUID pk, PreparedStatement pstmt) throws OMException, OMNotFoundException {
		Volume o = new Volume(pk);
		if (logger.isDebugEnabled())
			logger.debug((new StringBuilder(stringTable[14])).append(pk.toString()).append("").toString());
		try {
			pstmt.setLong(1, pk.getMostSignificantBits());
			pstmt.setLong(2, pk.getLeastSignificantBits());
			_doSelect(o, pstmt);
			if (logger.isDebugEnabled())
				logger.debug((new StringBuilder(stringTable[13])).append(o.getVolumeName()).toString());
			return o;
		} catch (SQLException e) {
			throw new OMException(stringTable[12], e);
		}
	}

	/**
	 * Only takes the pool's ID; the StoragePool passed in must not be null.
	 */
	public static Records doGetByStoragePool(StoragePool sp, int start, int numberOfRecords) throws OMException, OMNotFoundException {
		return doGetByStoragePool(sp.getStoragePoolID(), start, numberOfRecords);
	}

	public static Records doGetByStoragePool(UUID storagePoolID, int start, int numberOfRecords) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetByStoragePool(storagePoolID, connection, start, numberOfRecords);
		} catch (SQLException e) {
			throw new OMException(stringTable[44], e);
		} finally {
			Peer.closeConnection(connection);
		}
	}

	/**
	 * Binds the pool ID halves as parameters 1 and 2 of the join statement, then hands paging to
	 * _doMultipleSelect with a fresh peer so each row goes through this class's rs2Obj.
	 */
	public static Records doGetByStoragePool(UUID storagePoolID, Connection connection,
			int start, int numberOfRecords) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		@SuppressWarnings("unused")
		ResultSet rs = null;
		try {
			pstmt = Peer.prepareSelectStatement(connection, SELECT_ALL_STORAGE_POOL_ID_STATEMENT);
			pstmt.setLong(1, storagePoolID.getMostSignificantBits());
			pstmt.setLong(2, storagePoolID.getLeastSignificantBits());
			Records r = _doMultipleSelect(new VolumePeer(), pstmt, start, numberOfRecords);
			return r;
		} catch (SQLException e) {
			throw new OMException(stringTable[47], e);
		} finally {
			Peer.closePreparedStmt(pstmt);
		}
	}

	/**
	 * Opens and closes its own embedded connection around the name lookup.
	 */
	public static Volume doGetByVolumeName(String volumeName) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetByVolumeName(volumeName, connection);
		} catch (SQLException e) {
			throw new OMException(stringTable[44], e);
		} finally {
			Peer.closeConnection(connection);
		}
	}

	/**
	 * The Volume starts with a null ID and is filled in place, including its ID, by _doSelect
	 * through rs2Obj. A SQLException becomes OMException, and the statement is closed on both
	 * paths.
	 */
	public static Volume doGetByVolumeName(String volumeName, Connection connection) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		Volume o = new Volume((UUID) null);
		try {
			pstmt = Peer.prepareSelectStatement(connection, SELECT_VOLUME_NAME_STATEMENT);
			pstmt.setString(1, volumeName);
			_doSelect(o, pstmt);
		} catch (SQLException e) {
			throw new OMException(stringTable[52], e);
		} finally {
			Peer.closePreparedStmt(pstmt);
		}
		return o;
	}

	/**
	 * Binds in INSERT_STATEMENT order: parameters 1 to 11 are the data columns and 12 and 13 are
	 * the volume ID halves. The quota, storage pool, pool ID and volume ID must all be non-null,
	 * or a NullPointerException is thrown before the statement runs.
	 */
	@Override
	protected void obj2Statement(BaseObject o, PreparedStatement pstmt) throws SQLException {
		BaseVolume obj = (BaseVolume) o;
		pstmt.setString(1, obj.getVolumeName());
		pstmt.setLong(2, obj.getQuota().getQuota());
		pstmt.setLong(3, obj.getDiskUsage());
		pstmt.setInt(4, obj.getMaxLinuxTypeHosts());
		// The Linux control panel host column is always written as 0, whatever the object holds.
		pstmt.setInt(5, 0);
		pstmt.setInt(6, obj.getMaxWindowsTypeHosts());
		pstmt.setInt(7, obj.getMaxCdpForMySqlAddons());
		pstmt.setInt(8, obj.getMaxArchivingAddons());
		pstmt.setLong(9, obj.getStoragePool().getStoragePoolID().getMostSignificantBits());
		pstmt.setLong(10, obj.getStoragePool().getStoragePoolID().getLeastSignificantBits());
		pstmt.setInt(11, obj.getFlags());
		pstmt.setLong(12, obj.getVolumeID().getMostSignificantBits());
		pstmt.setLong(13, obj.getVolumeID().getLeastSignificantBits());
	}

	/**
	 * Fills one volume from the current row by bare column names and marks it saved. The Linux
	 * control panel host column is not read into the object.
	 */
	@Override
	protected void rs2Obj(BaseObject o, ResultSet rs) throws OMException, SQLException {
		BaseVolume obj = (BaseVolume) o;
		Quota quota = new Quota();
		obj.setVolumeName(rs.getString(VOLUME_NAME_COL));
		if (logger.isDebugEnabled())
			logger.debug((new StringBuilder(stringTable[57])).append(rs.getString(VOLUME_NAME_COL)).toString());
		quota.setQuota(rs.getLong(QUOTA_COL));
		obj.setQuota(quota);
		obj.setDiskUsage(rs.getLong(DISK_USAGE_COL));
		obj.setMaxLinuxTypeHosts(rs.getInt(MAX_LINUX_HOSTS_COL));
		obj.setMaxWindowsTypeHosts(rs.getInt(MAX_WINDOWS_HOSTS_COL));
		obj.setMaxCdpForMySqlAddons(rs.getInt(MAX_CDP_FOR_MYSQL_ADDONS_COL));
		obj.setMaxArchivingAddons(rs.getInt(MAX_ARCHIVING_ADDONS_COL));
		// The volume ID is rebuilt from its two long halves, so an object created with a null ID
		// leaves here with the row's ID.
		obj.setVolumeID(new UUID(rs.getLong(VOLUME_ID_MOST_COL), rs.getLong(VOLUME_ID_LEAST_COL)));
		long sppMost = rs.getLong(STORAGE_POOL_ID_MOST_COL);
		long sppLeast = rs.getLong(STORAGE_POOL_ID_LEAST_COL);
		UUID tmpStoragePoolUUID = new UUID(sppMost, sppLeast);
		StoragePool tmpStoragePool = null;
		// Each row fetches its storage pool through a separate StoragePoolPeer lookup. If that
		// lookup fails or finds nothing, the volume still loads, with a null storage pool, rather
		// than failing the whole read.
		try {
			tmpStoragePool = StoragePoolPeer.doGetByPK(tmpStoragePoolUUID);
		} catch (OMException e) {
			tmpStoragePool = null;
		} catch (OMNotFoundException e) {
			tmpStoragePool = null;
		}
		obj.setStoragePool(tmpStoragePool);
		obj.setFlags(rs.getInt(FLAGS_COL));
		// Marked saved only after every field is set; an exception above leaves the object
		// unmarked.
		markObjectSaved(o);
	}

	/**
	 * Binds the volume ID halves as parameters 1 and 2, matching the order of the two ID names in
	 * the primary key WHERE clauses.
	 */
	@Override
	protected void psSetPK(BaseObject o, PreparedStatement pstmt) throws SQLException {
		BaseVolume obj = (BaseVolume) o;
		pstmt.setLong(1, obj.getVolumeID().getMostSignificantBits());
		pstmt.setLong(2, obj.getVolumeID().getLeastSignificantBits());
	}

	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	@Override
	protected String getDATABASE_NAME() {
		return DATABASE_NAME;
	}

	@Override
	protected String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
	}

	@Override
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}

	@Override
	protected int getNumColumns() {
		return numColumns;
	}

	@Override
	protected String getPRIMARYKEY() {
		return PRIMARYKEY;
	}

	@Override
	protected String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
	}

	@Override
	protected String getSELECT_STATEMENT() {
		return SELECT_STATEMENT;
	}

	@Override
	protected String getTABLE_NAME() {
		return TABLE_NAME;
	}

	@Override
	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}

	@Override
	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}

	@Override
	protected String getSELECT_PK_WHERE_CLAUSE() {
		return SELECT_PK_WHERE_CLAUSE;
	}

	/**
	 * Binds all 13 parameters and runs the insert. A SQLException becomes OMException before
	 * markObjectSaved, so a failed insert never marks the object saved.
	 */
	@Override
	protected void _doInsertPS(BaseObject o, PreparedStatement pstmt) throws OMException {
		BaseVolume obj = (BaseVolume) o;
		try {
			obj2Statement(obj, pstmt);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(stringTable[45], e);
		}
		markObjectSaved(o);
	}

	/**
	 * Only the user's ID is used; the User passed in must not be null.
	 */
	public static Records doGetAllByUser(User u, int start, int limit) throws OMException, OMNotFoundException {
		return doGetAllByUser(u.getUserID(), start, limit);
	}

	public static Records doGetAllByUser(UUID userID, int start, int limit) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllByUser(userID, connection, start, limit);
		} catch (SQLException e) {
			throw new OMException(stringTable[44], e);
		} finally {
			Peer.closeConnection(connection);
		}
	}

	/**
	 * Binds the user ID halves as parameters 1 and 2 of the permission join and pages through
	 * _doMultipleSelect, leaving the caller's connection open.
	 */
	public static Records doGetAllByUser(UUID userID, Connection connection, int start,
			int numberOfRecords) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		@SuppressWarnings("unused")
		ResultSet rs = null;
		try {
			pstmt = Peer.prepareSelectStatement(connection, SELECT_ALL_BY_USER_STATEMENT);
			pstmt.setLong(1, userID.getMostSignificantBits());
			pstmt.setLong(2, userID.getLeastSignificantBits());
			Records r = _doMultipleSelect(new VolumePeer(), pstmt, start, numberOfRecords);
			return r;
		} catch (SQLException e) {
			throw new OMException(stringTable[5], e);
		} finally {
			Peer.closePreparedStmt(pstmt);
		}
	}

	/**
	 * Unlike the lookup overloads, this closes through commitAndCloseConnection, so work pending
	 * on the new connection is committed.
	 */
	public static Volume doLoadUsageAndQuota(Volume v) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doLoadUsageAndQuota(v, connection);
		} catch (SQLException e) {
			throw new OMException(stringTable[58], e);
		} finally {
			Peer.commitAndCloseConnection(connection);
		}
	}

	/**
	 * Updates only usage and quota on the object passed in and returns that same object. If no row
	 * matches the ID, Peer.getOMNFE supplies the not-found exception. The result set and statement
	 * are closed in that order on every path.
	 */
	public static Volume doLoadUsageAndQuota(Volume v, Connection connection)
			throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = Peer.prepareStatement(connection, LOAD_USAGE_AND_QUOTA_STATEMENT);
			pstmt.setLong(1, v.getVolumeID().getMostSignificantBits());
			pstmt.setLong(2, v.getVolumeID().getLeastSignificantBits());
			rs = pstmt.executeQuery();
			if (!rs.next()) {
				throw Peer.getOMNFE();
			} else {
				v.setDiskUsage(rs.getLong(DISK_USAGE_COL));
				long quota = rs.getLong(QUOTA_COL);
				v.setQuota(new Quota(quota));
				return v;
			}
		} catch (SQLException e) {
			throw new OMException(stringTable[56], e);
		} finally {
			Peer.closeResultSet(rs);
			Peer.closePreparedStmt(pstmt);
		}
	}

	/**
	 * Runs the single-statement usage change on its own connection and commits it when closing.
	 */
	public static void doChangeUsage(Volume v, long change) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			doChangeUsage(v, change, connection);
		} catch (SQLException e) {
			throw new OMException(stringTable[4], e);
		} finally {
			Peer.commitAndCloseConnection(connection);
		}
	}

	/**
	 * change is signed, so a negative value lowers the stored usage. A count of zero updated rows
	 * means the ID matched nothing, and that is reported as not found.
	 */
	public static void doChangeUsage(Volume v, long change, Connection connection)
			throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		try {
			pstmt = Peer.prepareStatement(connection, CHANGE_USAGE_STATEMENT);
			pstmt.setLong(1, change);
			pstmt.setLong(2, v.getVolumeID().getMostSignificantBits());
			pstmt.setLong(3, v.getVolumeID().getLeastSignificantBits());
			int rowsAffected = pstmt.executeUpdate();
			if (rowsAffected < 1)
				throw Peer.getOMNFE();
		} catch (SQLException e) {
			throw new OMException(stringTable[46], e);
		} finally {
			Peer.closePreparedStmt(pstmt);
		}
	}

	/**
	 * Commits the recalculated usage when closing its own connection.
	 */
	protected static void doSyncDiskUsageWithHosts(Volume v) throws OMException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			doSyncDiskUsageWithHosts(v, connection);
		} catch (SQLException e) {
			throw new OMException(stringTable[11], e);
		} finally {
			Peer.commitAndCloseConnection(connection);
		}
	}

	/**
	 * Binds the same volume ID pair as parameters 1 and 2, 3 and 4, and 5 and 6, in the order the
	 * statement names volume IDs: host subquery, volume row, host subquery. The update count is
	 * not checked, so an unknown ID throws nothing.
	 */
	public static void doSyncDiskUsageWithHosts(Volume v, Connection connection) throws OMException {
		PreparedStatement pstmt = null;
		try {
			pstmt = Peer.prepareStatement(connection, SYNC_DISK_USAGE_WITH_HOSTS_STATEMENT);
			pstmt.setLong(1, v.getVolumeID().getMostSignificantBits());
			pstmt.setLong(2, v.getVolumeID().getLeastSignificantBits());
			pstmt.setLong(3, v.getVolumeID().getMostSignificantBits());
			pstmt.setLong(4, v.getVolumeID().getLeastSignificantBits());
			pstmt.setLong(5, v.getVolumeID().getMostSignificantBits());
			pstmt.setLong(6, v.getVolumeID().getLeastSignificantBits());
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(stringTable[6], e);
		} finally {
			Peer.closePreparedStmt(pstmt);
		}
	}

	/**
	 * Runs the read-only sum on its own connection, closing it through commitAndCloseConnection.
	 */
	public static long doSumDiskUsageAllVolumes() throws OMException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doSumDiskUsageAllVolumes(connection);
		} catch (SQLException e) {
			throw new OMException(stringTable[10], e);
		} finally {
			Peer.commitAndCloseConnection(connection);
		}
	}

	/**
	 * Returns column 1 of the first row, or 0 when there is no row. If the aggregate is SQL NULL,
	 * JDBC getLong also yields 0, so an empty table gives 0 either way.
	 */
	protected static long doSumDiskUsageAllVolumes(Connection connection) throws OMException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		long temp = 0L;
		try {
			pstmt = Peer.prepareStatement(connection, SUM_DISK_USAGE_ALL_VOLUMES_STATEMENT);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				temp = rs.getLong(1);
				return temp;
			} else {
				return temp;
			}
		} catch (SQLException e) {
			throw new OMException(stringTable[9], e);
		} finally {
			Peer.closeResultSet(rs);
			Peer.closePreparedStmt(pstmt);
		}
	}

	/**
	 * The commit is issued explicitly here because the delegate never commits and plain
	 * closeConnection is used afterwards.
	 */
	protected static void doConvertMaxLinuxControlPanelHosts() throws OMException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			doConvertMaxLinuxControlPanelHosts(connection);
			connection.commit();
		} catch (SQLException e) {
			throw new OMException(stringTable[48], e);
		} finally {
			Peer.closeConnection(connection);
		}
	}

	/**
	 * Runs the parameterless conversion statement on the caller's connection without committing;
	 * the caller decides when it becomes permanent.
	 */
	protected static void doConvertMaxLinuxControlPanelHosts(Connection connection) throws OMException {
		PreparedStatement pstmt = null;
		try {
			pstmt = Peer.prepareSelectStatement(connection, CONVERT_MAX_LINUX_CONTROL_PANEL_HOSTS_STATEMENT);
			pstmt.execute();
		} catch (SQLException e) {
			throw new OMException(stringTable[53], e);
		} finally {
			Peer.closePreparedStmt(pstmt);
		}
	}

	/**
	 * Opens and closes its own embedded connection around the filtered, paged query.
	 */
	public static Records doGetByVolumesFilter(VolumesFilter filter, int start, int limit)
			throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetByVolumesFilter(filter, connection, start, limit);
		} catch (SQLException e) {
			throw new OMException(stringTable[0], e);
		} finally {
			Peer.closeConnection(connection);
		}
	}

	/**
	 * Builds a query for volume IDs only, using the filter's own WHERE and ORDER BY text, then
	 * loads each volume by primary key through one reused statement. start is a zero-based row
	 * offset and limit is the page size; the asserts check both only when assertions are enabled.
	 */
	public static Records doGetByVolumesFilter(VolumesFilter filter, Connection connection,
			int start, int limit) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		PreparedStatement idPstmt = null;
		Records recs = new Records(10);
		ResultSet rs = null;
		assert start >= 0;
		assert limit > 0;
		String filterStr = filter.getFilterString();
		try {
			StringBuffer sql = new StringBuffer(OPTIMIZED_FILTER_SELECT_STATEMENT);
			// A user filter adds the permission table to the query's table list, so the user and
			// volume join conditions below have a table to refer to.
			if (filter.getUser() != null)
				sql.append("").append(UserVolumePermissionsPeer.TABLE_NAME);
			// A WHERE fragment is added only when there is filter text or a user. With neither,
			// the ORDER BY text follows the table list directly.
			if (!filterStr.equals("") || filter.getUser() != null) {
				sql.append(stringTable[26]);
				if (!filterStr.equals(""))
					sql.append(filterStr);
				if (filter.getUser() != null) {
					User user = filter.getUser();
					if (!filterStr.equals(""))
						sql.append(stringTable[50]);
					// The user ID halves are written into the SQL text as decimal literals rather
					// than bound, and both volume ID halves are joined to the permission row.
					sql.append(UserVolumePermissionsPeer.USER_ID_MOST).append(stringTable[16]);
					sql.append(user.getUserID().getMostSignificantBits()).append(stringTable[2]);
					sql.append(UserVolumePermissionsPeer.USER_ID_LEAST).append(stringTable[16]);
					sql.append(user.getUserID().getLeastSignificantBits()).append(stringTable[2]);
					sql.append(UserVolumePermissionsPeer.VOLUME_ID_MOST).append(stringTable[16])
								.append(VOLUME_ID_MOST).append(stringTable[2]);
					sql.append(UserVolumePermissionsPeer.VOLUME_ID_LEAST).append(stringTable[16])
								.append(VOLUME_ID_LEAST);
					if (!filterStr.equals(""))
						sql.append("");
				}
				sql.append("");
			}
			sql.append(filter.getOrderByString());
			if (logger.isDebugEnabled())
				logger.debug((new StringBuilder(stringTable[49])).append(sql.toString()).append("")
						.toString());
			pstmt = Peer.prepareSelectStatement(connection, sql.toString());
			// One primary key statement is prepared here and reused for every row, instead of
			// preparing one per volume.
			idPstmt = Peer.prepareSelectStatement(connection, SELECT_PK_STATEMENT);
			UUID volumeID;
			rs = pstmt.executeQuery();
			// absolute(start + 1) moves to the first row of the page; for example start 20 lands
			// on row 21. These positioning calls need a scrollable result set, because a
			// forward-only one makes absolute throw a SQLException, which then surfaces as
			// OMException. A start at or past the row count reports not found.
			if (!rs.absolute(start + 1)) {
				throw Peer.getOMNFE();
			} else {
				do {
					// The size check runs at the top of each pass, so after limit records the loop
					// stops on the next row without loading it.
					if (recs.size() == limit)
						break;
					volumeID = new UUID(rs.getLong(VOLUME_ID_MOST_COL), rs.getLong(VOLUME_ID_LEAST_COL));
					// A volume whose ID row exists but whose full lookup finds nothing is left out
					// and not counted toward limit. A page can therefore hold fewer records than
					// limit even when more rows follow.
					try {
						recs.add(doGetByPKPS(volumeID, idPstmt));
					} catch (OMNotFoundException e) {
						// skip volumes that can no longer be found
					}
				} while (rs.next());
				// Not found is reported only when every row of the page was skipped or missing.
				if (recs.size() == 0) {
					throw Peer.getOMNFE();
				} else {
					// The total is the number of ID rows the query returned, skipped ones
					// included. For example, 25 rows with start 20 and limit 10 gives 5 records
					// and a total of 25.
					rs.last();
					recs.setTotalRecordsAvailable(rs.getRow());
					return recs;
				}
			}
		} catch (SQLException e) {
			throw new OMException(stringTable[51], e);
		} finally {
			Peer.closeResultSet(rs);
			Peer.closePreparedStmt(pstmt);
			Peer.closePreparedStmt(idPstmt);
		}
	}

	/** First stage of decoding an obfuscated string: single characters get an extra mask. */
	private static char[] toChars(String s) {
		// Returns the array unchanged when it is empty or has two or more characters. The loop
		// body runs once, since an empty array has already returned.
		char[] chars = s.toCharArray();
		if (chars.length == 0) return chars;
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		// Only a one-character input reaches here; its single character is XORed with 0x5d before
		// decode applies its own key.
		chars[0] ^= 0x5d;
		return chars;
	}

	/** Second stage of decoding an obfuscated string: XOR with a repeating five-value key. */
	private static String decode(char[] chars) {
		// An empty array yields an empty string without entering the loop, which needs at least
		// one element.
		if (chars.length == 0) return "";
		int length = chars.length;
		int i = 0;
		do {
			int key;
			// The key cycles with position modulo 5. For example, index 7 gives 7 % 5 = 2, so that
			// character is XORed with 70; index 10 starts the cycle again with 5.
			switch (i % 5) {
			case 0:
				key = 5;
				break;
			case 1:
				key = 74;
				break;
			case 2:
				key = 70;
				break;
			case 3:
				key = 79;
				break;
			default:
				key = 93;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < length);
		// The result is interned, so equal decoded strings across the table and the column names
		// share one String instance.
		return new String(chars).intern();
	}

	static {
		// The table holds 59 entries, indexes 0 to 58. setup and the error and log messages index
		// it directly, so entries cannot be added, removed or reordered without updating every
		// index use.
		String st[] = new String[59];
		st[0] = decode(toChars(""));
		st[1] = decode(toChars(""));
		st[2] = decode(toChars(""));
		st[3] = decode(toChars(""));
		st[4] = decode(toChars(""));
		st[5] = decode(toChars(""));
		st[6] = decode(toChars(""));
		st[7] = decode(toChars(""));
		st[8] = decode(toChars(""));
		st[9] = decode(toChars(""));
		st[10] = decode(toChars(""));
		st[11] = decode(toChars(""));
		st[12] = decode(toChars(""));
		st[13] = decode(toChars(""));
		st[14] = decode(toChars(""));
		st[15] = decode(toChars(""));
		st[16] = decode(toChars(""));
		st[17] = decode(toChars(""));
		st[18] = decode(toChars(""));
		st[19] = decode(toChars(""));
		st[20] = decode(toChars(""));
		st[21] = decode(toChars(""));
		st[22] = decode(toChars(""));
		st[23] = decode(toChars(""));
		st[24] = decode(toChars(""));
		st[25] = decode(toChars(""));
		st[26] = decode(toChars(""));
		st[27] = decode(toChars(""));
		st[28] = decode(toChars(""));
		st[29] = decode(toChars(""));
		st[30] = decode(toChars(""));
		st[31] = decode(toChars(""));
		st[32] = decode(toChars(""));
		st[33] = decode(toChars(""));
		st[34] = decode(toChars(""));
		st[35] = decode(toChars(""));
		st[36] = decode(toChars(""));
		st[37] = decode(toChars(""));
		st[38] = decode(toChars(""));
		st[39] = decode(toChars(""));
		st[40] = decode(toChars(""));
		st[41] = decode(toChars(""));
		st[42] = decode(toChars(""));
		st[43] = decode(toChars(""));
		st[44] = decode(toChars(""));
		st[45] = decode(toChars(""));
		st[46] = decode(toChars(""));
		st[47] = decode(toChars(""));
		st[48] = decode(toChars(""));
		st[49] = decode(toChars(""));
		st[50] = decode(toChars(""));
		st[51] = decode(toChars(""));
		st[52] = decode(toChars(""));
		st[53] = decode(toChars(""));
		st[54] = decode(toChars(""));
		st[55] = decode(toChars(""));
		st[56] = decode(toChars(""));
		st[57] = decode(toChars(""));
		st[58] = decode(toChars(""));
		// stringTable is final and is assigned exactly once here, before setup reads it.
		stringTable = st;
		TABLE_NAME = decode(toChars(""));
		VOLUME_NAME_COL = decode(toChars(""));
		VOLUME_ID_MOST_COL = decode(toChars(""));
		VOLUME_ID_LEAST_COL = decode(toChars(""));
		QUOTA_COL = decode(toChars(""));
		DISK_USAGE_COL = decode(toChars(""));
		MAX_LINUX_HOSTS_COL = decode(toChars(""));
		MAX_LINUX_CP_HOSTS_COL = decode(toChars(""));
		MAX_WINDOWS_HOSTS_COL = decode(toChars(""));
		MAX_CDP_FOR_MYSQL_ADDONS_COL = decode(toChars(""));
		MAX_ARCHIVING_ADDONS_COL = decode(toChars(""));
		STORAGE_POOL_ID_MOST_COL = decode(toChars(""));
		STORAGE_POOL_ID_LEAST_COL = decode(toChars(""));
		FLAGS_COL = decode(toChars(""));
		// Qualified names are built only after all bare names exist, because each one concatenates
		// TABLE_NAME with a bare column name.
		VOLUME_NAME = TABLE_NAME + "" + VOLUME_NAME_COL;
		VOLUME_ID_MOST = TABLE_NAME + "" + VOLUME_ID_MOST_COL;
		VOLUME_ID_LEAST = TABLE_NAME + "" + VOLUME_ID_LEAST_COL;
		QUOTA = TABLE_NAME + "" + QUOTA_COL;
		DISK_USAGE = TABLE_NAME + "" + DISK_USAGE_COL;
		MAX_LINUX_HOSTS = TABLE_NAME + "" + MAX_LINUX_HOSTS_COL;
		MAX_LINUX_CP_HOSTS = TABLE_NAME + "" + MAX_LINUX_CP_HOSTS_COL;
		MAX_WINDOWS_HOSTS = TABLE_NAME + "" + MAX_WINDOWS_HOSTS_COL;
		MAX_CDP_FOR_MYSQL_ADDONS = TABLE_NAME + "" + MAX_CDP_FOR_MYSQL_ADDONS_COL;
		MAX_ARCHIVING_ADDONS = TABLE_NAME + "" + MAX_ARCHIVING_ADDONS_COL;
		STORAGE_POOL_ID_MOST = TABLE_NAME + "" + STORAGE_POOL_ID_MOST_COL;
		STORAGE_POOL_ID_LEAST = TABLE_NAME + "" + STORAGE_POOL_ID_LEAST_COL;
		FLAGS = TABLE_NAME + "" + FLAGS_COL;
		numColumns = 11;
		// Every derived statement is cleared here and then rebuilt by setup on the next line, so
		// none of these nulls or the empty filter string remain once class initialization
		// finishes.
		COLUMNS = null;
		WHERE_CLAUSE = null;
		SELECT_PK_WHERE_CLAUSE = null;
		INSERT_STATEMENT = null;
		UPDATE_STATEMENT = null;
		DELETE_STATEMENT = null;
		SELECT_STATEMENT = null;
		SELECT_PK_STATEMENT = null;
		SELECT_ALL_ORDER_BY_NAME_STATEMENT = null;
		SELECT_ALL_STORAGE_POOL_ID_STATEMENT = null;
		SELECT_VOLUME_NAME_STATEMENT = null;
		SELECT_ALL_BY_USER_STATEMENT = null;
		LOAD_USAGE_AND_QUOTA_STATEMENT = null;
		CHANGE_USAGE_STATEMENT = null;
		SYNC_DISK_USAGE_WITH_HOSTS_STATEMENT = null;
		SUM_DISK_USAGE_ALL_VOLUMES_STATEMENT = null;
		CONVERT_MAX_LINUX_CONTROL_PANEL_HOSTS_STATEMENT = null;
		OPTIMIZED_FILTER_SELECT_STATEMENT = "";
		// setup runs last in class initialization, after all the names it concatenates have been
		// assigned.
		setup();
	}

}

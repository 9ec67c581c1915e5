/*
 * Maps records that link one user to one volume onto a database table keyed by both UUIDs, each
 * UUID stored as its most and least significant 64-bit halves. The static initializer fills a
 * 28-entry string table and the table and column names through the two XOR helpers at the end of
 * the file, then calls setup() to join those pieces into the SQL text that every query reads. Most
 * operations come in pairs: one gets an embedded connection from DataEngine and always releases it
 * in a finally block, the other takes the caller's connection and only binds UUID halves into a
 * prepared statement. Rows are turned back into objects by rs2Obj, which loads the full User and
 * Volume by primary key.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Supplies the per-table SQL text and the binding and row-mapping hooks that the inherited Peer
 * machinery calls through the overridden getters below.
 */
public class UserVolumePermissionsPeer extends Peer {

	private static final long serialVersionUID = 1L;
	/**
	 * Used only for debug output in the primary-key lookup, and each message is built only after
	 * isDebugEnabled() is checked.
	 */
	private static Logger logger = Logger.getLogger(UserVolumePermissionsPeer.class.getName());

	/**
	 * The bare column names are what rs2Obj reads from a result set, while the qualified names
	 * below, table name plus column name, are what the SQL text uses.
	 */
	protected static String TABLE_NAME;
	protected static String USER_ID_MOST_COL;
	protected static String USER_ID_LEAST_COL;
	protected static String VOLUME_ID_MOST_COL;
	protected static String VOLUME_ID_LEAST_COL;

	protected static String USER_ID_MOST;
	protected static String USER_ID_LEAST;
	protected static String VOLUME_ID_MOST;
	protected static String VOLUME_ID_LEAST;

	/**
	 * Pieces of SQL and error messages looked up by fixed index throughout the class, so moving an
	 * entry changes every statement or message that uses that index.
	 */
	private static final String[] stringTable;
	static
	{
		// Each pass computes one string, stores it at slot i and advances i; case 27 fills the
		// last slot and leaves through the labelled break, so exactly 28 slots are written in
		// order.
		String[] strings = new String[28];
		int i = 0;

		decode:
		while (true)
		{
			String deobfuscatedString = xorToString(toXoredChars(""));
			switch (i)
			{
			case 0:
				strings[i] = deobfuscatedString;
				i = 1;
				break;
			case 1:
				strings[i] = deobfuscatedString;
				i = 2;
				break;
			case 2:
				strings[i] = deobfuscatedString;
				i = 3;
				break;
			case 3:
				strings[i] = deobfuscatedString;
				i = 4;
				break;
			case 4:
				strings[i] = deobfuscatedString;
				i = 5;
				break;
			case 5:
				strings[i] = deobfuscatedString;
				i = 6;
				break;
			case 6:
				strings[i] = deobfuscatedString;
				i = 7;
				break;
			case 7:
				strings[i] = deobfuscatedString;
				i = 8;
				break;
			case 8:
				strings[i] = deobfuscatedString;
				i = 9;
				break;
			case 9:
				strings[i] = deobfuscatedString;
				i = 10;
				break;
			case 10:
				strings[i] = deobfuscatedString;
				i = 11;
				break;
			case 11:
				strings[i] = deobfuscatedString;
				i = 12;
				break;
			case 12:
				strings[i] = deobfuscatedString;
				i = 13;
				break;
			case 13:
				strings[i] = deobfuscatedString;
				i = 14;
				break;
			case 14:
				strings[i] = deobfuscatedString;
				i = 15;
				break;
			case 15:
				strings[i] = deobfuscatedString;
				i = 16;
				break;
			case 16:
				strings[i] = deobfuscatedString;
				i = 17;
				break;
			case 17:
				strings[i] = deobfuscatedString;
				i = 18;
				break;
			case 18:
				strings[i] = deobfuscatedString;
				i = 19;
				break;
			case 19:
				strings[i] = deobfuscatedString;
				i = 20;
				break;
			case 20:
				strings[i] = deobfuscatedString;
				i = 21;
				break;
			case 21:
				strings[i] = deobfuscatedString;
				i = 22;
				break;
			case 22:
				strings[i] = deobfuscatedString;
				i = 23;
				break;
			case 23:
				strings[i] = deobfuscatedString;
				i = 24;
				break;
			case 24:
				strings[i] = deobfuscatedString;
				i = 25;
				break;
			case 25:
				strings[i] = deobfuscatedString;
				i = 26;
				break;
			case 26:
				strings[i] = deobfuscatedString;
				i = 27;
				break;
			case 27:
				strings[i] = deobfuscatedString;
				break decode;
			}
		}

		stringTable = strings;
		// These run after the table is built, and the qualified names below depend on TABLE_NAME
		// and the column names already being set.
		TABLE_NAME = xorToString(toXoredChars(""));
		USER_ID_MOST_COL = xorToString(toXoredChars(""));
		USER_ID_LEAST_COL = xorToString(toXoredChars(""));
		VOLUME_ID_MOST_COL = xorToString(toXoredChars(""));
		VOLUME_ID_LEAST_COL = xorToString(toXoredChars(""));
		USER_ID_MOST = TABLE_NAME + "" + USER_ID_MOST_COL;
		USER_ID_LEAST = TABLE_NAME + "" + USER_ID_LEAST_COL;
		VOLUME_ID_MOST = TABLE_NAME + "" + VOLUME_ID_MOST_COL;
		VOLUME_ID_LEAST = TABLE_NAME + "" + VOLUME_ID_LEAST_COL;

		// The declarations of these fields come later in the file but carry no initializers, so
		// the values set here and in setup() are not overwritten when class initialization reaches
		// them.
		numColumns = 0;
		COLUMNS = null;
		WHERE_CLAUSE = null;
		SELECT_PK_WHERE_CLAUSE = null;
		INSERT_STATEMENT = null;
		UPDATE_STATEMENT = null;
		DELETE_STATEMENT = null;
		SELECT_STATEMENT = null;
		SELECT_PK_STATEMENT = null;
		SELECT_ALL_BY_USER_ID_STATEMENT = null;
		SELECT_ALL_BY_VOLUME_ID_STATEMENT = null;
		SELECT_BY_USER_VOLUME_STATEMENT = null;
		DELETE_ALL_BY_USER_ID_STATEMENT = null;
		DELETE_ALL_BY_VOLUME_ID_STATEMENT = null;

		// Must stay last in the initializer, because setup() reads stringTable and every name
		// assigned above.
		setup();
	}
	
	/**
	 * Builds the SQL statements used by this peer.
	 */
	protected static void setup()
	{
		// A throwaway instance is handed to the inherited builders that need a peer object.
		UserVolumePermissionsPeer peer = new UserVolumePermissionsPeer();
		// numColumns is 0 at this point, so COLUMNS becomes an empty array.
		COLUMNS  = new String[numColumns];

		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(peer);
		DELETE_STATEMENT = initDeleteStatement(peer);
		SELECT_STATEMENT = stringTable[7] + TABLE_NAME + "";
		// The four columns appear in the same order obj2Statement binds them: user most, user
		// least, volume most, volume least; changing one order without the other stores the halves
		// in the wrong columns.
		INSERT_STATEMENT = stringTable[11] + TABLE_NAME +
							stringTable[10] +
							USER_ID_MOST +
							stringTable[3] +
							USER_ID_LEAST +
							stringTable[3] +
							VOLUME_ID_MOST +
							stringTable[3] +
							VOLUME_ID_LEAST +
							stringTable[5];
		SELECT_PK_STATEMENT = initSelectPKStatement(peer);
		// doGetByUser binds parameter 1 to the most significant half and parameter 2 to the least,
		// so USER_ID_MOST must stay ahead of USER_ID_LEAST in this text.
		StringBuffer selectAllByUserIdStatement = new StringBuffer(SELECT_STATEMENT);
		selectAllByUserIdStatement.append(stringTable[4]);
		selectAllByUserIdStatement.append(stringTable[10]);
		selectAllByUserIdStatement.append(USER_ID_MOST);
		selectAllByUserIdStatement.append(stringTable[2]);
		selectAllByUserIdStatement.append(stringTable[9]);
		selectAllByUserIdStatement.append(USER_ID_LEAST);
		selectAllByUserIdStatement.append(stringTable[2]);
		selectAllByUserIdStatement.append(stringTable[6]);
		
		SELECT_ALL_BY_USER_ID_STATEMENT = selectAllByUserIdStatement.toString();
		// Same shape as the user query, keyed by the volume halves; doGetByVolume binds them as
		// parameters 1 and 2.
		StringBuffer selectAllByVolumeIdStatement = new StringBuffer(SELECT_STATEMENT);
		selectAllByVolumeIdStatement.append(stringTable[4]);
		selectAllByVolumeIdStatement.append(stringTable[10]);
		selectAllByVolumeIdStatement.append(VOLUME_ID_MOST);
		selectAllByVolumeIdStatement.append(stringTable[2]);
		selectAllByVolumeIdStatement.append(stringTable[9]);
		selectAllByVolumeIdStatement.append(VOLUME_ID_LEAST);
		selectAllByVolumeIdStatement.append(stringTable[2]);
		selectAllByVolumeIdStatement.append(stringTable[6]);
		SELECT_ALL_BY_VOLUME_ID_STATEMENT = selectAllByVolumeIdStatement.toString();		
		
		// Delete counterpart of the user query, starting from stringTable[8] instead of
		// SELECT_STATEMENT; doDeleteAllByUser binds the same two parameters.
		StringBuffer deleteAllByUserIdStatement = new StringBuffer(stringTable[8]);
		deleteAllByUserIdStatement.append(TABLE_NAME);
		deleteAllByUserIdStatement.append(stringTable[4]);
		deleteAllByUserIdStatement.append(stringTable[10]);
		deleteAllByUserIdStatement.append(USER_ID_MOST);
		deleteAllByUserIdStatement.append(stringTable[2]);
		deleteAllByUserIdStatement.append(stringTable[9]);
		deleteAllByUserIdStatement.append(USER_ID_LEAST);
		deleteAllByUserIdStatement.append(stringTable[2]);
		deleteAllByUserIdStatement.append(stringTable[6]);
		DELETE_ALL_BY_USER_ID_STATEMENT = deleteAllByUserIdStatement.toString();		
		
		// Built like the user delete, with the volume halves in the same most-then-least order
		// that doDeleteAllByVolume binds.
		StringBuffer deleteAllByVolumeIdStatement = new StringBuffer(stringTable[8]);
		deleteAllByVolumeIdStatement.append(TABLE_NAME);
		deleteAllByVolumeIdStatement.append(stringTable[4]);
		deleteAllByVolumeIdStatement.append(stringTable[10]);
		deleteAllByVolumeIdStatement.append(VOLUME_ID_MOST);
		deleteAllByVolumeIdStatement.append(stringTable[2]);
		deleteAllByVolumeIdStatement.append(stringTable[9]);
		deleteAllByVolumeIdStatement.append(VOLUME_ID_LEAST);
		deleteAllByVolumeIdStatement.append(stringTable[2]);
		deleteAllByVolumeIdStatement.append(stringTable[6]);
		DELETE_ALL_BY_VOLUME_ID_STATEMENT = deleteAllByVolumeIdStatement.toString();		
	}

	/**
	 * Lists the four key columns in the order psSetPK binds them; it differs from initWhereClause
	 * only in the closing piece, stringTable[2] here against stringTable[16] there.
	 */
	protected static String initSelectPKWhereClause()
	{
		StringBuffer whereClause = new StringBuffer(stringTable[18]);
		whereClause.append(USER_ID_MOST);
		whereClause.append(stringTable[17]);
		whereClause.append(USER_ID_LEAST);
		whereClause.append(stringTable[17]);
		whereClause.append(VOLUME_ID_MOST);
		whereClause.append(stringTable[17]);
		whereClause.append(VOLUME_ID_LEAST);
		whereClause.append(stringTable[2]);
		whereClause.append("");
		return whereClause.toString();
	}

	/**
	 * Same column sequence as the primary-key clause, so both bind the same four values in the
	 * same order.
	 */
	protected static String initWhereClause()
	{
		StringBuffer whereClauseBuffer = new StringBuffer(stringTable[18]);
		whereClauseBuffer.append(USER_ID_MOST);
		whereClauseBuffer.append(stringTable[17]);
		whereClauseBuffer.append(USER_ID_LEAST);
		whereClauseBuffer.append(stringTable[17]);
		whereClauseBuffer.append(VOLUME_ID_MOST);
		whereClauseBuffer.append(stringTable[17]);
		whereClauseBuffer.append(VOLUME_ID_LEAST);
		whereClauseBuffer.append(stringTable[16]);
		return whereClauseBuffer.toString();
	}

	@Override
	protected BaseObject newObject() {
		return new UserVolumePermissions(null, null);
	}
	
	/**
	 * Convenience overload that only extracts the ID; a null volume throws NullPointerException
	 * before any connection is opened.
	 */
	public static Records doGetByVolume(Volume volume, int offset, int limit)
			throws OMException, OMNotFoundException {
		return doGetByVolume(volume.getVolumeID(), offset, limit);
	}

	/**
	 * Owns its connection: an SQLException while getting or using it becomes OMException with
	 * message stringTable[0], and the finally block closes the connection on success and failure
	 * alike.
	 */
	public static Records doGetByVolume(UUID volumeID, int offset, int limit)
			throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByVolume(volumeID, conn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(stringTable[0], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * The caller keeps ownership of conn; only the statement is closed here, and offset and limit
	 * are passed through to _doMultipleSelect unchanged.
	 */
	public static Records doGetByVolume(UUID volumeID, Connection conn, int offset, int limit)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		String sql = null;
		try {
			sql = SELECT_ALL_BY_VOLUME_ID_STATEMENT;
			ps = Peer.prepareSelectStatement(conn, sql);
			ps.setLong(1, volumeID.getMostSignificantBits());
			ps.setLong(2, volumeID.getLeastSignificantBits());
			return (_doMultipleSelect(new UserVolumePermissionsPeer(), ps, offset, limit));
		} catch (SQLException e) {
			throw new OMException(stringTable[21], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Convenience overload that only extracts the user's ID; a null user throws
	 * NullPointerException.
	 */
	public static Records doGetByUser(User user, int offset, int limit)
			throws OMException, OMNotFoundException {
		return doGetByUser(user.getUserID(), offset, limit);
	}

	public static Records doGetByUser(UUID userID, int offset, int limit)
			throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByUser(userID, conn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(stringTable[0], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Mirrors the volume query, binding the user halves as parameters 1 and 2 and wrapping
	 * failures with stringTable[15].
	 */
	public static Records doGetByUser(UUID userID, Connection conn, int offset, int limit)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		String sql = null;
		try {
			sql = SELECT_ALL_BY_USER_ID_STATEMENT;
			ps = Peer.prepareSelectStatement(conn, sql);
			ps.setLong(1, userID.getMostSignificantBits());
			ps.setLong(2, userID.getLeastSignificantBits());
			return (_doMultipleSelect(new UserVolumePermissionsPeer(), ps, offset, limit));
		} catch (SQLException e) {
			throw new OMException(stringTable[15], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	public static UserVolumePermissions doGetByUserVolume(User user, Volume volume) throws OMException, OMNotFoundException
	{
		// Looks up the single link for this pair through the composite primary key.
		return UserVolumePermissionsPeer.doGetByPK(user.getUserID(), volume.getVolumeID());
	}
	
	public static UserVolumePermissions doGetByPK(UUID userID, UUID volumeID) throws OMException, OMNotFoundException
	{
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(userID, volumeID, conn);
		} catch (SQLException e) {
			throw new OMException(stringTable[0], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Uses the caller's connection, logs the SQL when debugging is on, and closes only the
	 * prepared statement.
	 */
	public static UserVolumePermissions doGetByPK(UUID userID, UUID volumeID, Connection conn) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		String sql = null;
		try {
			sql = UserVolumePermissionsPeer.SELECT_PK_STATEMENT;
			if (logger.isDebugEnabled())
				logger.debug(stringTable[20] + sql);
			ps = Peer.prepareSelectStatement(conn, sql);
			return doGetByPKPS(userID, volumeID, ps);
		} catch (SQLException e) {
			throw new OMException(stringTable[19], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	private static UserVolumePermissions doGetByPKPS(UUID userID, UUID volumeID, PreparedStatement ps) throws OMException, OMNotFoundException
	{
		// The User and Volume built here hold only the IDs; psSetPK reads those IDs to bind the
		// four key parameters, and the same object is passed to _doSelect and returned.
		UserVolumePermissions o = new UserVolumePermissions(new User(userID), new Volume(volumeID));
		if(logger.isDebugEnabled())
			logger.debug(stringTable[12] + userID.toString() + stringTable[14] + volumeID.toString() + "");
		try {
			o.getPeer().psSetPK(o, ps);
			_doSelect(o, ps);
		} catch (SQLException e) {
			throw new OMException(stringTable[13], e);
		}		
		return o;
	}
	
	
	/**
	 * Returns the count of deleted rows; the connection is handed to commitAndCloseConnection in
	 * the finally block even when the delete fails.
	 */
	public static int doDeleteAllByVolume(UUID volumeID)throws OMException
	{
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doDeleteAllByVolume(volumeID, conn);
		} catch (SQLException e) {
			throw new OMException(stringTable[26], e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}
	
	public static int doDeleteAllByVolume(UUID volumeID, Connection conn)throws OMException
	{
		PreparedStatement ps = null;
		int i = 0;
		try {
			// The statement is prepared through prepareSelectStatement but run with executeUpdate,
			// whose result is the number of rows removed, 0 when the volume has no links.
			ps = Peer.prepareSelectStatement(conn, DELETE_ALL_BY_VOLUME_ID_STATEMENT);
			ps.setLong(1, volumeID.getMostSignificantBits());
			ps.setLong(2, volumeID.getLeastSignificantBits());
			i = ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(stringTable[22], e);
		} finally {
			closePreparedStmt(ps);
		}			
		return i;
	}
	
	/**
	 * Same pattern as doDeleteAllByVolume, keyed by user and wrapping connection failures with
	 * stringTable[1].
	 */
	public static int doDeleteAllByUser(UUID userID)throws OMException
	{
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doDeleteAllByUser(userID, conn);
		} catch (SQLException e) {
			throw new OMException(stringTable[1], e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}
	
	public static int doDeleteAllByUser(UUID userID, Connection conn)throws OMException
	{
		PreparedStatement ps = null;
		int i = 0;
		try {
			// Parameters 1 and 2 take the user halves, matching the order in
			// DELETE_ALL_BY_USER_ID_STATEMENT.
			ps = Peer.prepareSelectStatement(conn, DELETE_ALL_BY_USER_ID_STATEMENT);
			ps.setLong(1, userID.getMostSignificantBits());
			ps.setLong(2, userID.getLeastSignificantBits());
			i = ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(stringTable[25], e);
		} finally {
			closePreparedStmt(ps);
		}			
		return i;
	}
	
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
		int offset = 1;
		BaseUserVolumePermissions bupv = (BaseUserVolumePermissions) obj;
		ps.setLong(offset++, bupv.getUser().getUserID().getMostSignificantBits());
		ps.setLong(offset++, bupv.getUser().getUserID().getLeastSignificantBits());
		ps.setLong(offset++, bupv.getVolume().getVolumeID().getMostSignificantBits());
		ps.setLong(offset++, bupv.getVolume().getVolumeID().getLeastSignificantBits());
	}
	
	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException
	{
		BaseUserVolumePermissions bup = (BaseUserVolumePermissions) obj;
		User user = new User(new UUID());
		Volume volume = new Volume(new UUID());
		// Columns are read by bare name, and each pair of halves is rebuilt into a UUID before the
		// owning object is loaded, so each row costs two more primary-key lookups.
		long most = rs.getLong(USER_ID_MOST_COL);
		long least = rs.getLong(USER_ID_LEAST_COL);
		UUID uuid = new UUID(most, least);
		try {
			// A user or volume that no longer exists is reported as OMException instead of
			// OMNotFoundException, so callers cannot tell it apart from other failures.
			user = UserPeer.doGetByPK(uuid);
		} catch (OMNotFoundException e) {
			throw new OMException(stringTable[24], e); 
		}
		bup.setUser(user);
		most = rs.getLong(VOLUME_ID_MOST_COL);
		least = rs.getLong(VOLUME_ID_LEAST_COL);
		uuid = new UUID(most, least);
		try {
			volume = VolumePeer.doGetByPK(uuid);
		} catch (OMNotFoundException e) {
			throw new OMException(stringTable[23], e); 
		}
		bup.setVolume(volume);
		// Marked saved only after both references are set, so the record matches its stored row.
		markObjectSaved(bup);
	}
	
	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
		BaseUserVolumePermissions bupv = (BaseUserVolumePermissions)obj; 
		int offset = 1;
		ps.setLong(offset++, bupv.getUser().getUserID().getMostSignificantBits());
		ps.setLong(offset++, bupv.getUser().getUserID().getLeastSignificantBits());
		ps.setLong(offset++, bupv.getVolume().getVolumeID().getMostSignificantBits());
		ps.setLong(offset++, bupv.getVolume().getVolumeID().getLeastSignificantBits());
	}
	
	protected static String SELECT_BY_USER_VOLUME_STATEMENT;
	protected static String SELECT_ALL_BY_USER_ID_STATEMENT;
	protected static String SELECT_ALL_BY_VOLUME_ID_STATEMENT;;
	protected static String DELETE_ALL_BY_USER_ID_STATEMENT;;
	protected static String DELETE_ALL_BY_VOLUME_ID_STATEMENT;;

	
	/**
	 * Set to 0 in the static initializer, which sizes COLUMNS as an empty array.
	 */
	protected static int numColumns;
	protected static String[] COLUMNS;
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;

	private static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
		
	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}
	@Override
	protected  String getDATABASE_NAME() {
		return DATABASE_NAME;
	}
	@Override
	protected  String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
	}
	@Override
	protected  String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}
	@Override
	protected int getNumColumns() {
		return numColumns;
	}
	@Override
	protected String getPRIMARYKEY()
	{
		return PRIMARYKEY;
	}
	@Override
	protected  String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
	}
	@Override
	protected  String getSELECT_STATEMENT() {
		return SELECT_STATEMENT;
	}
	@Override
	protected  String getTABLE_NAME() {
		return TABLE_NAME;
	}
	@Override
	protected  String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}
	@Override
	protected  String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}
	
	@Override
	protected  String getSELECT_PK_WHERE_CLAUSE() {
		return SELECT_PK_WHERE_CLAUSE;
	}
	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException 
	{
		
		BaseUserVolumePermissions uvp = (BaseUserVolumePermissions)obj;
		try {
			obj2Statement(uvp, ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(stringTable[27],e);
		}
		markObjectSaved(uvp);		
	}
	
	// First decoding step: a single-character string has its character XORed with 0x2C.
	private static char[] toXoredChars(String s)
	{
		char[] chars = s.toCharArray();
		if(chars.length >=2)
			return chars;
		if(chars.length == 0)
			return chars;
		chars[0] = (char) ( chars[0] ^ 0x2C );
		return chars;
	}
	// Second decoding step: XORs each character with a key cycling over five values.
	private static String xorToString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			switch (i % 5)
			{
			case 0:
				chars[i] = (char) ( chars[i] ^ 0x1F );
				break;				
			case 1:
				chars[i] = (char) ( chars[i] ^ 0x0A );
				break;
			case 2:
				chars[i] = (char) ( chars[i] ^ 0x38 );
				break;
			case 3:
				chars[i] = (char) ( chars[i] ^ 0x6C );
				break;
			default:
				chars[i] = (char) ( chars[i] ^ 0x2C );
				break;
			}
		}
		return new String(chars).intern();
	}
}

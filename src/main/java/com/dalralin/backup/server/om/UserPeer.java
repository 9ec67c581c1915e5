package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UserPeer extends Peer {

	private static final long serialVersionUID = 1L;

	private static final String[] decodedStrings = {
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")),
			xorToString(toXoredChars("")), xorToString(toXoredChars("")) };

	private static Logger logger = Logger.getLogger(UserPeer.class.getName());

	protected static String TABLE_NAME = xorToString(toXoredChars(""));
	protected static String USER_ID_MOST_COL = xorToString(toXoredChars(""));
	protected static String USER_ID_LEAST_COL = xorToString(toXoredChars(""));
	protected static String USERNAME_COL = xorToString(toXoredChars(""));
	protected static String EMAIL_ADDRESS_COL = xorToString(toXoredChars(""));
	protected static String PASSWORD_COL = xorToString(toXoredChars(""));
	protected static String FLAGS_COL = xorToString(toXoredChars(""));

	protected static String USER_ID_MOST = TABLE_NAME + "" + USER_ID_MOST_COL;
	protected static String USER_ID_LEAST = TABLE_NAME + ""
			+ USER_ID_LEAST_COL;
	protected static String USERNAME = TABLE_NAME + "" + USERNAME_COL;
	protected static String EMAIL_ADDRESS = TABLE_NAME + ""
			+ EMAIL_ADDRESS_COL;
	protected static String PASSWORD = TABLE_NAME + "" + PASSWORD_COL;
	protected static String FLAGS = TABLE_NAME + "" + FLAGS_COL;

	protected static int numColumns = 4;

	protected static String[] COLUMNS = null;

	protected static String WHERE_CLAUSE = null;

	protected static String SELECT_PK_WHERE_CLAUSE = null;

	protected static String INSERT_STATEMENT = null;

	protected static String UPDATE_STATEMENT = null;

	protected static String DELETE_STATEMENT = null;

	protected static String SELECT_STATEMENT = null;

	protected static String SELECT_PK_STATEMENT = null;

	protected static String SELECT_ALL_BY_VOLUME_STATEMENT = null;

	protected static String SELECT_ALL_BY_HOST_STATEMENT = null;

	protected static String SELECT_ALL_USERS_BY_ADMIN_STATEMENT = null;

	protected static String SELECT_ALL_ADMINS_BY_USER_STATEMENT = null;

	protected static String SELECT_ALL_BY_FLAGS_STATEMENT = null;

	protected static String SELECT_USERNAME_STATEMENT = xorToString(toXoredChars(""))
			+ TABLE_NAME + xorToString(toXoredChars("")) + USERNAME
			+ xorToString(toXoredChars(""));

	protected static String SEARCH_BY_USER_NAME_STATEMENT = xorToString(toXoredChars(""))
			+ TABLE_NAME + xorToString(toXoredChars("")) + USERNAME
			+ xorToString(toXoredChars(""));

	protected static String SELECT_ALL_ORDER_BY_USER_NAME_STATEMENT = null;

	protected static String SET_USER_FLAGS_STATEMENT = null;

	protected static String UNSET_USER_FLAGS_STATEMENT = null;

	protected static String OPTIMIZED_FILTER_SELECT_STATEMENT = null;


	@Override
	protected String getTABLE_NAME() {
		return TABLE_NAME;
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
	protected int getNumColumns() {
		return numColumns;
	}

	@Override
	protected String getPRIMARYKEY() {
		return PRIMARYKEY;
	}

	@Override
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}

	@Override
	protected String getSELECT_STATEMENT() {
		return SELECT_STATEMENT;
	}

	@Override
	protected String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
	}

	@Override
	protected String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
	}

	@Override
	protected String getUPDATE_STATEMENT() {
		if (logger.isDebugEnabled()) {
			logger.debug(decodedStrings[33] + UPDATE_STATEMENT);
		}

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

	@Override
	protected BaseObject newObject() {
		return new User((UUID) null);
	}

	/**
	 * Initializes a PreparedStatement with the data from the object.
	 * 
	 * @param object
	 *            Source object.
	 * @param ps
	 *            Statement to initialize.
	 * @throws java.sql.SQLException
	 */
	@Override
	protected void obj2Statement(BaseObject object, PreparedStatement ps)
			throws java.sql.SQLException {

		BaseUser tmp = (BaseUser) object;
		ps.setString(1, tmp.getUsername());
		ps.setString(2, tmp.getEmailAddress());
		ps.setString(3, tmp.getPassword());
		ps.setInt(4, tmp.getFlags());
		ps.setLong(5, tmp.getUserID().getMostSignificantBits());
		ps.setLong(6, tmp.getUserID().getLeastSignificantBits());
	}

	/**
	 * Copies the data from the current row of a query result set to the
	 * Object's fields.
	 * 
	 * @param object
	 *            Destination object.
	 * @param rs
	 *            ResultSet with the result of the query.
	 * @throws java.sql.SQLException
	 */
	@Override
	protected void rs2Obj(BaseObject object, ResultSet rs) throws OMException,
			java.sql.SQLException {
		BaseUser tmp = (BaseUser) object;
		tmp.userID = new UUID(rs.getLong(USER_ID_MOST_COL),
				rs.getLong(USER_ID_LEAST_COL));
		tmp.setUsername(rs.getString(USERNAME_COL));
		tmp.setEmailAddress(rs.getString(EMAIL_ADDRESS_COL));
		tmp.setPassword(rs.getString(PASSWORD_COL));
		tmp.setFlags(rs.getInt(FLAGS_COL));
		this.markObjectSaved(object);
	}

	@Override
	protected void psSetPK(BaseObject object, PreparedStatement ps)
			throws java.sql.SQLException {
		BaseUser tmp = (BaseUser) object;

		ps.setLong(1, tmp.getUserID().getMostSignificantBits());
		ps.setLong(2, tmp.getUserID().getLeastSignificantBits());
	}

	/**
	 * This static initializer will setup all the static variables
	 */

	static {
		setup();
	}

	/**
	 * doGetByPK utility for this object
	 * 
	 * @param userID
	 *            PK of object to retrieve
	 * @return BaseObject fully populated
	 * @throws OMNotFoundException
	 * @throws OMException
	 */
	private static User doGetByPKPS(UUID userID, PreparedStatement ps)
			throws OMException, OMNotFoundException {
		User tmp = new User(userID);
		doGetByPKPS(tmp, ps);
		return tmp;
	}

	/**
	 * doGetByPK utility for this object
	 * 
	 * @param tmp
	 *            Object whose userID is the PrimaryKey
	 * @return BaseObject fully populated
	 * @throws OMException
	 * @throws OMNotFoundException
	 */

	private static BaseUser doGetByPKPS(BaseUser tmp, PreparedStatement ps)
			throws OMException, OMNotFoundException {
		if (tmp.getUserID() == null) {
			throw new OMException(decodedStrings[41]);
		}

		if (logger.isDebugEnabled()) {
			logger.debug(decodedStrings[40] + tmp.getUserID().toString());
		}

		try {
			ps.setLong(1, tmp.getUserID().getMostSignificantBits());
			ps.setLong(2, tmp.getUserID().getLeastSignificantBits());
			_doSelect(tmp, ps);
			return tmp;
		} catch (SQLException e) {
			throw new OMException(decodedStrings[39], e);
		}
	}

	protected static void setup() {

		Connection c = null;
		UserPeer p = new UserPeer();

		COLUMNS = new String[numColumns];
		COLUMNS[0] = USERNAME;
		COLUMNS[1] = EMAIL_ADDRESS;
		COLUMNS[2] = PASSWORD;
		COLUMNS[3] = FLAGS;

		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = WHERE_CLAUSE;
		UPDATE_STATEMENT = decodedStrings[16] + TABLE_NAME + decodedStrings[28] + USERNAME
				+ decodedStrings[17] + EMAIL_ADDRESS + decodedStrings[6] + PASSWORD + decodedStrings[6]
				+ FLAGS + decodedStrings[25] + WHERE_CLAUSE;
		DELETE_STATEMENT = initDeleteStatement(p);
		SELECT_STATEMENT = initSelectStatement(p);
		INSERT_STATEMENT = decodedStrings[30] + TABLE_NAME + decodedStrings[14] + USERNAME
				+ decodedStrings[29] + EMAIL_ADDRESS + decodedStrings[29] + PASSWORD + decodedStrings[29] + FLAGS + decodedStrings[29]
				+ USER_ID_MOST + decodedStrings[29] + USER_ID_LEAST + decodedStrings[10] + decodedStrings[9]
				+ decodedStrings[23] + decodedStrings[18];
		SELECT_PK_STATEMENT = initSelectPKStatement(p);

		StringBuffer selectAllByVolumeBuff = new StringBuffer(SELECT_STATEMENT);
		selectAllByVolumeBuff.append(decodedStrings[4]);
		selectAllByVolumeBuff.append(UserVolumePermissionsPeer.TABLE_NAME);
		selectAllByVolumeBuff.append(" ");
		selectAllByVolumeBuff.append(decodedStrings[3]);
		selectAllByVolumeBuff.append(UserVolumePermissionsPeer.VOLUME_ID_MOST);
		selectAllByVolumeBuff.append(decodedStrings[7]);
		selectAllByVolumeBuff.append(UserVolumePermissionsPeer.VOLUME_ID_LEAST);
		selectAllByVolumeBuff.append(decodedStrings[25]);
		selectAllByVolumeBuff.append(decodedStrings[20]);
		selectAllByVolumeBuff.append(UserVolumePermissionsPeer.USER_ID_MOST);
		selectAllByVolumeBuff.append(decodedStrings[12]);
		selectAllByVolumeBuff.append(USER_ID_MOST);
		selectAllByVolumeBuff.append(decodedStrings[20]);
		selectAllByVolumeBuff.append(UserVolumePermissionsPeer.USER_ID_LEAST);
		selectAllByVolumeBuff.append(decodedStrings[12]);
		selectAllByVolumeBuff.append(USER_ID_LEAST);
		selectAllByVolumeBuff.append(decodedStrings[31] + USERNAME + "" );

		SELECT_ALL_BY_VOLUME_STATEMENT = selectAllByVolumeBuff.toString();

		StringBuffer selectAllByHostBuff = new StringBuffer(SELECT_STATEMENT);
		selectAllByHostBuff.append(decodedStrings[4]);
		selectAllByHostBuff.append(UserHostPermissionsPeer.TABLE_NAME);
		selectAllByHostBuff.append(" ");
		selectAllByHostBuff.append(decodedStrings[3]);
		selectAllByHostBuff.append(UserHostPermissionsPeer.HOST_ID_MOST);
		selectAllByHostBuff.append(decodedStrings[7]);
		selectAllByHostBuff.append(UserHostPermissionsPeer.HOST_ID_LEAST);
		selectAllByHostBuff.append(decodedStrings[25]);
		selectAllByHostBuff.append(decodedStrings[20]);
		selectAllByHostBuff.append(UserHostPermissionsPeer.USER_ID_MOST);
		selectAllByHostBuff.append(decodedStrings[12]);
		selectAllByHostBuff.append(USER_ID_MOST);
		selectAllByHostBuff.append(decodedStrings[20]);
		selectAllByHostBuff.append(UserHostPermissionsPeer.USER_ID_LEAST);
		selectAllByHostBuff.append(decodedStrings[12]);
		selectAllByHostBuff.append(USER_ID_LEAST);
		selectAllByHostBuff.append(decodedStrings[31] + USERNAME + "" );

		SELECT_ALL_BY_HOST_STATEMENT = selectAllByHostBuff.toString();

		StringBuffer selectAllUsersByAdminBuff = new StringBuffer(
				decodedStrings[21]);
		selectAllUsersByAdminBuff.append(TABLE_NAME);
		selectAllUsersByAdminBuff.append(decodedStrings[5]);
		selectAllUsersByAdminBuff.append(decodedStrings[27]);
		selectAllUsersByAdminBuff.append(TABLE_NAME);
		selectAllUsersByAdminBuff.append(decodedStrings[4]);
		selectAllUsersByAdminBuff.append(UserUserPermissionsPeer.TABLE_NAME);
		selectAllUsersByAdminBuff.append(" ");
		selectAllUsersByAdminBuff.append(decodedStrings[3]);
		selectAllUsersByAdminBuff.append(UserUserPermissionsPeer.ADMIN_ID_MOST);
		selectAllUsersByAdminBuff.append(decodedStrings[7]);
		selectAllUsersByAdminBuff
				.append(UserUserPermissionsPeer.ADMIN_ID_LEAST);
		selectAllUsersByAdminBuff.append(decodedStrings[25]);
		selectAllUsersByAdminBuff.append(decodedStrings[20]);
		selectAllUsersByAdminBuff.append(UserUserPermissionsPeer.USER_ID_MOST);
		selectAllUsersByAdminBuff.append(decodedStrings[12]);
		selectAllUsersByAdminBuff.append(USER_ID_MOST);
		selectAllUsersByAdminBuff.append(decodedStrings[20]);
		selectAllUsersByAdminBuff.append(UserUserPermissionsPeer.USER_ID_LEAST);
		selectAllUsersByAdminBuff.append(decodedStrings[12]);
		selectAllUsersByAdminBuff.append(USER_ID_LEAST);
		selectAllUsersByAdminBuff.append(decodedStrings[31] + USERNAME + "" );

		SELECT_ALL_USERS_BY_ADMIN_STATEMENT = selectAllUsersByAdminBuff
				.toString();

		StringBuffer selectAllAdminsByUserBuff = new StringBuffer(
				decodedStrings[21]);
		selectAllAdminsByUserBuff.append(TABLE_NAME);
		selectAllAdminsByUserBuff.append(decodedStrings[5]);
		selectAllAdminsByUserBuff.append(decodedStrings[27]);
		selectAllAdminsByUserBuff.append(TABLE_NAME);
		selectAllAdminsByUserBuff.append(decodedStrings[4]);
		selectAllAdminsByUserBuff.append(UserUserPermissionsPeer.TABLE_NAME);
		selectAllAdminsByUserBuff.append(" ");
		selectAllAdminsByUserBuff.append(decodedStrings[3]);
		selectAllAdminsByUserBuff.append(UserUserPermissionsPeer.USER_ID_MOST);
		selectAllAdminsByUserBuff.append(decodedStrings[7]);
		selectAllAdminsByUserBuff.append(UserUserPermissionsPeer.USER_ID_LEAST);
		selectAllAdminsByUserBuff.append(decodedStrings[25]);
		selectAllAdminsByUserBuff.append(decodedStrings[20]);
		selectAllAdminsByUserBuff.append(UserUserPermissionsPeer.ADMIN_ID_MOST);
		selectAllAdminsByUserBuff.append(decodedStrings[12]);
		selectAllAdminsByUserBuff.append(USER_ID_MOST);
		selectAllAdminsByUserBuff.append(decodedStrings[20]);
		selectAllAdminsByUserBuff
				.append(UserUserPermissionsPeer.ADMIN_ID_LEAST);
		selectAllAdminsByUserBuff.append(decodedStrings[12]);
		selectAllAdminsByUserBuff.append(USER_ID_LEAST);
		selectAllAdminsByUserBuff.append(decodedStrings[31] + USERNAME + "" );

		SELECT_ALL_ADMINS_BY_USER_STATEMENT = selectAllAdminsByUserBuff
				.toString();

		SELECT_ALL_ORDER_BY_USER_NAME_STATEMENT = SELECT_STATEMENT
				+ " " + decodedStrings[15] + USERNAME + "" ;

		SELECT_ALL_BY_FLAGS_STATEMENT = SELECT_STATEMENT
				+ decodedStrings[13] + decodedStrings[32] + FLAGS + decodedStrings[11]
				+ decodedStrings[25] + "";

		StringBuffer setUserFlagsBuff = new StringBuffer(decodedStrings[16]);
		setUserFlagsBuff.append(TABLE_NAME);
		setUserFlagsBuff.append(decodedStrings[28]);
		setUserFlagsBuff.append(FLAGS_COL);
		setUserFlagsBuff.append(decodedStrings[26] + FLAGS_COL + decodedStrings[11]);
		setUserFlagsBuff.append(decodedStrings[19]);
		setUserFlagsBuff.append(USER_ID_MOST);
		setUserFlagsBuff.append(decodedStrings[7]);
		setUserFlagsBuff.append(USER_ID_LEAST);
		setUserFlagsBuff.append(decodedStrings[24]);

		SET_USER_FLAGS_STATEMENT = setUserFlagsBuff.toString();

		StringBuffer unsetUserFlagsBuff = new StringBuffer(decodedStrings[16]);
		unsetUserFlagsBuff.append(TABLE_NAME);
		unsetUserFlagsBuff.append(decodedStrings[28]);
		unsetUserFlagsBuff.append(FLAGS_COL);
		unsetUserFlagsBuff.append(decodedStrings[22] + FLAGS_COL + decodedStrings[8]);
		unsetUserFlagsBuff.append(decodedStrings[19]);
		unsetUserFlagsBuff.append(USER_ID_MOST);
		unsetUserFlagsBuff.append(decodedStrings[7]);
		unsetUserFlagsBuff.append(USER_ID_LEAST);
		unsetUserFlagsBuff.append(decodedStrings[24]);

		UNSET_USER_FLAGS_STATEMENT = unsetUserFlagsBuff.toString();



		StringBuffer buff = new StringBuffer(decodedStrings[21]);
		buff.append(USER_ID_MOST).append("").append(USER_ID_LEAST);
		buff.append(decodedStrings[27]).append(TABLE_NAME);

		OPTIMIZED_FILTER_SELECT_STATEMENT = buff.toString();
	}

	/**
	 * This method returns the Where clause using the PRIMARY KEY
	 * 
	 * @return String where clause
	 */
	protected static String initWhereClause() {
		StringBuffer s = new StringBuffer(decodedStrings[3]);
		s.append(USER_ID_MOST);
		s.append(decodedStrings[7]);
		s.append(USER_ID_LEAST);
		s.append(decodedStrings[53]);
		return s.toString();
	}

	/**
	 * This method inserts the object using the given PreparedStatement and
	 * marks the object as saved
	 * 
	 * @throws OMException
	 */
	@Override
	protected void _doInsertPS(BaseObject object, PreparedStatement ps)
			throws OMException {
		BaseUser bu = (BaseUser) object;
		try {
			obj2Statement(bu, ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(decodedStrings[38], e);
		}
		this.markObjectSaved(object);
	}

	/**
	 * doGetByPrimaryKey Utility which uses a connection from the pool and call
	 * another method
	 * 
	 * @param userID
	 *            PrimaryKey of User to be retrieved
	 * @return BaseObject Fully populated or exception if not found!
	 * @throws OMNotFoundException
	 * @throws OMException
	 */
	public static User doGetByPK(UUID userID) throws OMException,
			OMNotFoundException {

		Connection c = null;

		try {
			c = DataEngine.getEmbeddedConnection();
			return doGetByPK(userID, c);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closeConnection(c);
		}
	}

	/**
	 * doGetByPrimaryKey Utility which uses the provided connection
	 * 
	 * @param userID
	 *            PrimaryKey of User to be retrieved
	 * @param c
	 *            Connection object provided by caller
	 * @return BaseObject Fully populated or exception if not found!
	 * @throws OMNotFoundException
	 * @throws OMException
	 */
	public static User doGetByPK(UUID userID, Connection c) throws OMException,
			OMNotFoundException {

		PreparedStatement ps = null;
		BaseUser tmp;

		try {
			ps = Peer.prepareSelectStatement(c, SELECT_PK_STATEMENT);
			return doGetByPKPS(userID, ps);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[37], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * doGetByPrimaryKey Utility which uses a connection from the pool and call
	 * another method
	 * 
	 * @param obj
	 *            BaseUser
	 * @return BaseObject Fully populated or exception if not found!
	 * @throws OMNotFoundException
	 * @throws OMException
	 */
	protected BaseUser doGetByPK(BaseUser obj) throws OMException,
			OMNotFoundException {
		Connection c = null;
		BaseUser o = null;
		try {
			c = DataEngine.getEmbeddedConnection();
			o = doGetByPK(obj, c);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closeConnection(c);
		}
		return o;
	}

	/**
	 * doGetByPrimaryKey Utility which uses the provided connection
	 * 
	 * @param obj
	 *            BaseUser
	 * @param c
	 *            Connection object provided by called
	 * @return BaseObject Fully populated or exception if not found!
	 * @throws OMNotFoundException
	 * @throws OMException
	 */
	protected BaseUser doGetByPK(BaseUser obj, Connection c) throws OMException,
			OMNotFoundException {

		PreparedStatement ps = null;
		BaseUser tmp;
		try {
			ps = Peer.prepareSelectStatement(c, SELECT_PK_STATEMENT);
			tmp = doGetByPKPS(obj, ps);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[37], e);
		} finally {
			closePreparedStmt(ps);
		}
		return obj;
	}

	/**
	 * This method returns a BaseObject based on the Username
	 * 
	 * @param userName
	 *            Username of User
	 * @returns User
	 * @throws OMNotFoundException
	 * @throws OMException
	 */
	public static User doGetByUsername(String userName) throws OMException,
			OMNotFoundException {
		Connection c = null;
		User o = null;

		try {
			c = DataEngine.getEmbeddedConnection();
			o = doGetByUsername(userName, c);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closeConnection(c);
		}
		return o;
	}

	/**
	 * This method returns a BaseObject based on the Username and uses a
	 * provided connection
	 * 
	 * @param userName
	 *            Username of User
	 * @param c
	 *            Connection to be used
	 * @returns User
	 * @throws OMNotFoundException
	 * @throws OMException
	 */
	public static User doGetByUsername(String userName, Connection c)
			throws OMException, OMNotFoundException {

		PreparedStatement ps = null;
		User o = new User((UUID) null);

		try {
			ps = Peer.prepareSelectStatement(c, SELECT_USERNAME_STATEMENT);
			ps.setString(1, userName);
			_doSelect(o, ps);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[34], e);
		} finally {
			closePreparedStmt(ps);
		}
		return o;
	}

	/**
	 * This method returns all rows from the db for this Object, ordered by
	 * username
	 * 
	 * @return Records Collection of User Objects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static Records doGetAllOrderByUserName(int offset, int limit)
			throws OMException, OMNotFoundException {
		Connection c = null;

		try {
			c = DataEngine.getEmbeddedConnection();
			return doGetAllOrderByUserName(c, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closeConnection(c);
		}
	}

	/**
	 * This method returns all rows from the db for this Object, ordered by the
	 * Username
	 * 
	 * @param c
	 *            Connection object provided by called
	 * @return Records Collection of User Objects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static Records doGetAllOrderByUserName(Connection c, int offset,
			int limit) throws OMException, OMNotFoundException {

		PreparedStatement ps = null;
		UserPeer obj = new UserPeer();

		try {
			ps = Peer.prepareSelectStatement(c,
					SELECT_ALL_ORDER_BY_USER_NAME_STATEMENT);
			return _doMultipleSelect(obj, ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[46], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * This method returns all rows from the db, filtered by the flags provided,
	 * ordered by the Username
	 * 
	 * @param flags
	 *            The mask of flags to filter
	 * @return Records Collection of User Objects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static Records doGetByFlags(int flags, int offset, int limit)
			throws OMException, OMNotFoundException {
		Connection c = null;

		try {
			c = DataEngine.getEmbeddedConnection();
			return doGetByFlags(flags, c, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closeConnection(c);
		}
	}

	public static Records doGetByFlags(int flags, Connection c, int offset,
			int limit) throws OMException, OMNotFoundException {

		PreparedStatement ps = null;
		User o = null;
		UserPeer p = new UserPeer();

		try {
			ps = Peer.prepareSelectStatement(c, SELECT_ALL_BY_FLAGS_STATEMENT);

			if (logger.isDebugEnabled()) {
				logger
						.debug(decodedStrings[44]
								+ SELECT_ALL_BY_FLAGS_STATEMENT);
				logger.debug(decodedStrings[45]
						+ ps.getParameterMetaData().getParameterCount());
			}

			ps.setInt(1, flags);
			ps.setInt(2, flags);

			Records records = _doMultipleSelect(p, ps, offset, limit);
			return records;
		} catch (SQLException e) {
			throw new OMException(decodedStrings[43], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * This method performs a search using the string given, matching against
	 * the Username
	 * 
	 * @param searchString
	 *            Key to match
	 * @returns Collection of User Objects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */
	public static Records doSearchByUserName(String searchString, int offset,
			int limit) throws OMException, OMNotFoundException {
		Connection c = null;

		try {
			c = DataEngine.getEmbeddedConnection();
			return doSearchByUserName(searchString, c, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closeConnection(c);
		}
	}

	/**
	 * This method performs a search using the string given, matching against
	 * the Username, with a provided connection
	 * 
	 * @param searchString
	 *            Key to match
	 * @param c
	 *            Connection object provided by called
	 * @returns Collection of User Objects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */
	public static Records doSearchByUserName(String searchString, Connection c,
			int offset, int limit) throws OMException, OMNotFoundException {

		PreparedStatement ps = null;
		User o = null;
		UserPeer tmp = new UserPeer();

		try {
			ps = Peer.prepareSelectStatement(c, SEARCH_BY_USER_NAME_STATEMENT);

			if (logger.isDebugEnabled()) {
				logger.debug(decodedStrings[47]
						+ SEARCH_BY_USER_NAME_STATEMENT);
				logger.debug(decodedStrings[45]
						+ ps.getParameterMetaData().getParameterCount());
			}

			ps.setString(1, "" + searchString + "");
			return _doMultipleSelect(tmp, ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[48], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * This method returns all users who have permissions to do anything with
	 * the Volume, indicated by the supplied volumeID
	 * 
	 * @param v
	 *            The volume to check
	 * @param offset
	 * @param limit
	 * @return Records Collection of User Objects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static Records doGetAllByVolume(Volume v, int offset, int limit)
			throws OMException, OMNotFoundException {
		return doGetAllByVolume(v.getVolumeID(), offset, limit);
	}

	/**
	 * This method returns all users who have permissions to do anything with
	 * the Volume, indicated by the supplied volumeID
	 * 
	 * @param volumeID
	 *            The UUID of the volume to check
	 * @param offset
	 * @param limit
	 * @return Records Collection of User Objects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static Records doGetAllByVolume(UUID volumeID, int offset, int limit)
			throws OMException, OMNotFoundException {

		Connection c = null;

		try {
			c = DataEngine.getEmbeddedConnection();
			return doGetAllByVolume(volumeID, c, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closeConnection(c);
		}
	}

	/**
	 * This method returns all users who have permissions to do anything with
	 * the Volume, indicated by the supplied volumeID
	 * 
	 * @param volumeID
	 *            The UUID of the volume to check
	 * @param c
	 *            Connection object provided by called
	 * @param offset
	 * @param limit
	 * @return Records Collection of User Objects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static Records doGetAllByVolume(UUID volumeID, Connection c,
			int offset, int limit) throws OMException, OMNotFoundException {

		PreparedStatement ps = null;
		UserPeer obj = new UserPeer();
		try {
			ps = Peer.prepareSelectStatement(c,
					SELECT_ALL_BY_VOLUME_STATEMENT);
			ps.setLong(1, volumeID.getMostSignificantBits());
			ps.setLong(2, volumeID.getLeastSignificantBits());
			return _doMultipleSelect(obj, ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[1], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * This method returns all users who have administrative permissions to
	 * control this user
	 * 
	 * @param u
	 *            The object to check
	 * @param offset
	 * @param limit
	 * @return Records Collection of User Objects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static Records doGetAllUsersByAdmin(User u, int offset, int limit)
			throws OMException, OMNotFoundException {
		return doGetAllUsersByAdmin(u.getUserID(), offset, limit);
	}

	/**
	 * This method returns all users who have administrative permissions to
	 * control this user
	 * 
	 * @param userID
	 *            The UUID of the user to check
	 * @param offset
	 * @param limit
	 * @return Records Collection of User Objects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static Records doGetAllUsersByAdmin(UUID userID, int offset,
			int limit) throws OMException, OMNotFoundException {

		Connection c = null;

		try {
			c = DataEngine.getEmbeddedConnection();
			return doGetAllUsersByAdmin(userID, c, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closeConnection(c);
		}
	}

	/**
	 * This method returns all users who have administrative permissions to
	 * control this user
	 * 
	 * @param adminID
	 *            The UUID of the user to check
	 * @param c
	 *            Connection object provided by called
	 * @param offset
	 * @param limit
	 * @return Records Collection of User Objects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static Records doGetAllUsersByAdmin(UUID adminID, Connection c,
			int offset, int limit) throws OMException, OMNotFoundException {

		PreparedStatement ps = null;
		UserPeer obj = new UserPeer();
		try {
			ps = Peer.prepareSelectStatement(c,
					SELECT_ALL_USERS_BY_ADMIN_STATEMENT);
			ps.setLong(1, adminID.getMostSignificantBits());
			ps.setLong(2, adminID.getLeastSignificantBits());
			return _doMultipleSelect(obj, ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[2], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * This method returns all users who administrative permissions on this
	 * object
	 * 
	 * @param u
	 *            The object to check
	 * @param offset
	 * @param limit
	 * @return Records Collection of User Objects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static Records doGetAllAdminsByUser(User u, int offset, int limit)
			throws OMException, OMNotFoundException {
		return doGetAllAdminsByUser(u.getUserID(), offset, limit);
	}

	/**
	 * This method returns all users who administrative permissions on this
	 * object
	 * 
	 * @param userID
	 *            The UUID of the object to check
	 * @param offset
	 * @param limit
	 * @return Records Collection of User Objects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static Records doGetAllAdminsByUser(UUID userID, int offset,
			int limit) throws OMException, OMNotFoundException {

		Connection c = null;

		try {
			c = DataEngine.getEmbeddedConnection();
			return doGetAllAdminsByUser(userID, c, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closeConnection(c);
		}
	}

	/**
	 * This method returns all users who administrative permissions on this
	 * object
	 * 
	 * @param userID
	 *            The UUID of the object to check
	 * @param c
	 *            Connection object provided by called
	 * @param offset
	 * @param limit
	 * @return Records Collection of User Objects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static Records doGetAllAdminsByUser(UUID userID, Connection c,
			int offset, int limit) throws OMException, OMNotFoundException {

		PreparedStatement ps = null;
		UserPeer obj = new UserPeer();
		try {
			ps = Peer.prepareSelectStatement(c,
					SELECT_ALL_ADMINS_BY_USER_STATEMENT);
			ps.setLong(1, userID.getMostSignificantBits());
			ps.setLong(2, userID.getLeastSignificantBits());
			return _doMultipleSelect(obj, ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[2], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * This method returns all users who have permissions to do anything with
	 * the Host, indicated by the supplied hostID
	 * 
	 * @param h
	 *            The Host to check
	 * @param offset
	 * @param limit
	 * @return Records Collection of BaseObjects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static Records doGetAllByHost(Host h, int offset, int limit)
			throws OMException, OMNotFoundException {
		return doGetAllByHost(h.getHostID(), offset, limit);
	}

	/**
	 * This method returns all users who have permissions to do anything with
	 * the Host, indicated by the supplied UUID
	 * 
	 * @param hostID
	 *            The UUID of the Host to check
	 * @param offset
	 * @param limit
	 * @return Records Collection of User Objects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static Records doGetAllByHost(UUID hostID, int offset, int limit)
			throws OMException, OMNotFoundException {

		Connection c = null;

		try {
			c = DataEngine.getEmbeddedConnection();
			return doGetAllByHost(hostID, c, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closeConnection(c);
		}
	}

	/**
	 * This method returns all users who have permissions to do anything with
	 * the Host, indicated by the supplied UUID
	 * 
	 * @param hostID
	 *            The UUID of the Host to check
	 * @param c
	 *            Connection object provided by called
	 * @param offset
	 * @param limit
	 * @return Records Collection of User Objects
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static Records doGetAllByHost(UUID hostID, Connection c, int offset,
			int limit) throws OMException, OMNotFoundException {

		PreparedStatement ps = null;
		UserPeer obj = new UserPeer();
		try {
			ps = Peer.prepareSelectStatement(c, SELECT_ALL_BY_HOST_STATEMENT);
			ps.setLong(1, hostID.getMostSignificantBits());
			ps.setLong(2, hostID.getLeastSignificantBits());
			return _doMultipleSelect(obj, ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[36], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * This method sets or clears the given User Flags for a user
	 * 
	 * @param userID
	 *            The userID of the user to change
	 * @param flags
	 *            Mask of flags to set or clear
	 * @param set
	 *            true to set the flags, false to clear them
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static void doSetUserFlags(UUID userID, int flags, boolean set)
			throws OMException, OMNotFoundException {

		Connection c = null;

		try {
			c = DataEngine.getEmbeddedConnection();
			doSetUserFlags(userID, flags, set, c);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[42], e);
		} finally {
			commitAndCloseConnection(c);
		}
	}

	/**
	 * This method sets or clears the given User Flags for a user, using a
	 * provided connection
	 * 
	 * @param userID
	 *            The userID of the user to change
	 * @param flags
	 *            Mask of flags to set or clear
	 * @param set
	 *            true to set the flags, false to clear them
	 * @param c
	 *            Connection object provided by caller
	 * @throws OMNotFoundException
	 * @throws OMException
	 */

	public static void doSetUserFlags(UUID userID, int flags, boolean set,
			Connection c) throws OMException, OMNotFoundException {

		PreparedStatement ps = null;

		try {
			if (set) {
				ps = Peer.prepareStatement(c, SET_USER_FLAGS_STATEMENT);
			} else {
				ps = Peer.prepareStatement(c, UNSET_USER_FLAGS_STATEMENT);
			}
			ps.setInt(1, flags);
			ps.setLong(2, userID.getMostSignificantBits());
			ps.setLong(3, userID.getLeastSignificantBits());
			int rows = ps.executeUpdate();
			if (rows < 1) {
				throw Peer.getOMNFE();
			}

		} catch (SQLException e) {
			throw new OMException(decodedStrings[35], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	public static Records doGetByUsersFilter(UsersFilter filter, int offset,
			int limit) throws OMException, OMNotFoundException {

		Connection c = null;

		try {
			c = DataEngine.getEmbeddedConnection();
			return doGetByUsersFilter(filter, c, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[49], e);
		} finally {
			closeConnection(c);
		}
	}

	public static Records doGetByUsersFilter(UsersFilter filter, Connection c,
			int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement ftStmt = null;
		PreparedStatement oStmt = null;
		Records r = new Records(10);
		ResultSet rs = null;

		assert (offset >= 0);
		assert (limit > 0);

		String whereClause = filter.getFilterString();

		try {
			StringBuffer strBuff = new StringBuffer(
					OPTIMIZED_FILTER_SELECT_STATEMENT);
			if (filter.getUser() != null) {
				strBuff.append("").append(UserUserPermissionsPeer.TABLE_NAME);
			}

			if (!whereClause.equals("") || filter.getUser() != null) {
				strBuff.append(decodedStrings[13]);
				if (!whereClause.equals("")) {
					strBuff.append(whereClause);
				}
				if (filter.getUser() != null) {
					User user = filter.getUser();
					if (!whereClause.equals("")) {
						strBuff.append(decodedStrings[50]);
					}

					strBuff.append(UserUserPermissionsPeer.ADMIN_ID_MOST);
					strBuff.append(decodedStrings[12]);
					strBuff.append(user.getUserID().getMostSignificantBits());
					strBuff.append(decodedStrings[20]);
					strBuff.append(UserUserPermissionsPeer.ADMIN_ID_LEAST);
					strBuff.append(decodedStrings[12]);
					strBuff.append(user.getUserID().getLeastSignificantBits());
					strBuff.append(decodedStrings[20]);
					strBuff.append(UserUserPermissionsPeer.USER_ID_MOST);
					strBuff.append(decodedStrings[12]);
					strBuff.append(USER_ID_MOST);
					strBuff.append(decodedStrings[20]);
					strBuff.append(UserUserPermissionsPeer.USER_ID_LEAST);
					strBuff.append(decodedStrings[12]);
					strBuff.append(USER_ID_LEAST);
					if (!whereClause.equals("")) {
						strBuff.append("");
					}
				}
				strBuff.append("");
			}

			strBuff.append(filter.getOrderByString());

			if (logger.isDebugEnabled()) {
				logger.debug(decodedStrings[52]
						+ strBuff.toString() + "");
			}
			ftStmt = Peer.prepareSelectStatement(c, strBuff.toString());
			oStmt = Peer.prepareSelectStatement(c, SELECT_PK_STATEMENT);
			rs = ftStmt.executeQuery();
			if (!rs.absolute(offset + 1)) {
				throw Peer.getOMNFE();
			}
			while (r.size() != limit) {

				UUID uuid = new UUID(rs.getLong(USER_ID_MOST_COL), rs
						.getLong(USER_ID_LEAST_COL));
				try {
					User o = UserPeer.doGetByPKPS(uuid, oStmt);
					r.add(o);
				} catch (OMNotFoundException notFoundE) {
					// We can just eat this exception here
				}
				if (!rs.next()) {
					break;
				}
			}
			if (r.size() == 0) {
				throw Peer.getOMNFE();
			}
			rs.last();
			r.setTotalRecordsAvailable(rs.getRow());
			return r;
		} catch (SQLException e) {
			throw new OMException(decodedStrings[51], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ftStmt);
			closePreparedStmt(oStmt);
		}
	}

	// First stage of string decoding: single-character strings are XORed with 0x4e
	private static char[] toXoredChars(String compiled) {
		char[] chars = compiled.toCharArray();
		if (chars.length == 0) return chars;
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x4e;
		return chars;
	}

	// Second stage of string decoding: every character is XORed with a rotating five-value key
	private static String xorToString(char[] chars) {
		if (chars.length == 0) return "";
		int length = chars.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 80;
				break;
			case 1:
				key = 2;
				break;
			case 2:
				key = 34;
				break;
			case 3:
				key = 43;
				break;
			default:
				key = 78;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < length);
		return new String(chars).intern();
	}

}

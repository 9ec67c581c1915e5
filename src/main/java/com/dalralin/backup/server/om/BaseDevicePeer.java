/*
 * Maps device rows between a relational table and BaseDevice objects, choosing Disk or Partition
 * from each row's type column. A static initializer first fills an array of SQL fragments and the
 * table and column names, then calls setup(), which joins them with HostPeer and VolumePeer names
 * into the select, key lookup, delete and delete-by-host statements. A row's key is its device
 * path plus the host's UUID split into most and least significant longs, and every key binding
 * uses that order. Lookups and deletes either open an embedded connection themselves or run on a
 * caller's connection, which they leave open.
 */
package com.dalralin.backup.server.om;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public abstract class BaseDevicePeer extends Peer
{
	private static final long serialVersionUID = 1L;
	private static transient Logger logger;
	protected static String TABLE_NAME;
	protected static String DEVICE_PATH_COL;
	protected static String DEVICE_MOUNT_POINT_COL;
	protected static String HOST_ID_MOST_COL;
	protected static String HOST_ID_LEAST_COL;
	protected static String DEVICE_FLAGS_COL;
	protected static String DEVICE_TYPE_COL;
	protected static String DEVICE_SIZE_COL;
	protected static String DEVICE_PATH;
	protected static String DEVICE_MOUNT_POINT;
	protected static String HOST_ID_MOST;
	protected static String HOST_ID_LEAST;
	protected static String DEVICE_FLAGS;
	protected static String DEVICE_TYPE;
	protected static String DEVICE_SIZE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	protected static String DELETE_WHERE_CLAUSE;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	protected static String DELETE_ALL_HOST_ID_STATEMENT;
	/**
	 * Holds 18 fragments at indices 0 to 17, all assigned before setup() reads any of them.
	 */
	private static final String[] sqlParts;
	static {
		String[] parts = new String[18];
		String[] current = parts;
		int index = 0;
		String encoded = "";
		// State starts at -1, so the first pass takes the default branch and writes parts[0]; each
		// case then writes its index and moves to the next one, so case 16 writes parts[17] and
		// the array is full.
		int state = -1;
		l1: while(true) {
			// The value is decoded at the top of each pass, so a branch stores the string that the
			// previous pass left in encoded.
			String value = xorToString(toXoredChars(encoded));
			switch(state) {
				case 0:
					current[index] = value;
					current = parts;
					index = 2;
					encoded = "";
					state = 1;
					continue;
				case 1:
					current[index] = value;
					current = parts;
					index = 3;
					encoded = "";
					state = 2;
					continue;
				case 2:
					current[index] = value;
					current = parts;
					index = 4;
					encoded = "";
					state = 3;
					continue;
				case 3:
					current[index] = value;
					current = parts;
					index = 5;
					encoded = "";
					state = 4;
					continue;
				case 4:
					current[index] = value;
					current = parts;
					index = 6;
					encoded = "";
					state = 5;
					continue;
				case 5:
					current[index] = value;
					current = parts;
					index = 7;
					encoded = "";
					state = 6;
					continue;
				case 6:
					current[index] = value;
					current = parts;
					index = 8;
					encoded = "";
					state = 7;
					continue;
				case 7:
					current[index] = value;
					current = parts;
					index = 9;
					encoded = "";
					state = 8;
					continue;
				case 8:
					current[index] = value;
					current = parts;
					index = 10;
					encoded = "";
					state = 9;
					continue;
				case 9:
					current[index] = value;
					current = parts;
					index = 11;
					encoded = "";
					state = 10;
					continue;
				case 10:
					current[index] = value;
					current = parts;
					index = 12;
					encoded = "";
					state = 11;
					continue;
				case 11:
					current[index] = value;
					current = parts;
					index = 13;
					encoded = "";
					state = 12;
					continue;
				case 12:
					current[index] = value;
					current = parts;
					index = 14;
					encoded = "";
					state = 13;
					continue;
				case 13:
					current[index] = value;
					current = parts;
					index = 15;
					encoded = "";
					state = 14;
					continue;
				case 14:
					current[index] = value;
					current = parts;
					index = 16;
					encoded = "";
					state = 15;
					continue;
				case 15:
					current[index] = value;
					current = parts;
					index = 17;
					encoded = "";
					state = 16;
					continue;
				case 16:
					current[index] = value;
					sqlParts = parts;
					// The logger is set only after every fragment is stored; doGetBaseDeviceByPKPS
					// uses it.
					logger = Logger.getLogger(BaseDevicePeer.class.getName());
					// Table and column names are decoded next
					String columnEncoded = "";
					// The second machine also starts in its default branch, which sets TABLE_NAME
					// first; states 0 to 6 then assign the seven column names in declaration
					// order.
					int columnState = -1;
					while(true) {
						String columnValue = xorToString(toXoredChars(columnEncoded));
						switch(columnState) {
							case 0:
								DEVICE_PATH_COL = columnValue;
								columnEncoded = "";
								columnState = 1;
								continue;
							case 1:
								DEVICE_MOUNT_POINT_COL = columnValue;
								columnEncoded = "";
								columnState = 2;
								continue;
							case 2:
								HOST_ID_MOST_COL = columnValue;
								columnEncoded = "";
								columnState = 3;
								continue;
							case 3:
								HOST_ID_LEAST_COL = columnValue;
								columnEncoded = "";
								columnState = 4;
								continue;
							case 4:
								DEVICE_FLAGS_COL = columnValue;
								columnEncoded = "";
								columnState = 5;
								continue;
							case 5:
								DEVICE_TYPE_COL = columnValue;
								columnEncoded = "";
								columnState = 6;
								continue;
							case 6:
								DEVICE_SIZE_COL = columnValue;
								// Each qualified name is TABLE_NAME concatenated with a column
								// name; the SQL builders use these, while newBaseDeviceForRS reads
								// the bare DEVICE_TYPE_COL label.
								DEVICE_PATH = TABLE_NAME + "" + DEVICE_PATH_COL;
								DEVICE_MOUNT_POINT = TABLE_NAME + "" + DEVICE_MOUNT_POINT_COL;
								HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
								HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
								DEVICE_FLAGS = TABLE_NAME + "" + DEVICE_FLAGS_COL;
								DEVICE_TYPE = TABLE_NAME + "" + DEVICE_TYPE_COL;
								DEVICE_SIZE = TABLE_NAME + "" + DEVICE_SIZE_COL;
								SELECT_PK_WHERE_CLAUSE = null;
								DELETE_WHERE_CLAUSE = null;
								DELETE_STATEMENT = null;
								SELECT_STATEMENT = null;
								SELECT_PK_STATEMENT = null;
								DELETE_ALL_HOST_ID_STATEMENT = null;
								// Build the SQL statements from the decoded parts
								setup();
								// This labelled break is the only exit from both loops, reached
								// once the names are set and setup() has run.
								break l1;
							default:
								TABLE_NAME = columnValue;
								columnEncoded = "";
								columnState = 0;
								continue;
						}
					}
				default:
					current[index] = value;
					current = parts;
					index = 1;
					encoded = "";
					state = 0;
					continue;
			}
		}
	}
	/**
	 * Order matters: both where clauses must exist before the statements that embed them, and
	 * SELECT_STATEMENT before initSelectPKStatement copies it. Reading HostPeer and VolumePeer
	 * fields here makes Java initialize those classes first if it has not already.
	 */
	protected static void setup()
	{
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		DELETE_WHERE_CLAUSE = initDeleteWhereClause();
		SELECT_STATEMENT = sqlParts[8] + TABLE_NAME + sqlParts[12] + HostPeer.TABLE_NAME + sqlParts[12] + VolumePeer.TABLE_NAME;
		DELETE_STATEMENT = initDeleteStatement();
		SELECT_PK_STATEMENT = initSelectPKStatement();
		// This statement takes only the two host ID halves as parameters, which doDeleteAllHost
		// binds in that order.
		DELETE_ALL_HOST_ID_STATEMENT = sqlParts[11] + TABLE_NAME + sqlParts[10] + HOST_ID_MOST + sqlParts[3] + HOST_ID_LEAST + sqlParts[9] + "";
	}
	/**
	 * Joins SELECT_STATEMENT and SELECT_PK_WHERE_CLAUSE with a space, so both fields must be set
	 * before the call.
	 */
	protected static String initSelectPKStatement()
	{
		StringBuffer buffer = new StringBuffer(SELECT_STATEMENT);
		buffer.append(" ");
		buffer.append(SELECT_PK_WHERE_CLAUSE);
		return buffer.toString();
	}
	/**
	 * Starts with sqlParts[11], the same prefix as DELETE_ALL_HOST_ID_STATEMENT, followed by the
	 * table name, a space and DELETE_WHERE_CLAUSE.
	 */
	protected static String initDeleteStatement()
	{
		StringBuffer buffer = new StringBuffer(sqlParts[11]);
		buffer.append(TABLE_NAME);
		buffer.append(" ");
		buffer.append(DELETE_WHERE_CLAUSE);
		return buffer.toString();
	}
	/**
	 * The three key columns come first in the order path, most, least, matching the parameters
	 * bound by psSetPK and doGetBaseDeviceByPKPS. Three pairs follow, each with sqlParts[0]
	 * between its names and sqlParts[2] before the next pair: HostPeer's host ID halves with this
	 * table's, then VolumePeer's volume ID halves with HostPeer's.
	 */
	protected static String initSelectPKWhereClause()
	{
		StringBuffer buffer = new StringBuffer(sqlParts[1]);
		buffer.append(DEVICE_PATH);
		buffer.append(sqlParts[3]);
		buffer.append(HOST_ID_MOST);
		buffer.append(sqlParts[3]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(sqlParts[3]);
		buffer.append(HostPeer.HOST_ID_MOST);
		buffer.append(sqlParts[0]);
		buffer.append(HOST_ID_MOST);
		buffer.append(sqlParts[2]);
		buffer.append(HostPeer.HOST_ID_LEAST);
		buffer.append(sqlParts[0]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(sqlParts[2]);
		buffer.append(VolumePeer.VOLUME_ID_MOST);
		buffer.append(sqlParts[0]);
		buffer.append(HostPeer.VOLUME_ID_MOST);
		buffer.append(sqlParts[2]);
		buffer.append(VolumePeer.VOLUME_ID_LEAST);
		buffer.append(sqlParts[0]);
		buffer.append(HostPeer.VOLUME_ID_LEAST);
		buffer.append("");
		return buffer.toString();
	}
	/**
	 * Uses the same three key columns as the select clause, without the cross-table pairs, so a
	 * delete binds the same three parameters that psSetPK sets.
	 */
	protected static String initDeleteWhereClause()
	{
		StringBuffer buffer = new StringBuffer(sqlParts[1]);
		buffer.append(DEVICE_PATH);
		buffer.append(sqlParts[3]);
		buffer.append(HOST_ID_MOST);
		buffer.append(sqlParts[3]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(sqlParts[17]);
		buffer.append("");
		return buffer.toString();
	}
	/**
	 * Indices 1 to 3 follow the key column order in both where clauses. A device without a host
	 * fails with a NullPointerException before any parameter after the first is set.
	 */
	@Override
	protected void psSetPK(final BaseObject object, final PreparedStatement statement) throws SQLException
	{
		final BaseDevice baseDevice = ((BaseDevice) object);
		statement.setString(1, baseDevice.getDevicePath());
		statement.setLong(2, baseDevice.getHost().getHostID().getMostSignificantBits());
		statement.setLong(3, baseDevice.getHost().getHostID().getLeastSignificantBits());
	}
	/**
	 * markObjectSaved is reached only when executeUpdate completes, because any SQLException is
	 * rethrown first.
	 */
	@Override
	protected void _doInsertPS(final BaseObject object, final PreparedStatement statement) throws OMException
	{
		try {
			obj2Statement(object, statement);
			statement.executeUpdate();
		} catch(SQLException e) {
			throw new OMException(sqlParts[6], e);
		}
		markObjectSaved(object);
	}
	/*
	 * @param devicePath String
	 * @param host Host
	 * @exception OMException when a sql exception is thrown
	 * @exception OMNotFoundException when the object is not found
	 * @return BaseDevice
	 */
	public static BaseDevice doGetBaseDeviceByPK(final String devicePath, final Host host) throws OMException, OMNotFoundException
	{
		// The method owns this connection and closes it in finally, whether the lookup returns,
		// finds nothing or fails.
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetBaseDeviceByPK(devicePath, host, connection);
		} catch(SQLException e) {
			throw new OMException(sqlParts[5], e);
		} finally {
			closeConnection(connection);
		}
	}
	/*
	 * @param devicePath String
	 * @param host Host
	 * @param connection Connection
	 * @exception OMException when a sql exception is thrown
	 * @exception OMNotFoundException when the object is not found
	 * @return BaseDevice
	 */
	public static BaseDevice doGetBaseDeviceByPK(final String devicePath, final Host host, final Connection connection) throws OMException, OMNotFoundException
	{
		PreparedStatement statement = null;
		Object unused = null;
		try {
			// Only the statement is closed here; the caller's connection stays open.
			statement = Peer.prepareSelectStatement(connection, SELECT_PK_STATEMENT);
			return doGetBaseDeviceByPKPS(devicePath, host, statement);
		} catch(SQLException e) {
			throw new OMException(sqlParts[7], e);
		} finally {
			closePreparedStmt(statement);
		}
	}
	/*
	 * @param devicePath String
	 * @param host Host
	 * @param statement PreparedStatement
	 * @exception OMException when a sql exception is thrown
	 * @exception OMNotFoundException when the object is not found
	 * @return BaseDevice
	 */
	private static BaseDevice doGetBaseDeviceByPKPS(final String devicePath, final Host host, final PreparedStatement statement) throws OMException, OMNotFoundException
	{
		ResultSet rs = null;
		Object unused = null;
		// Building this message calls host.getHostID(), so a null host fails here when debug
		// logging is on.
		if(logger.isDebugEnabled()) {
			logger.debug(sqlParts[15] + devicePath + sqlParts[12] + host.getHostID().toString() + "");
		}
		try {
			// The parameters are bound in key column order: path, then the most and least
			// significant halves of the host ID.
			int index = 1;
			statement.setString(index++, devicePath);
			statement.setLong(index++, host.getHostID().getMostSignificantBits());
			statement.setLong(index++, host.getHostID().getLeastSignificantBits());
			rs = statement.executeQuery();
			if(!rs.next()) {
				throw Peer.getOMNFE();
			} else {
				// The object is first created empty by type, then filled by its own peer's rs2Obj,
				// so a Disk or Partition can read columns of its own kind.
				BaseDevice device = newBaseDeviceForRS(rs);
				device.getPeer().rs2Obj(device, rs);
				// More than one row for a primary key is an error
				if(rs.next()) {
					throw new OMException(sqlParts[13]);
				}
				return device;
			}
		} catch(SQLException e) {
			throw new OMException(sqlParts[14], e);
		} finally {
			closeResultSet(rs);
		}
	}
	/*
	 * @param rs ResultSet
	 * @exception OMException when a sql exception is thrown
	 * @return BaseDevice
	 */
	public static BaseDevice newBaseDeviceForRS(final ResultSet rs) throws OMException
	{
		int deviceTypeID = -1;
		BaseDevice base = null;
		try {
			// The value is read by its bare column label, so the select must return the type
			// column under that name.
			deviceTypeID = rs.getInt(DEVICE_TYPE_COL);
		} catch(SQLException e) {
			throw new OMException(sqlParts[4], e);
		}
		// Any type ID for which isValidDisk is false becomes a Partition, with no separate error
		// for unknown types.
		if(BaseDevice.isValidDisk(deviceTypeID)) {
			base = new Disk(null);
		} else {
			base = new Partition(null);
		}
		return base;
	}
	/*
	 * @param host1 Host
	 * @exception OMException when a sql exception is thrown
	 * @return int
	 */
	public static int doDeleteAllHost(final Host host1) throws OMException
	{
		// Returns the number of rows executeUpdate removed, which is 0 when the host has no
		// devices; finally uses commitAndCloseConnection, whereas the lookup uses closeConnection.
		Connection localConnection = null;
		try {
			localConnection = DataEngine.getEmbeddedConnection();
			return doDeleteAllHost(host1, localConnection);
		} catch(SQLException e) {
			throw new OMException(sqlParts[5], e);
		} finally {
			commitAndCloseConnection(localConnection);
		}
	}
	/*
	 * @param host1 Host
	 * @param connection Connection
	 * @exception OMException when a sql exception is thrown
	 * @return int
	 */
	public static int doDeleteAllHost(final Host host1, final Connection connection) throws OMException
	{
		PreparedStatement localStatement = null;
		try {
			// The two placeholders take the host ID halves, most significant first, in the order
			// setup() appends those columns.
			localStatement = Peer.prepareSelectStatement(connection, DELETE_ALL_HOST_ID_STATEMENT);
			int paramIndex = 1;
			localStatement.setLong(paramIndex++, host1.getHostID().getMostSignificantBits());
			localStatement.setLong(paramIndex++, host1.getHostID().getLeastSignificantBits());
			return localStatement.executeUpdate();
		} catch(SQLException e) {
			throw new OMException(sqlParts[16], e);
		} finally {
			closePreparedStmt(localStatement);
		}
	}
	/**
	 * These getters let Peer's instance code reach this class's static SQL; DATABASE_NAME and
	 * PRIMARYKEY are inherited, not set in this class.
	 */
	@Override
	protected String getDATABASE_NAME()
	{
		return DATABASE_NAME;
	}
	@Override
	protected String getDELETE_STATEMENT()
	{
		return DELETE_STATEMENT;
	}
	@Override
	protected String getPRIMARYKEY()
	{
		return PRIMARYKEY;
	}
	@Override
	protected String getSELECT_PK_STATEMENT()
	{
		return SELECT_PK_STATEMENT;
	}
	@Override
	protected String getSELECT_STATEMENT()
	{
		return SELECT_STATEMENT;
	}
	@Override
	protected String getTABLE_NAME()
	{
		return TABLE_NAME;
	}
	@Override
	protected String getSELECT_PK_WHERE_CLAUSE()
	{
		return SELECT_PK_WHERE_CLAUSE;
	}
	// Single-character input gets its first char masked with 0x6f
	private static char[] toXoredChars(String encoded)
	{
		// toCharArray returns a new array, so the in-place XOR never changes the input string.
		// Empty input comes back empty, and arrays of length 2 or more come back unchanged.
		char[] chars = encoded.toCharArray();
		if (chars.length == 0) return chars;
		char[] current = chars;
		int length;
		char[] result;
		do {
			length = current.length;
			result = chars;
			if(length >= 2) {
				return result;
			}
			chars = result;
			current = result;
		} while(length == 0);
		result = chars;
		// Only a one-char array reaches this line, since the loop returns every longer array.
		current[0] ^= 0x6f;
		return result;
	}
	// Decodes by XOR-ing each char with a repeating five-value key
	private static String xorToString(char[] chars)
	{
		// A one-char array starts with loop false, so its char is XORed at once and index 1 ends
		// the loop. With longer arrays the first pass only clears loop, and every char is XORed
		// with the key chosen by index % 5; for example index 7 gives 2, so key 113. The result is
		// interned.
		if (chars.length == 0) return "";
		char[] current = chars;
		int length = chars.length;
		int index = 0;
		boolean loop = length > 1;
		while(true) {
			if(loop) {
				if(length <= index) {
					return new String(current).intern();
				} else {
					loop = false;
					continue;
				}
			} else {
				int key;
				switch(index % 5) {
					case 0:
						key = 9;
						break;
					case 1:
						key = 9;
						break;
					case 2:
						key = 113;
						break;
					case 3:
						key = 30;
						break;
					default:
						key = 111;
				}
				current[index] = (char) (current[index] ^ key);
				index++;
				// After each char, loop is set again so that the bound check runs before the next
				// char is XORed.
				loop = length != 0;
			}
		}
	}
}

/*
 * Maps storage pool records between one database table and StoragePool objects, through the
 * generic peer machinery inherited from Peer. A static initializer first fills a 28-entry string
 * table and the table and column names by running each source string through an XOR transform,
 * then calls setup() to build every SQL text from those pieces. Public doGet* methods come in
 * pairs: one opens an embedded connection, delegates to the overload that takes a Connection, and
 * always closes it. The Connection overloads prepare a statement, bind parameters and hand it to
 * _doSelect or _doMultipleSelect, which call back into rs2Obj to fill each StoragePool.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

public class StoragePoolPeer extends Peer {

	private static final long serialVersionUID = 1L;
	private static Logger logger;
	/**
	 * Filled once by the static initializer and read by index for SQL fragments, log prefixes and
	 * exception messages; setup() depends on it, so it must be assigned before setup() runs.
	 */
	private static final String[] decodedStrings;
	/**
	 * Assigned by the second decode loop in the static initializer; every full column name and
	 * every statement includes it.
	 */
	protected static String TABLE_NAME;

	/**
	 * column names in the TABLE
	 */
	protected static String STORAGE_POOL_NAME_COL;
	protected static String STORAGE_POOL_ID_MOST_COL;
	protected static String STORAGE_POOL_ID_LEAST_COL;
	protected static String CLUSTER_NODE_ID_MOST_COL;
	protected static String CLUSTER_NODE_ID_LEAST_COL;
	/**
	 * full name of columns, prefixed with the table name
	 */
	protected static String STORAGE_POOL_NAME;
	/**
	 * Each full name is built from TABLE_NAME and the matching short name; the short names are
	 * what rs2Obj reads from a ResultSet, the full names are what go into SQL text.
	 */
	protected static String STORAGE_POOL_ID_MOST;
	protected static String STORAGE_POOL_ID_LEAST;
	protected static String CLUSTER_NODE_ID_MOST;
	protected static String CLUSTER_NODE_ID_LEAST;

	/**
	 * Gives the size of COLUMNS, which lists only three columns even though inserts bind five
	 * values.
	 */
	protected static int numColumns;

	/**
	 * Ordered name, cluster node most bits, cluster node least bits; the two storage pool ID
	 * columns are left out.
	 */
	protected static String[] COLUMNS;

	protected static String WHERE_CLAUSE;

	protected static String SELECT_PK_WHERE_CLAUSE;

	/**
	 * Private, unlike the other statements, and read through getINSERT_STATEMENT().
	 */
	private static String INSERT_STATEMENT;

	protected static String UPDATE_STATEMENT;

	protected static String DELETE_STATEMENT;

	protected static String SELECT_STATEMENT;

	protected static String SELECT_PK_STATEMENT;

	/**
	 * These four feed the finder methods below; each one's parameter order must match the
	 * setLong/setString indexes used by its caller.
	 */
	protected static String SELECT_ALL_ORDER_BY_NAME_STATEMENT;
	protected static String SELECT_STORAGE_POOL_NAME_STATEMENT;
	protected static String SELECT_ALL_BY_CLUSTER_NODE_STATEMENT;
	protected static String SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT;

	// decode the string table, then the table and column names
	static {
		// State -1 means nothing has been stored yet; each pass transforms encoded, stores the
		// result, and moves to the next slot.
		int stringState = -1;
		String encoded = "";
		// 0x1c is 28 slots, indices 0 through 27, and all 28 are filled in order.
		String[] strings = new String[0x1c];
		int stringIndex = 0;
		GOTO: while (true) {
			String decoded;
			char[] chars;
			chars = toXoredChars(encoded);
			decoded = xorToString(chars);
			switch (stringState) {
				case 0:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 1;
					stringIndex = 2;
					continue;
				case 1:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 2;
					stringIndex = 3;
					continue;
				case 2:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 3;
					stringIndex = 4;
					continue;
				case 3:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 4;
					stringIndex = 5;
					continue;
				case 4:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 5;
					stringIndex = 6;
					continue;
				case 5:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 6;
					stringIndex = 7;
					continue;
				case 6:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 7;
					stringIndex = 8;
					continue;
				case 7:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 8;
					stringIndex = 9;
					continue;
				case 8:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 9;
					stringIndex = 10;
					continue;
				case 9:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 10;
					stringIndex = 11;
					continue;
				case 10:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 11;
					stringIndex = 12;
					continue;
				case 11:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 12;
					stringIndex = 13;
					continue;
				case 12:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 13;
					stringIndex = 14;
					continue;
				case 13:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 14;
					stringIndex = 15;
					continue;
				case 14:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 15;
					stringIndex = 16;
					continue;
				case 15:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 16;
					stringIndex = 17;
					continue;
				case 16:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 17;
					stringIndex = 18;
					continue;
				case 17:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 18;
					stringIndex = 19;
					continue;
				case 18:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 19;
					stringIndex = 20;
					continue;
				case 19:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 20;
					stringIndex = 21;
					continue;
				case 20:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 21;
					stringIndex = 22;
					continue;
				case 21:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 22;
					stringIndex = 23;
					continue;
				case 22:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 23;
					stringIndex = 24;
					continue;
				case 23:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 24;
					stringIndex = 25;
					continue;
				case 24:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 25;
					stringIndex = 26;
					continue;
				case 25:
					strings[stringIndex] = decoded;
					encoded = "";
					stringState = 26;
					stringIndex = 27;
					continue;
				case 26:
				default:
					strings[stringIndex] = decoded;
					break GOTO;
				// First pass: stores slot 0, then falls out of the switch to the reset below,
				// which moves to state 0 and slot 1. Each later case n stores slot n+1 and moves
				// to state n+1, so case 26 stores slot 27 and ends the loop.
				case -1:
					strings[stringIndex] = decoded;
					break;
			}
			encoded = "";
			stringState = 0;
			stringIndex = 1;
		}
		// Assigned only after the loop, so the final field gets a fully populated array.
		decodedStrings = strings;
		logger = Logger.getLogger(StoragePoolPeer.class.getName());
		// Same pattern for names: the first pass takes the default branch and sets TABLE_NAME,
		// then states 0 to 4 set the five short column names, and state 4 leaves the loop.
		int columnState = -1;
		encoded = "";
		GOTO: while (true) {
			String decoded;
			char[] chars;
			chars = toXoredChars(encoded);
			decoded = xorToString(chars);
			switch (columnState) {
				case 0:
					STORAGE_POOL_NAME_COL = decoded;
					encoded = "";
					columnState = 1;
					continue;
				case 1:
					STORAGE_POOL_ID_MOST_COL = decoded;
					encoded = "";
					columnState = 2;
					continue;
				case 2:
					STORAGE_POOL_ID_LEAST_COL = decoded;
					encoded = "";
					columnState = 3;
					continue;
				case 3:
					CLUSTER_NODE_ID_MOST_COL = decoded;
					encoded = "";
					columnState = 4;
					continue;
				case 4:
					CLUSTER_NODE_ID_LEAST_COL = decoded;
					break GOTO;
				default:
					TABLE_NAME = decoded;
					encoded = "";
					columnState = 0;
					continue;
			}
		}
		// These need TABLE_NAME and the short column names, so they must come after the second
		// loop.
		STORAGE_POOL_NAME = TABLE_NAME + "" + STORAGE_POOL_NAME_COL;
		STORAGE_POOL_ID_MOST = TABLE_NAME + "" + STORAGE_POOL_ID_MOST_COL;
		STORAGE_POOL_ID_LEAST = TABLE_NAME + "" + STORAGE_POOL_ID_LEAST_COL;
		CLUSTER_NODE_ID_MOST = TABLE_NAME + "" + CLUSTER_NODE_ID_MOST_COL;
		CLUSTER_NODE_ID_LEAST = TABLE_NAME + "" + CLUSTER_NODE_ID_LEAST_COL;
		numColumns = 3;
		// Every statement is reset to null here and only gets its real value inside setup(), which
		// runs last.
		COLUMNS = null;
		WHERE_CLAUSE = null;
		SELECT_PK_WHERE_CLAUSE = null;
		INSERT_STATEMENT = null;
		UPDATE_STATEMENT = null;
		DELETE_STATEMENT = null;
		SELECT_STATEMENT = null;
		SELECT_PK_STATEMENT = null;
		SELECT_ALL_ORDER_BY_NAME_STATEMENT = null;
		SELECT_STORAGE_POOL_NAME_STATEMENT = null;
		SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = null;
		SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT = null;

		setup();
	}

	/**
	 * Builds COLUMNS, both where clauses and every statement from TABLE_NAME, the full column
	 * names and decodedStrings entries. It must run after both decode loops; it also creates a
	 * throwaway instance because the inherited init helpers take a peer.
	 */
	protected static void setup() {
		StoragePoolPeer storagePoolPeer = new StoragePoolPeer();
		int x=0;
		// Three slots, matching numColumns = 3; adding a column means raising numColumns too, or
		// this array overflows.
		COLUMNS = new String[numColumns];
		COLUMNS[x++] = STORAGE_POOL_NAME;
		COLUMNS[x++] = CLUSTER_NODE_ID_MOST;
		COLUMNS[x++] = CLUSTER_NODE_ID_LEAST;
		// Both where clauses use the storage pool ID columns, most significant bits first, which
		// psSetPK and doGetByPKPS bind at indexes 1 and 2.
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(storagePoolPeer);
		DELETE_STATEMENT = initDeleteStatement(storagePoolPeer);
		// Becomes the prefix of the order-by-name and by-cluster-node queries, so changing it
		// changes both.
		SELECT_STATEMENT = decodedStrings[11] + TABLE_NAME;
		// Column order here sets parameter order for inserts: 1 name, 2 and 3 cluster node ID
		// most/least, 4 and 5 storage pool ID most/least, which is exactly how obj2Statement binds
		// them.
		INSERT_STATEMENT = 
			decodedStrings[14] + TABLE_NAME + 
			decodedStrings[10] + STORAGE_POOL_NAME + 
			decodedStrings[12] + CLUSTER_NODE_ID_MOST + 
			decodedStrings[12]+ CLUSTER_NODE_ID_LEAST + 
			decodedStrings[12]+ STORAGE_POOL_ID_MOST + 
			decodedStrings[12]+ STORAGE_POOL_ID_LEAST + 
			decodedStrings[9];			
		// Built by the inherited helper after the where clauses, which it may read.
		SELECT_PK_STATEMENT = initSelectPKStatement(storagePoolPeer);
		// Adds STORAGE_POOL_NAME after the full select with entry 16; it takes no parameters, so
		// doGetAllOrderByName binds nothing.
		SELECT_ALL_ORDER_BY_NAME_STATEMENT = 
			SELECT_STATEMENT+" "+
			decodedStrings[16]+ STORAGE_POOL_NAME +
			"";
		// Takes one parameter, bound with setString(1) in doGetByStoragePoolName.
		SELECT_STORAGE_POOL_NAME_STATEMENT = 
			decodedStrings[11] + TABLE_NAME+
			decodedStrings[17] + STORAGE_POOL_NAME + 
			decodedStrings[15];
		// Cluster node most and least bits are parameters 1 and 2; STORAGE_POOL_NAME is appended
		// at the end after entries 13 and 7.
		SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = 
			SELECT_STATEMENT+  
			decodedStrings[17] + CLUSTER_NODE_ID_MOST + 
			decodedStrings[8]+ CLUSTER_NODE_ID_LEAST+ 
			decodedStrings[13]+ decodedStrings[7]+ STORAGE_POOL_NAME +
			"";			
		// Parameters are cluster node most (1), least (2), then storage pool name (3), matching
		// doGetByStoragePoolNameAndClusterNode.
		SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT=
			decodedStrings[11] + TABLE_NAME + 
			decodedStrings[17] + CLUSTER_NODE_ID_MOST + 
			decodedStrings[8]+ CLUSTER_NODE_ID_LEAST+ 
			decodedStrings[13]+ STORAGE_POOL_NAME +
			decodedStrings[15];
		 
	}

	/**
	 * 
	 * @return String representing the where clause for a PreparedStatement select by primary
	 * key
	 */
	protected static String initSelectPKWhereClause() {
		// Joins entry 20, the most-bits column, entry 19, entry 21, the least-bits column and
		// entry 19 again; it is built exactly the same way as initWhereClause.
		StringBuffer selectPKWhereClause = new StringBuffer(decodedStrings[20]);
		selectPKWhereClause.append(STORAGE_POOL_ID_MOST).append(
				decodedStrings[19]);
		selectPKWhereClause.append(decodedStrings[21]);
		selectPKWhereClause.append(STORAGE_POOL_ID_LEAST).append(
				decodedStrings[19]);
		selectPKWhereClause.append("");

		return selectPKWhereClause.toString();
	}

	/**
	 * 
	 * @return String representing the where clause for a PreparedStatement select
	 */
	protected static String initWhereClause() {
		// The storage pool ID most-bits column comes first and least-bits second, so callers bind
		// indexes 1 and 2 in that order.
		StringBuffer whereClause = new StringBuffer(decodedStrings[20]);
		whereClause.append(STORAGE_POOL_ID_MOST).append(decodedStrings[19]);
		whereClause.append(decodedStrings[21]);
		whereClause.append(STORAGE_POOL_ID_LEAST).append(decodedStrings[19]);
		whereClause.append("");

		return whereClause.toString();
	}

	/**
	 * 
	 * @return the new BaseObject
	 */
	@Override
	protected BaseObject newObject() {
		// Starts with a null ID; rs2Obj later sets the real one from the row.
		return new StoragePool((UUID)null);
	}

	/**
	 * Select all StoragePools ordered by name.
	 * 
	 * @return Records a collection of StoragePool-s
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllOrderByName(int start, int end)
			throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			// The inner overload declares no SQLException, so this catch only covers opening the
			// connection; the finally block closes it even when the query fails.
			conn = DataEngine.getEmbeddedConnection();

			return doGetAllOrderByName(conn, start, end);
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[18], sqle);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Select all StoragePools ordered by name.
	 * Note: Use this method only if you already have an open database
	 * connection.
	 * 
	 * @param conn The database Connection.
	 * @return Records a collection of StoragePool-s
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllOrderByName(Connection conn, int start, int end)
			throws OMException, OMNotFoundException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(decodedStrings[26]
						+ SELECT_ALL_ORDER_BY_NAME_STATEMENT);
			}
			// No parameters are bound; start and end go straight to _doMultipleSelect, which does
			// the paging.
			stmt = prepareSelectStatement(conn, SELECT_ALL_ORDER_BY_NAME_STATEMENT);

			// The fresh peer gives _doMultipleSelect access to newObject() and rs2Obj for each
			// row.
			return _doMultipleSelect(new StoragePoolPeer(), stmt, start, end);

		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[25], sqle);
		} finally {
			// Only the statement is closed here; the caller owns the connection.
			closePreparedStmt(stmt);
		}
	}

	
	
	/**
	 * Select StoragePool by primary key.
	 * 
	 * @param PK
	 *            PK for the object you want to select.
	 * @return a StoragePool with the corresponding
	 *         primary key.
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static StoragePool doGetByPK(UUID PK) throws OMException,
			OMNotFoundException {
		Connection conn = null;
		try {
			// Same wrapper pattern: the connection is opened here, closed in finally, and its
			// SQLException wrapped with entry 18.
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(PK, conn);

		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[18], sqle);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Select a StoragePool by primary key.
	 * Note: use this method only if you already have an open database
	 * connection.
	 * 
	 * @param PK
	 *            PK for the object you want to select
	 * @param conn
	 *            The database Connection
	 * @return The StoragePool with the corresponding
	 *         primary key.
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static StoragePool doGetByPK(UUID PK, Connection conn)
			throws OMException, OMNotFoundException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(decodedStrings[3] + SELECT_PK_STATEMENT);
			}
			// Preparing and closing are done here, and doGetByPKPS only binds and runs, so a
			// caller with its own prepared statement can use doGetByPKPS directly.
			stmt = prepareSelectStatement(conn, SELECT_PK_STATEMENT);

			return doGetByPKPS(PK, stmt);
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[4], sqle);
		} finally {
			closePreparedStmt(stmt);
		}
	}

	/**
	 * Select StoragePool by primary key.
	 * Note: use this function only if you already have a built and prepared
	 * select statement.
	 * 
	 * @param PK
	 *            PK for the object you want to select.
	 * @param stmt
	 *            The prepared database statement.
	 * @return The StoragePool object with the corresponding
	 *         primary key.
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	private static StoragePool doGetByPKPS(UUID PK, PreparedStatement stmt)
			throws OMException, OMNotFoundException {
		// PK must be non-null, because both the debug line and the binds below dereference it.
		StoragePool storagePool = new StoragePool(PK);
		if (logger.isDebugEnabled()) {
			logger.debug(decodedStrings[0] + PK.toString() + "");
		}
		try {
			// The 128-bit UUID is split across two BIGINT parameters, most significant bits at
			// index 1 and least at 2, in the same order as the where clause.
			stmt.setLong(1, PK.getMostSignificantBits());
			stmt.setLong(2, PK.getLeastSignificantBits());
			// Fills storagePool through rs2Obj; OMNotFoundException from here passes straight to
			// the caller.
			_doSelect(storagePool, stmt);
			if (logger.isDebugEnabled()) {
				logger.debug(decodedStrings[2] + storagePool.getStoragePoolName());
			}
			return storagePool;
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[1], sqle);
		}
	}
	/**
	 * Select StoragePool by its storagePoolName.
	 * 
	 * @param storagePoolName
	 *            the storagePoolName of the object you want
	 *            to select.
	 * @return a StoragePool with the corresponding
	 *         storagePoolName.
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static StoragePool doGetByStoragePoolName(String storagePoolName)
		throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			// Wrapper: opens, delegates and closes, as in doGetByPK.
			conn = DataEngine.getEmbeddedConnection();
			return doGetByStoragePoolName(storagePoolName, conn);

		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[18], sqle);
		} finally {
			closeConnection(conn);
		}
	}
	/**
	 * Select StoragePool by its storagePoolName.
	 * Note: use this method only if you already have an open database
	 * connection.
	 * 
	 * @param storagePoolName
	 *            the storagePoolName of the object you want to select
	 * @param conn
	 *            The database Connection
	 * @return The StoragePool with the corresponding
	 *         storagePoolName.
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static StoragePool doGetByStoragePoolName(String storagePoolName, Connection conn)
			throws OMException, OMNotFoundException {
		PreparedStatement stmt = null;
		// Created before the query and returned as it stands after _doSelect has run on it.
		StoragePool storagePool = new StoragePool((UUID)null);
		
		try {

			stmt = prepareSelectStatement(conn, SELECT_STORAGE_POOL_NAME_STATEMENT);

			// Binds the single parameter of SELECT_STORAGE_POOL_NAME_STATEMENT; no debug logging
			// is done on this path.
			stmt.setString(1, storagePoolName);
			_doSelect(storagePool, stmt);

		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[23], sqle);
		} finally {
			closePreparedStmt(stmt);
		}
		return storagePool;
	}
	/**
	 * Select all StoragePools for a ClusterNode.
	 * 
	 * @return Records a collection of StoragePool-s
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllByClusterNode(ClusterNode clusterNode,int start, int end)
			throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			// Wrapper around the Connection overload; SQLException can only come from opening the
			// connection.
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByClusterNode(clusterNode,conn,start,end);
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[18], sqle);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Select all StoragePools for a ClusterNode.
	 * Note: Use this method only if you already have an open database
	 * connection.
	 * 
	 * @param conn The database Connection.
	 * @return Records a collection of StoragePool-s
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllByClusterNode(ClusterNode clusterNode,Connection conn, int start, int end)
			throws OMException, OMNotFoundException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(decodedStrings[6]
					+ SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
			}
			stmt = prepareSelectStatement(conn, SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
			// With no cluster node, both ID parameters are bound as SQL NULL of type BIGINT rather
			// than skipped, so the statement always has all its parameters set.
			if(clusterNode !=null) {
				stmt.setLong(1, clusterNode.getServerID().getMostSignificantBits());
				stmt.setLong(2, clusterNode.getServerID().getLeastSignificantBits());				
			} else {
				stmt.setNull(1, Types.BIGINT);
				stmt.setNull(2, Types.BIGINT);			
			}			
			// start and end select the window of rows; each row becomes a StoragePool through
			// rs2Obj.
			return _doMultipleSelect(new StoragePoolPeer(), stmt, start, end);

		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[5], sqle);
		} finally {
			closePreparedStmt(stmt);
		}
	}
	
	/**
	 * Select StoragePools by storage pool name and cluster node
	 * @param storagePoolName
	 * @param clusterNode
	 * @param start
	 * @param end
	 * @return Records a collection of StoragePool-s
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetByStoragePoolNameAndClusterNode(String storagePoolName, ClusterNode clusterNode, int start, int end)
	throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			// Wrapper: opens an embedded connection, delegates, and closes it in finally.
			conn = DataEngine.getEmbeddedConnection();
			return doGetByStoragePoolNameAndClusterNode(storagePoolName,clusterNode,conn,start,end);
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[18], sqle);
		} finally {
			closeConnection(conn);
		}
	}
	
	public static Records doGetByStoragePoolNameAndClusterNode(String storagePoolName, ClusterNode clusterNode,Connection conn, int start, int end) throws OMException, OMNotFoundException {
		PreparedStatement stmt = null;
		try {
			// Binding order follows SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT: node bits
			// first, name last.
			stmt = prepareSelectStatement(conn, SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT);
			if(clusterNode !=null) {
				stmt.setLong(1, clusterNode.getServerID().getMostSignificantBits());
				stmt.setLong(2, clusterNode.getServerID().getLeastSignificantBits());				
			} else {
				stmt.setNull(1, Types.BIGINT);
				stmt.setNull(2, Types.BIGINT);			
			}
			// Set after the node ID regardless of which branch ran, so index 3 is always bound.
			stmt.setString(3, storagePoolName);
			return _doMultipleSelect(new StoragePoolPeer(), stmt, start, end);
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[27], sqle);
		} finally {
			closePreparedStmt(stmt);
		}
	}

	/**
	 * Transform the state of an object into a prepared statement
	 */
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement stmt)throws SQLException {
		// Serves both insert and update statements through the inherited machinery; indexes 1 to 5
		// must match the column order in INSERT_STATEMENT.
		BaseStoragePool storagePool = (BaseStoragePool)obj;
		stmt.setString(1, storagePool.getStoragePoolName());
		// A pool with no cluster node stores NULL in both node ID columns, which rs2Obj reads back
		// as no cluster node.
		if(storagePool.getClusterNode()!=null) {
			stmt.setLong(2, storagePool.getClusterNode().getServerID().getMostSignificantBits());
			stmt.setLong(3, storagePool.getClusterNode().getServerID().getLeastSignificantBits());
		} else {
			stmt.setNull(2, Types.BIGINT);
			stmt.setNull(3, Types.BIGINT);			
		}
		// The storage pool ID must be non-null here; it fills the last two parameters, matching
		// where the ID columns come in INSERT_STATEMENT.
		stmt.setLong(4, storagePool.getStoragePoolID().getMostSignificantBits());
		stmt.setLong(5, storagePool.getStoragePoolID().getLeastSignificantBits());

	}

	/**
	 * Transform a ResultSet into an object
	 */
	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs)
			throws OMException, SQLException {
		BaseStoragePool storagePool = (BaseStoragePool)obj;
		ClusterNode clusterNode = null;
		// Reads by short column name, not by position, so the select's column order does not
		// matter here.
		storagePool.setStoragePoolName(rs.getString(STORAGE_POOL_NAME_COL));
		if (logger.isDebugEnabled()) {
			logger.debug(decodedStrings[22] + rs.getString(STORAGE_POOL_NAME_COL));
		}
		{
			long mostSigBits, leastSigBits;
			// The two stored halves rebuild the UUID with the same most/least split used when
			// binding.
			mostSigBits  = rs.getLong(STORAGE_POOL_ID_MOST_COL);
			leastSigBits = rs.getLong(STORAGE_POOL_ID_LEAST_COL);
			storagePool.setStoragePoolID(new UUID(mostSigBits, leastSigBits));
		}
		
		{
			try {
				long mostSigBits, leastSigBits;
				// getLong returns 0 for SQL NULL, so wasNull() is what tells a missing node apart
				// from a real zero half.
				mostSigBits  = rs.getLong(CLUSTER_NODE_ID_MOST_COL);
				boolean notNull = !rs.wasNull();
				leastSigBits = rs.getLong(CLUSTER_NODE_ID_LEAST_COL);
				notNull &= !rs.wasNull();
				// The node is fetched only when both halves are non-NULL; one NULL half counts as
				// no node.
				if(notNull) {
					clusterNode = ClusterNodePeer.doGetByPK(new UUID(mostSigBits, leastSigBits));
				}
			} catch(SQLException e) {
				clusterNode = null;
			} catch (OMNotFoundException e) {
				clusterNode = null;
			}
		}
		storagePool.setClusterNode(clusterNode);
		// Runs only when every read above succeeded, so a half-filled object is not marked saved.
		markObjectSaved(obj);

	}

	/**
	 * Set the primary key of a prepared statement
	 */
	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement stmt)
			throws SQLException {
		// Binds the two ID halves in the order the where clauses expect, most significant bits
		// first.
		BaseStoragePool storagePool = (BaseStoragePool)obj;
		stmt.setLong(1, storagePool.getStoragePoolID().getMostSignificantBits());
		stmt.setLong(2, storagePool.getStoragePoolID().getLeastSignificantBits());
	}

	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	@Override
	protected String getDATABASE_NAME() {
		// Returns the DATABASE_NAME field, which this class reads but never assigns.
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
		// Returns PRIMARYKEY, which this class reads but never assigns.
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

	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement stmt) throws OMException {
		BaseStoragePool storagePool = (BaseStoragePool)obj;
		try {
			obj2Statement(storagePool, stmt);

			stmt.executeUpdate();
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[24], sqle);
		}

		// Reached only when executeUpdate did not throw, since a SQLException is rethrown as
		// OMException above.
		markObjectSaved(obj);
	}

	/**
	 * An empty input comes back unchanged, a one-character input has that character XORed with
	 * 0x4e, and any longer input comes back unchanged; xorToString then applies its per-position
	 * masks on top.
	 */
	private static char[] toXoredChars(String s) {
		char[] asciiChars = s.toCharArray();
		boolean lengthLessThan2;
		lengthLessThan2 = asciiChars.length < 2;
		if(lengthLessThan2 && asciiChars.length == 0) {
			return asciiChars;
		}
		if(lengthLessThan2) {
			asciiChars[0] = (char) (asciiChars[0] ^ 0x4e);
			return asciiChars;
		}
		return asciiChars;
	}

	private static String xorToString(char[] asciiChars) {
		int len = asciiChars.length, i = 0;
		// roChars is the same array as asciiChars, so each character is replaced in place and the
		// caller's array is overwritten.
		char[] roChars = asciiChars;
		for(;i < len;i++) {
			asciiChars[i] = (char) (roChars[i] ^ getXorMask(i));
		}
		// Interning makes equal decoded strings share one String instance.
		return new String(asciiChars).intern();
	}

	/**
	 * The mask repeats every five positions: i % 5 of 0,1,2,3 gives 0x5d, 0x75, 0x22, 0x56, and 4
	 * falls to the default 0x4e; for example i = 7 gives 7 % 5 = 2, so the mask is 0x22.
	 */
	private static int getXorMask(int i) {
		int mask = -1;
		switch(i % 5) {
			case 0:
				mask = 0x5d;
				break;
			case 1:
				mask = 0x75;
				break;
			case 2:
				mask = 0x22;
				break;
			case 3:
				mask = 0x56;
				break;
			default:
				mask = 0x4e;
		}
		
		return mask;
	}
}

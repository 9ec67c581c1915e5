/*
 * Maps MYSQLInstance objects to rows of one database table and back, using SQL text assembled once
 * while the class initializes. The static block turns stored character sequences into 24 message
 * and SQL fragments plus the table and column names, prefixes each column with the table name, and
 * then calls setup. setup builds the column list and the insert, update, delete, select and
 * host-scoped statements. The overridden getters hand these statics to the Peer base class, while
 * obj2Statement, psSetPK and rs2Obj move field values between an instance and JDBC statements or
 * result sets. Each UUID, for the instance and for its host, is stored as two long columns: most
 * significant bits, then least significant bits.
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
 * Every field is static and filled during class initialization, so instances carry no state of
 * their own; setup and the host queries create instances only so base-class methods can reach
 * these statics through the overridden getters.
 */
public class MYSQLInstancePeer extends Peer {
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned in the static block after the strings are decoded; it is used only for debug output
	 * in the primary-key lookup path.
	 */
	private static Logger logger;
	/**
	 * Set by the first pass of the column loop in the static block, before any qualified name is
	 * formed, because each qualified name begins with it.
	 */
	protected static  String TABLE_NAME;
	/**
	 * Bare column names, used by rs2Obj to read result-set columns by name; the ID pairs hold the
	 * two 64-bit halves of a UUID.
	 */
	protected static String MYSQLINSTANCE_ID_MOST_COL;
	protected static String MYSQLINSTANCE_ID_LEAST_COL;
	protected static String HOST_ID_MOST_COL;
	protected static String HOST_ID_LEAST_COL;	
	protected static String DEVICEPATH_COL;
	protected static String MYSQLSOCKET_COL;
	protected static String SOCKET_TYPE_COL;
	protected static String MYSQL_PORT_COL;
	protected static String MYSQL_USER_COL;
	protected static String MYSQL_PASS_COL;
	protected static String MYSQL_DATA_DIR_COL;
	protected static String MYSQL_START_COMMAND_COL;
	protected static String MYSQL_STOP_COMMAND_COL;	
	protected static String INNO_DATA_DIR_COL;
	protected static String INNO_LOG_DIR_COL;
	protected static String MYSQL_DATA_OVERRIDE_DIR_COL;
	protected static String DESCRIPTION_COL;
	protected static String FLAGS_COL;
	
	/**
	 * Table-qualified column names, formed in the static block by prefixing TABLE_NAME; they are
	 * used only to assemble statement text in setup and in the where-clause builders.
	 */
	protected static String MYSQLINSTANCE_ID_MOST;
	protected static String MYSQLINSTANCE_ID_LEAST;
	protected static String HOST_ID_MOST;
	protected static String HOST_ID_LEAST;	
	
	protected static String DEVICEPATH;
	protected static String MYSQLSOCKET;
	protected static String SOCKET_TYPE;
	protected static String MYSQL_PORT;
	protected static String MYSQL_USER;
	protected static String MYSQL_PASS;
	protected static String MYSQL_DATA_DIR;
	protected static String MYSQL_START_COMMAND;
	protected static String MYSQL_STOP_COMMAND;	
	protected static String INNO_DATA_DIR;
	protected static String INNO_LOG_DIR;
	protected static String MYSQL_DATA_OVERRIDE_DIR;
	protected static String DESCRIPTION;
	protected static String FLAGS;
	/**
	 * Fixed at 16 in the static block before setup runs, so that COLUMNS exactly fills indices 0
	 * to 15; the two instance id columns are not counted and are bound last, at positions 17 and
	 * 18, by obj2Statement.
	 */
	protected static  int  numColumns;
	protected static String[] COLUMNS;
	/**
	 * All of these are set to null in the static block before setup runs; setup then assigns only
	 * some of them, so the count, partition and include-deleted variants stay null.
	 */
	protected static  String WHERE_CLAUSE;
	protected static  String SELECT_PK_WHERE_CLAUSE;
	protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;
	protected static  String DELETE_PK_WHERE_CLAUSE;
	private static  String INSERT_STATEMENT;
	protected static  String UPDATE_STATEMENT;
	protected static  String DELETE_STATEMENT;
	protected static  String SELECT_STATEMENT;
	protected static  String SELECT_STATMENT_COUNT;
	protected static  String SELECT_PK_STATEMENT;
	protected static  String SELECT_ALL_BY_HOST_STATEMENT;
	protected static  String SELECT_COUNT_BY_HOST_STATEMENT;
	protected static  String SELECT_ALL_BY_HOST_PARTITIONID_STATEMENT;
	protected static  String SELECT_ALL_BY_PARTITION_STATEMENT;
	protected static  String SELECT_COUNT_BY_PARTITION_STATEMENT;
	protected static  String SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL;
	protected static  String DELETE_ALL_HOST_ID_STATEMENT; // deletes form db all records relating the host_id
	/**
	 * Holds 24 entries filled in index order by the static block; some serve as SQL fragments in
	 * setup and the where-clause builders, and the others serve as log and exception messages.
	 */
	private static final String[] strings;

	/**
	 * These overrides return the static fields as they stand, so every instance reports the same
	 * table, columns and statements to the base class.
	 */
	@Override
	protected String getDATABASE_NAME() {
		return DATABASE_NAME;
	}
	@Override
	protected String getTABLE_NAME() {
		return TABLE_NAME; 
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
	protected String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
	}
	
	@Override
	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}
	
	@Override
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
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
	protected int getNumColumns() {
		return MYSQLInstancePeer.numColumns;
	}
	
	@Override
	protected String[] getCOLUMNS() {
		return MYSQLInstancePeer.COLUMNS;
	}
	@Override
	protected String getPRIMARYKEY() {
		return MYSQLInstancePeer.PRIMARYKEY;
	}
	
	// Used to setup Columns used in Queries etc
	protected static void setup() {
		Connection conn = null;
		// Called once, from the static block, after the strings and names are in place; this
		// instance is passed to the base-class builders, which can see through its getters only
		// the statics assigned before each call.
		MYSQLInstancePeer peer = new MYSQLInstancePeer();
		
		  // The order of this array defines the first 16 bind positions in obj2Statement and must
		  // match the insert column list; reordering one without the others misaligns the values
		  // bound.
		  MYSQLInstancePeer.COLUMNS = new String[MYSQLInstancePeer.numColumns];
		  MYSQLInstancePeer.COLUMNS[0]= MYSQLSOCKET;                
		  MYSQLInstancePeer.COLUMNS[1]= SOCKET_TYPE;                
		  MYSQLInstancePeer.COLUMNS[2]= MYSQL_PORT;                      
		  MYSQLInstancePeer.COLUMNS[3]= MYSQL_USER;                  
		  MYSQLInstancePeer.COLUMNS[4]= MYSQL_PASS;                  
		  MYSQLInstancePeer.COLUMNS[5]= MYSQL_DATA_DIR;                  
		  MYSQLInstancePeer.COLUMNS[6]= MYSQL_START_COMMAND;
		  MYSQLInstancePeer.COLUMNS[7]= MYSQL_STOP_COMMAND;              
		  MYSQLInstancePeer.COLUMNS[8]= DESCRIPTION;                  
		  MYSQLInstancePeer.COLUMNS[9]= DEVICEPATH ;                  
		  MYSQLInstancePeer.COLUMNS[10]= HOST_ID_MOST ;                  
		  MYSQLInstancePeer.COLUMNS[11]= HOST_ID_LEAST ;                  
		  MYSQLInstancePeer.COLUMNS[12]= INNO_DATA_DIR;                  
		  MYSQLInstancePeer.COLUMNS[13]= INNO_LOG_DIR;                  
		  MYSQLInstancePeer.COLUMNS[14]= MYSQL_DATA_OVERRIDE_DIR;              
		  MYSQLInstancePeer.COLUMNS[15]= FLAGS;                  
		  
		  
		  
		  // Built from the qualified instance-id columns, most significant half first, before the
		  // update and delete statements are derived.
		  MYSQLInstancePeer.WHERE_CLAUSE = MYSQLInstancePeer.initWhereClause();
		  MYSQLInstancePeer.UPDATE_STATEMENT = MYSQLInstancePeer.initUpdateStatement(peer);
		  MYSQLInstancePeer.DELETE_STATEMENT = MYSQLInstancePeer.initDeleteStatement(peer);
		  // Must be assigned before the two host queries below, because both copy it as their
		  // prefix.
		  MYSQLInstancePeer.SELECT_STATEMENT = strings[8] + TABLE_NAME + "";
	  
			// Lists the same 16 columns in COLUMNS order, followed by the instance id halves,
			// which matches the 18 values bound in sequence by obj2Statement.
			MYSQLInstancePeer.INSERT_STATEMENT = 
							strings[15] + TABLE_NAME +  
							strings[14] +
							  			  
							  
							 MYSQLSOCKET + strings[4] + 
				             SOCKET_TYPE + strings[4] + 
				             MYSQL_PORT + strings[4] + 
				             MYSQL_USER + "" + 
				             MYSQL_PASS + "" +
				             MYSQL_DATA_DIR + "" +
				             MYSQL_START_COMMAND + "" +
				             MYSQL_STOP_COMMAND + "" +
				             DESCRIPTION + "" +  
				             DEVICEPATH + strings[4] +  
				             HOST_ID_MOST + strings[4] +  
				             HOST_ID_LEAST + strings[4] +	
				             INNO_DATA_DIR + "" + 
				             INNO_LOG_DIR + "" + 
				             MYSQL_DATA_OVERRIDE_DIR + "" +
				             FLAGS + "" +		
				             MYSQLINSTANCE_ID_MOST + "" + 
				             MYSQLINSTANCE_ID_LEAST + 
				             strings[12];  
		  
		  MYSQLInstancePeer.SELECT_PK_WHERE_CLAUSE = MYSQLInstancePeer.initSelectPKWhereClause();
			MYSQLInstancePeer.SELECT_PK_STATEMENT = MYSQLInstancePeer.initSelectPKStatement(peer);

			// select by host id, ordered by description
			StringBuffer whereBuff = new StringBuffer(MYSQLInstancePeer.SELECT_STATEMENT);
			// The host id halves are appended most then least significant; doGetAllHost binds them
			// in that order at positions 1 and 2, and the description column follows for ordering.
			whereBuff.append(" ");
			whereBuff.append(strings[7]);
			whereBuff.append(MYSQLInstancePeer.HOST_ID_MOST);
			whereBuff.append(strings[10]);
			whereBuff.append(MYSQLInstancePeer.HOST_ID_LEAST);
			whereBuff.append(strings[5]);
			whereBuff.append(strings[13]);
			whereBuff.append(MYSQLInstancePeer.DESCRIPTION);
			whereBuff.append(strings[11]);
			
			MYSQLInstancePeer.SELECT_ALL_BY_HOST_STATEMENT = whereBuff.toString();
			
			
			// select by host id and device path
			StringBuffer whereBuffPartition = new StringBuffer(SELECT_STATEMENT);
			// Uses the same host prefix as the previous query and appends the device path column
			// third, which doGetAllHostPartitionPath binds at position 3.
			whereBuffPartition.append(" ");
			whereBuffPartition.append(strings[7]);
			whereBuffPartition.append(HOST_ID_MOST);
			whereBuffPartition.append(strings[10]);
			whereBuffPartition.append(HOST_ID_LEAST);
			whereBuffPartition.append(strings[10]);
			whereBuffPartition.append(DEVICEPATH);
			whereBuffPartition.append(strings[5]);
			whereBuffPartition.append("");
			
			SELECT_ALL_BY_HOST_PARTITIONID_STATEMENT = whereBuffPartition.toString();
			
			// Starts from TABLE_NAME rather than SELECT_STATEMENT and filters on the two host id
			// halves, which doDeleteAllHost binds at positions 1 and 2.
			DELETE_ALL_HOST_ID_STATEMENT = strings[6] + TABLE_NAME +
											strings[9] + HOST_ID_MOST + strings[10] + HOST_ID_LEAST + strings[5] + "";
			
			
	}
	
	
	
	/**
	 * Filters on the instance id halves in most-then-least order, the same order in which psSetPK
	 * and doGetByPKPS bind them at positions 1 and 2.
	 */
	protected static String initWhereClause() {
		StringBuffer buff = new StringBuffer(strings[7]);
		buff.append(MYSQLINSTANCE_ID_MOST);
		buff.append(strings[10]);
		buff.append(MYSQLINSTANCE_ID_LEAST);
		buff.append(strings[19]);
		buff.append("");

		return buff.toString();
	}
	

	/**
	 * Built the same way as initWhereClause, but it is kept in its own field and returned by its
	 * own getter, so the two can be changed independently.
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer buff = new StringBuffer(strings[7]);
		buff.append(MYSQLINSTANCE_ID_MOST);
		buff.append(strings[10]);
		buff.append(MYSQLINSTANCE_ID_LEAST);
		buff.append(strings[19]);
		buff.append("");

		return buff.toString();
	}

	
	/**
	 * Fails with ClassCastException unless the object is a BaseMYSQLInstance. markObjectSaved is
	 * reached only when executeUpdate returns normally, because any SQLException is rethrown as
	 * OMException first.
	 */
	@Override
	protected void _doInsertPS(BaseObject p_obj, PreparedStatement p_ps) throws OMException{
		BaseMYSQLInstance obj = (BaseMYSQLInstance)p_obj;
		
		try {
			obj2Statement(obj, p_ps);

			p_ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(strings[18], e);
		}
		
		
    	markObjectSaved(p_obj);
	}


	/**
	 * Returns an instance without an id; rs2Obj sets the id from the row's two id columns before
	 * any other field.
	 */
	@Override
	protected BaseObject newObject() {
		return new MYSQLInstance((UUID)null);
	}
	

	/**
	 * Binds 18 parameters in order; the first 16 follow COLUMNS and the last two are the instance
	 * id halves. The partition, the host and the host id must all be non-null, or the chained
	 * getters throw a NullPointerException.
	 */
	@Override
	protected void obj2Statement(BaseObject p_obj, PreparedStatement p_st) throws SQLException {
		BaseMYSQLInstance obj = (BaseMYSQLInstance)p_obj;

		int i = 1;
		p_st.setString(i++, obj.getMysqlSocket());
		p_st.setInt(i++, obj.getSocketType());
		p_st.setInt(i++, obj.getMysqlPort());
		p_st.setString(i++, obj.getMysqlUser());
		p_st.setString(i++, obj.getMysqlPass());
		p_st.setString(i++, obj.getMysqlDataDir());
		p_st.setString(i++, obj.getMysqlStartCommand());
		p_st.setString(i++,obj.getMysqlStopCommand());
		p_st.setString(i++, obj.getDescription());
		
		p_st.setString(i++, obj.getPartition().getDevicePath());
		
		p_st.setLong(i++, obj.getHost().getHostID().getMostSignificantBits());
		p_st.setLong(i++, obj.getHost().getHostID().getLeastSignificantBits());
		
		p_st.setString(i++,obj.getInnoDataDir());
		p_st.setString(i++,obj.getInnoLogDir());
		p_st.setString(i++,obj.getMysqlDataOverrideDir());
		p_st.setInt(i++, obj.getFlags());
		p_st.setLong(i++, obj.getMysqlInstanceID().getMostSignificantBits());
		p_st.setLong(i++, obj.getMysqlInstanceID().getLeastSignificantBits());
	    
	}	
	
	
	/**
	 * Binds only positions 1 and 2, the instance id halves, matching the two placeholders of the
	 * where clause built in initWhereClause.
	 */
	@Override
	protected void psSetPK(BaseObject p_obj, PreparedStatement p_st) throws SQLException {
		BaseMYSQLInstance obj = (BaseMYSQLInstance)p_obj;
		int i = 1;
		p_st.setLong(i++, obj.getMysqlInstanceID().getMostSignificantBits());
		p_st.setLong(i++, obj.getMysqlInstanceID().getLeastSignificantBits());
	}
	
	
	@Override
	protected void rs2Obj(BaseObject p_obj, ResultSet p_rs) throws OMException, SQLException{
		BaseMYSQLInstance obj = (BaseMYSQLInstance)p_obj;
			
			// Columns are read by their bare names rather than by position, so the column order of
			// the select does not affect this method.
			obj.setMysqlInstanceID(new UUID(p_rs.getLong(MYSQLINSTANCE_ID_MOST_COL), p_rs.getLong(MYSQLINSTANCE_ID_LEAST_COL)));

		  
			obj.setMysqlSocket(p_rs.getString(MYSQLSOCKET_COL));               
			obj.setSocketType(p_rs.getInt(SOCKET_TYPE_COL));                    
			obj.setMysqlPort(p_rs.getInt(MYSQL_PORT_COL));                    
			obj.setMysqlUser(p_rs.getString(MYSQL_USER_COL));  
			obj.setMysqlPass(p_rs.getString(MYSQL_PASS_COL)); 
			obj.setMysqlDataDir(p_rs.getString(MYSQL_DATA_DIR_COL));            
			obj.setMysqStartCommand(p_rs.getString(MYSQL_START_COMMAND_COL));                   
			obj.setMysqlStopCommand(p_rs.getString(MYSQL_STOP_COMMAND_COL));                   
			obj.setInnoDataDir(p_rs.getString(INNO_DATA_DIR_COL));            
			obj.setInnoLogDir(p_rs.getString(INNO_LOG_DIR_COL));            
			obj.setMysqlDataOverrideDir(p_rs.getString(MYSQL_DATA_OVERRIDE_DIR_COL));            
			obj.setDescription(p_rs.getString(DESCRIPTION_COL));
			obj.setFlags(p_rs.getInt(FLAGS_COL));

			
			
			// The host is resolved before the partition because PartitionPeer.doGetByPK needs it.
			// A missing host turns into an OMException with the id in its message, so callers see
			// OMException rather than OMNotFoundException.
			UUID host_id = null;
			Host host = null;
			
			try {
				long host_id_most =  p_rs.getLong(HOST_ID_MOST_COL);
				long host_id_least = p_rs.getLong(HOST_ID_LEAST_COL);
				host_id = new UUID(host_id_most, host_id_least);
				host = HostPeer.doGetByPKIncludeDeleted(host_id);
			} catch(OMNotFoundException ex) {
				throw new OMException(strings[21] + host_id + strings[23]);
			}
			
			obj.setHost(host);
			
			// A partition is identified by its device path together with the already-loaded host;
			// if none is found, the same conversion to OMException applies, with the path in the
			// message.
			String device_path = null;
			Partition partition = null;
			try {
				device_path = p_rs.getString(DEVICEPATH_COL);
				partition = PartitionPeer.doGetByPK(device_path, host);
			} catch (OMNotFoundException ex) {
				throw new OMException(strings[22] + device_path + strings[23]);
			}
			obj.setPartition(partition);
			
	    	// Runs only after every setter and both lookups have succeeded; any earlier exception
	    	// leaves the object unmarked.
	    	markObjectSaved(p_obj);
		}
		
	


	/**
	 * Opens an embedded connection, delegates, and closes the connection in finally, even when the
	 * delegate throws. A SQLException caught here can only come from obtaining the connection,
	 * because the delegate wraps its own errors.
	 */
	public static MYSQLInstance doGetByPK(UUID p_id) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(p_id, conn);
		} catch (SQLException se) {
			throw new OMException(strings[16], se);
		} finally {
			Peer.closeConnection(conn);
		}
	}

	
	/**
	 * The caller owns the connection: only the prepared statement is closed here, so one
	 * connection can serve several lookups.
	 */
	public static MYSQLInstance doGetByPK(UUID p_id, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement st = null;
		
		ResultSet rs = null;
		try {
			if (MYSQLInstancePeer.logger.isDebugEnabled()) {
				MYSQLInstancePeer.logger.debug(strings[0] + MYSQLInstancePeer.SELECT_PK_STATEMENT);
			}
			st = Peer.prepareSelectStatement(conn, MYSQLInstancePeer.SELECT_PK_STATEMENT);
			return doGetByPKPS(p_id, st);
		} catch (SQLException e) {
			throw new OMException(strings[1], e);
		} finally {
			Peer.closePreparedStmt(st);
		}
	}
	
	private static MYSQLInstance doGetByPKPS(UUID p_id, PreparedStatement p_ps) throws OMException,OMNotFoundException {
		// The instance is created with the requested id before the query runs; the id's two halves
		// are then bound at positions 1 and 2, and _doSelect fills in the rest.
		MYSQLInstance obj = new MYSQLInstance(p_id);
		
		if (MYSQLInstancePeer.logger.isDebugEnabled()) {
			MYSQLInstancePeer.logger.debug(strings[3] + p_id + "");
		}
		
		try {
		    p_ps.setLong(1, p_id.getMostSignificantBits());
		    p_ps.setLong(2, p_id.getLeastSignificantBits());
			_doSelect(obj, p_ps);
	    	return obj;
		} 
		catch (SQLException e){
			throw new OMException(strings[2], e);
		}
	}
	
	
	/**
	 * Retrieves all MYSQLInstances of a Host
	 * @param host
	 * @param offset
	 * @param limit
	 * @return Records of all MYSQLInstance objects related to the host
	 * @throws OMException
	 */
	public static Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		// Closes the connection with Peer.closeConnection, whereas doDeleteAllHost uses
		// Peer.commitAndCloseConnection.
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllHost(host, conn, offset, limit);
		} catch (SQLException se) {
			throw new OMException(strings[16], se);
		} finally {
			Peer.closeConnection(conn);
		}
	}
	
	/**
	 * Retrieves all MYSQLInstances of a Host using the given Connection object.
	 * @param host
	 * @param conn
	 * @param offset
	 * @param limit
	 * @return Records of all MYSQLInstance objects related to the host
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllHost(Host host, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// The host id halves go to positions 1 and 2. Offset and limit are passed unchanged to
			// _doMultipleSelect, together with a fresh peer so the base class can reach this
			// table's statements.
			st = Peer.prepareSelectStatement(conn, MYSQLInstancePeer.SELECT_ALL_BY_HOST_STATEMENT);
			
			st.setLong(1, host.getHostID().getMostSignificantBits());
			st.setLong(2, host.getHostID().getLeastSignificantBits());

			return _doMultipleSelect(new MYSQLInstancePeer(), st, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[17], e);
		} finally {
			Peer.closePreparedStmt(st);
		}
	}
	
	/**
	 * Obtains all MYSQLInstances for a Partition
	 * @param host
	 * @param partition
	 * @param offset
	 * @param limit
	 * @return Records of all MYSQLInstance objects related to a partition
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	
	public static Records doGetAllHostPartitionPath(Host host, Partition partition, int offset, int limit) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllHostPartitionPath(host, partition, conn, offset, limit);
		} catch (SQLException se) {
			throw new OMException(strings[16], se);
		} finally {
			Peer.closeConnection(conn);
		}
	}
	
	/**
	 * Obtains all MYSQLInstances for a Partition
	 * @param host
	 * @param partition
	 * @param conn connection to use for transaction.
	 * @param offset
	 * @param limit
	 * @return Records of all MYSQLInstance objects related to a partition
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllHostPartitionPath(Host host, Partition partition, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// Positions 1 and 2 take the host id halves and position 3 the partition's device
			// path, the order in which setup appended the columns.
			st = Peer.prepareSelectStatement(conn, MYSQLInstancePeer.SELECT_ALL_BY_HOST_PARTITIONID_STATEMENT);
			
			st.setLong(1, host.getHostID().getMostSignificantBits());
			st.setLong(2, host.getHostID().getLeastSignificantBits());
			st.setString(3, partition.getDevicePath());
			return _doMultipleSelect(new MYSQLInstancePeer(), st, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[17], e);
		} finally {
			Peer.closePreparedStmt(st);
		}
	}
	
	
	
	/**
	 * This will delete all records in the database with the host.get_id associated
	 * 
	 * @param h
	 * @throws OMException
	 */
	public static int doDeleteAllHost(Host h) throws OMException {
		// The finally block commits and closes even when the delete throws, so whatever the
		// caller-owned variant completed on this connection is committed.
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doDeleteAllHost(h, conn);
		} catch (SQLException se) {
			throw new OMException(strings[16], se);
		} finally {
			Peer.commitAndCloseConnection(conn);
		}
	}

	/**
	 * This will delete all records in the database with the host.get_id associated
	 * 
	 * @param h host to purge data for
	 * @param conn Connection Object to use
	 * @throws OMException
	 */	
	public static int doDeleteAllHost(Host h, Connection conn) throws OMException {
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// Prepared through prepareSelectStatement even though it runs an update. The return
			// value is the JDBC row count, so it is 0 when the host has no instances.
			st = Peer.prepareSelectStatement(conn, MYSQLInstancePeer.DELETE_ALL_HOST_ID_STATEMENT);
			st.setLong(1, h.getHostID().getMostSignificantBits());
			st.setLong(2, h.getHostID().getLeastSignificantBits());
			return st.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(strings[20], e);
		} finally {
			Peer.closePreparedStmt(st);
		}

	}

	/**
	 * Leaves zero-length input and input of two or more characters unchanged; for a single
	 * character, it XORs that character in place with 0x73 before xorToString applies its key.
	 */
	private static char[] toXoredChars(String str)
    {
        char chars[] = str.toCharArray();
        if (chars.length == 0) return chars;
        char current[] = chars;
        do
        {
            if(current.length >= 2)
            {
                return chars;
            }
            chars = current;
            current = chars;
        } while(current.length == 0);
        chars = current;
        current[0] = (char)(current[0] ^ 0x73);
        return chars;
    }
	
	// xors every char with a five char key
	private static String xorToString(char chars[])
    {
        if (chars.length == 0) return "";
        int length = chars.length;
        int index = 0;
        do
        {
            char key;
            switch(index % 5)
            {
            case 0:
                key = 'k';
                break;

            case 1:
                key = '\032';
                break;

            case 2:
                key = '\177';
                break;

            case 3:
                key = '9';
                break;

            default:
                key = 's';
                break;
            }
            chars[index] = (char)(key ^ chars[index]);
            index++;
        } while(index < length);

        return (new String(chars)).intern();
    }
	
	// decodes the string constants and column names, then builds the statements
	static {
		    // A state machine: the first pass (state -1) stores decoded[0], each state k stores
		    // index k+1, and state 22 stores index 23 and leaves the labeled loop. The 24 passes
		    // therefore fill indices 0 to 23 in order, and target always refers to decoded.
		    String decoded[] = new String[24];
		    String target[] = decoded;
		    int index = 0;
		    String encoded = "";
		    int state = -1;
		    decode:
		    do
		    {
		        String value = xorToString(toXoredChars(encoded));
		        switch(state)
		        {
		        
		        case 0:
		            target[index] = value;
		            target = decoded;
		            index = 2;
		            encoded = "";
		            state = 1;
		            break;

		        case 1:
		            target[index] = value;
		            target = decoded;
		            index = 3;
		            encoded = "";
		            state = 2;
		            break;

		        case 2:
		            target[index] = value;
		            target = decoded;
		            index = 4;
		            encoded = "";
		            state = 3;
		            break;

		        case 3:
		            target[index] = value;
		            target = decoded;
		            index = 5;
		            encoded = "";
		            state = 4;
		            break;

		        case 4:
		            target[index] = value;
		            target = decoded;
		            index = 6;
		            encoded = "";
		            state = 5;
		            break;

		        case 5:
		            target[index] = value;
		            target = decoded;
		            index = 7;
		            encoded = "";
		            state = 6;
		            break;

		        case 6:
		            target[index] = value;
		            target = decoded;
		            index = 8;
		            encoded = "";
		            state = 7;
		            break;

		        case 7:
		            target[index] = value;
		            target = decoded;
		            index = 9;
		            encoded = "";
		            state = 8;
		            break;

		        case 8:
		            target[index] = value;
		            target = decoded;
		            index = 10;
		            encoded = "";
		            state = 9;
		            break;

		        case 9:
		            target[index] = value;
		            target = decoded;
		            index = 11;
		            encoded = "";
		            state = 10;
		            break;

		        case 10:
		            target[index] = value;
		            target = decoded;
		            index = 12;
		            encoded = "";
		            state = 11;
		            break;

		        case 11:
		            target[index] = value;
		            target = decoded;
		            index = 13;
		            encoded = "";
		            state = 12;
		            break;

		        case 12:
		            target[index] = value;
		            target = decoded;
		            index = 14;
		            encoded = "";
		            state = 13;
		            break;

		        case 13:
		            target[index] = value;
		            target = decoded;
		            index = 15;
		            encoded = "";
		            state = 14;
		            break;

		        case 14:
		            target[index] = value;
		            target = decoded;
		            index = 16;
		            encoded = "";
		            state = 15;
		            break;

		        case 15:
		            target[index] = value;
		            target = decoded;
		            index = 17;
		            encoded = "";
		            state = 16;
		            break;

		        case 16:
		            target[index] = value;
		            target = decoded;
		            index = 18;
		            encoded = "";
		            state = 17;
		            break;

		        case 17:
		            target[index] = value;
		            target = decoded;
		            index = 19;
		            encoded = "";
		            state = 18;
		            break;

		        case 18:
		            target[index] = value;
		            target = decoded;
		            index = 20;
		            encoded = "";
		            state = 19;
		            break;

		        case 19:
		            target[index] = value;
		            target = decoded;
		            index = 21;
		            encoded = "";
		            state = 20;
		            break;

		        case 20:
		            target[index] = value;
		            target = decoded;
		            index = 22;
		            encoded = "";
		            state = 21;
		            break;

		        case 21:
		            target[index] = value;
		            target = decoded;
		            index = 23;
		            encoded = "";
		            state = 22;
		            break;

		        case 22:
		            target[index] = value;
		            break decode;

		        default:
		            target[index] = value;
		            target = decoded;
		            index = 1;
		            encoded = "";
		            state = 0;
		            break;
		        }
		    } while(true);

		    // strings is assigned only after all 24 entries are filled; setup reads strings, which
		    // is why setup is called from the column loop below rather than earlier.
		    strings = decoded;
		    logger = Logger.getLogger(com.dalralin.backup.server.om.MYSQLInstancePeer.class.getName());
		    // The first pass sets TABLE_NAME, and states 0 to 17 then set the 18 bare column names
		    // in order; state 17 also builds everything derived from them and calls setup.
		    String columnEncoded = "";
		    int columnState = -1;
		    columns:
		    do
		    {
		        String column = xorToString(toXoredChars(columnEncoded));
		        switch(columnState)
		        {
		        case 0:
		            MYSQLINSTANCE_ID_MOST_COL = column;
		            columnEncoded = "";
		            columnState = 1;
		            break;

		        case 1:
		            MYSQLINSTANCE_ID_LEAST_COL = column;
		            columnEncoded = "";
		            columnState = 2;
		            break;

		        case 2:
		            HOST_ID_MOST_COL = column;
		            columnEncoded = "";
		            columnState = 3;
		            break;

		        case 3:
		            HOST_ID_LEAST_COL = column;
		            columnEncoded = "";
		            columnState = 4;
		            break;

		        case 4:
		            DEVICEPATH_COL = column;
		            columnEncoded = "";
		            columnState = 5;
		            break;

		        case 5:
		            MYSQLSOCKET_COL = column;
		            columnEncoded = "";
		            columnState = 6;
		            break;

		        case 6:
		            SOCKET_TYPE_COL = column;
		            columnEncoded = "";
		            columnState = 7;
		            break;

		        case 7:
		            MYSQL_PORT_COL = column;
		            columnEncoded = "";
		            columnState = 8;
		            break;

		        case 8:
		            MYSQL_USER_COL = column;
		            columnEncoded = "";
		            columnState = 9;
		            break;

		        case 9:
		            MYSQL_PASS_COL = column;
		            columnEncoded = "";
		            columnState = 10;
		            break;

		        case 10:
		            MYSQL_DATA_DIR_COL = column;
		            columnEncoded = "";
		            columnState = 11;
		            break;

		        case 11:
		            MYSQL_START_COMMAND_COL = column;
		            columnEncoded = "";
		            columnState = 12;
		            break;

		        case 12:
		            MYSQL_STOP_COMMAND_COL = column;
		            columnEncoded = "";
		            columnState = 13;
		            break;

		        case 13:
		            INNO_DATA_DIR_COL = column;
		            columnEncoded = "";
		            columnState = 14;
		            break;

		        case 14:
		            INNO_LOG_DIR_COL = column;
		            columnEncoded = "";
		            columnState = 15;
		            break;

		        case 15:
		            MYSQL_DATA_OVERRIDE_DIR_COL = column;
		            columnEncoded = "";
		            columnState = 16;
		            break;

		        case 16:
		            DESCRIPTION_COL = column;
		            columnEncoded = "";
		            columnState = 17;
		            break;

		        case 17:
		            FLAGS_COL = column;
		            // Each qualified name is TABLE_NAME concatenated with a bare column name, so
		            // TABLE_NAME and every bare column name must already be set, as they are by
		            // state 17.
		            MYSQLINSTANCE_ID_MOST = TABLE_NAME + "" + MYSQLINSTANCE_ID_MOST_COL;
		            MYSQLINSTANCE_ID_LEAST = TABLE_NAME + "" + MYSQLINSTANCE_ID_LEAST_COL;
		            HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
		            HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
		            DEVICEPATH = TABLE_NAME + "" + DEVICEPATH_COL;
		            MYSQLSOCKET = TABLE_NAME + "" + MYSQLSOCKET_COL;
		            SOCKET_TYPE = TABLE_NAME + "" + SOCKET_TYPE_COL;
		            MYSQL_PORT = TABLE_NAME + "" + MYSQL_PORT_COL;
		            MYSQL_USER = TABLE_NAME + "" + MYSQL_USER_COL;
		            MYSQL_PASS = TABLE_NAME + "" + MYSQL_PASS_COL;
		            MYSQL_DATA_DIR = TABLE_NAME + "" + MYSQL_DATA_DIR_COL;
		            MYSQL_START_COMMAND = TABLE_NAME + "" + MYSQL_START_COMMAND_COL;
		            MYSQL_STOP_COMMAND = TABLE_NAME + "" + MYSQL_STOP_COMMAND_COL;
		            INNO_DATA_DIR = TABLE_NAME + "" + INNO_DATA_DIR_COL;
		            INNO_LOG_DIR = TABLE_NAME + "" + INNO_LOG_DIR_COL;
		            MYSQL_DATA_OVERRIDE_DIR = TABLE_NAME + "" + MYSQL_DATA_OVERRIDE_DIR_COL;
		            DESCRIPTION = TABLE_NAME + "" + DESCRIPTION_COL;
		            FLAGS = TABLE_NAME + "" + FLAGS_COL;
		            // Must precede setup, because setup sizes COLUMNS from this value.
		            numColumns = 16;
		            // These nulls are written before setup, so setup's assignments overwrite them;
		            // any field that setup does not build keeps null.
		            COLUMNS = null;
		            WHERE_CLAUSE = null;
		            SELECT_PK_WHERE_CLAUSE = null;
		            SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = null;
		            DELETE_PK_WHERE_CLAUSE = null;
		            INSERT_STATEMENT = null;
		            UPDATE_STATEMENT = null;
		            DELETE_STATEMENT = null;
		            SELECT_STATEMENT = null;
		            SELECT_STATMENT_COUNT = null;
		            SELECT_PK_STATEMENT = null;
		            SELECT_ALL_BY_HOST_STATEMENT = null;
		            SELECT_COUNT_BY_HOST_STATEMENT = null;
		            SELECT_ALL_BY_HOST_PARTITIONID_STATEMENT = null;
		            SELECT_ALL_BY_PARTITION_STATEMENT = null;
		            SELECT_COUNT_BY_PARTITION_STATEMENT = null;
		            SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL = null;
		            DELETE_ALL_HOST_ID_STATEMENT = null;
		            // Runs last, once the strings, the table name, the bare and qualified column
		            // names, and numColumns are all in place.
		            setup();
		            break columns;

		        default:
		            TABLE_NAME = column;
		            columnEncoded = "";
		            columnState = 0;
		            break;
		        }
		    } while(true);
	}
}

/*
 * Maps the rows of one backup-increment table to Incremental objects and back, as a Peer subclass.
 * When the class loads, setup builds every SQL string once from the column-name fields and
 * stringTable fragments, and the overridden getters hand those strings to the inherited Peer
 * machinery. Each static finder either opens an embedded connection or uses the caller's, binds
 * parameters in the exact order its statement expects, and passes the statement to the inherited
 * _doSelect or _doMultipleSelect helpers. rs2Obj turns one result row into an Incremental,
 * rebuilding the related Set and device from the same row and running a further count query. The
 * flag, delete and scheduled-task updates write through their own statements, and the
 * connection-owning variants close, or commit and close, the connection they opened.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Peer for the incremental table, keyed by five values: incremental id, set id, device path, and
 * the most and least significant halves of the host UUID. psSetPK, doGetByPKPS, doGetByPKPSByIDS
 * and positions 6 to 10 of obj2Statement all bind that key in the same order, so any change to the
 * key order in the where clauses must be made in all of them together.
 */
public class IncrementalPeer extends Peer {
	private static final long serialVersionUID = 1L;
	/**
	 * Used only at debug level, and only after isDebugEnabled is checked, so building the message
	 * strings costs nothing when debug output is off.
	 */
	private static Logger logger = Logger.getLogger(IncrementalPeer.class.getName());
	/**
	 * Bare table and column names, decoded once when the class loads. rs2Obj reads result columns
	 * by these unqualified names, and the flag update statements write FLAGS_COL unqualified.
	 */
	protected static String TABLE_NAME = xorToString(toXoredChars(""));
	protected static String INCREMENTAL_ID_COL = xorToString(toXoredChars(""));
	protected static String SET_ID_COL = xorToString(toXoredChars(""));
	protected static String DEVICE_COL  = xorToString(toXoredChars(""));
	protected static String HOST_ID_MOST_COL  = xorToString(toXoredChars(""));
	protected static String HOST_ID_LEAST_COL = xorToString(toXoredChars(""));
	protected static String TIME_INCREMENTAL_CREATED_COL  = xorToString(toXoredChars(""));
	protected static String FLAGS_COL  = xorToString(toXoredChars(""));
	protected static String DIRTY_BYTES_COL = xorToString(toXoredChars(""));
	
	/**
	 * The scheduled task UUID is stored as two BIGINT halves. obj2Statement writes both as NULL
	 * when there is no task, and rs2Obj treats a NULL in either half as no task at all.
	 */
	protected static String SCHEDULED_TASK_ID_MOST_COL = xorToString(toXoredChars(""));
	protected static String SCHEDULED_TASK_ID_LEAST_COL = xorToString(toXoredChars(""));
	//Fully qualified column names
	protected static String  INCREMENTAL_ID = TABLE_NAME + "" + INCREMENTAL_ID_COL;
	/**
	 * Each qualified name depends on TABLE_NAME and the matching _COL field already being
	 * assigned. Static fields initialize in textual order, so these declarations must stay below
	 * the bare names.
	 */
	protected static String  SET_ID = TABLE_NAME + "" + SET_ID_COL;
	protected static String  DEVICE = TABLE_NAME + "" + DEVICE_COL;
	protected static String  HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
	protected static String  HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
	protected static String  TIME_INCREMENTAL_CREATED = TABLE_NAME + "" + TIME_INCREMENTAL_CREATED_COL;
	protected static String  FLAGS = TABLE_NAME + "" + FLAGS_COL;
	protected static String  DIRTY_BYTES = TABLE_NAME + "" + DIRTY_BYTES_COL;
	protected static String  SCHEDULED_TASK_ID_MOST = TABLE_NAME + "" + SCHEDULED_TASK_ID_MOST_COL;
	protected static String  SCHEDULED_TASK_ID_LEAST = TABLE_NAME + "" + SCHEDULED_TASK_ID_LEAST_COL;
	/**
	 * Sizes COLUMNS in setup and is returned by getNumColumns. It equals the count of non-key
	 * values that obj2Statement binds at positions 1 to 5.
	 */
	protected static int numColumns = 5;
	/**
	 * The columns in the table. This array MUST NOT
	 * contain any primary keys.
	 */
	protected static String[] COLUMNS = null;
	/**
	 * The WHERE clause used in SQL statements.
	 */
	protected static String WHERE_CLAUSE = null;
	/**
	 * The SELECT_PK_WHERE_CLAUSE clause used in SQL statements.
	 */
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	/**
	 * The SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE clause used in SQL statements.
	 */
	protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = null;
	/**
	 * The DELETE_PK_WHERE_CLAUSE clause used in SQL statements.
	 */
	protected static String DELETE_PK_WHERE_CLAUSE = null;
	/**
	 * The INSERT STATEMENT for this object.
	 */
	private static String INSERT_STATEMENT = null;
	/**
	 * The UPDATE STATEMENT for this object.
	 */
	protected static String UPDATE_STATEMENT = null;

	/**
	 * The DELETE STATEMENT for this object.
	 */
	protected static String DELETE_STATEMENT = null;
	/**
	 * The SELECT STATEMENT for this object.
	 */
	protected static String SELECT_STATEMENT = null;
	/**
	 * The SELECT_STATMENT_COUNT for this object.
	 */
	protected static String SELECT_STATMENT_COUNT = null;
	/**
	 * The SELECT PK STATEMENT for this object.
	 */
	protected static String SELECT_PK_STATEMENT = null;
	/**
	 * SELECT_STATEMENT followed by SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE. It finds a row by its
	 * key without the FLAGS test against 8 that SELECT_PK_WHERE_CLAUSE adds.
	 */
	protected static String SELECT_PK_INCLUDE_DELETED_STATEMENT = null;
	
	/**
	 * Every statement field from here down stays null until setup runs from the static block.
	 * Parameters are bound by position, so the column order fixed in setup and the setXxx order in
	 * the matching finder must change together.
	 */
	protected static String SELECT_ALL_PARTITION_SET_ID_STATEMENT = null;
	protected static String SELECT_ALL_INCREMENTAL_PARTITION_SET_ID_STATEMENT = null;
	
	/**
	 * Same as SELECT_ALL_PARTITION_SET_ID_STATEMENT, with the two scheduled task id halves added
	 * as parameters 5 and 6.
	 */
	protected static String SELECT_ALL_PARTITION_SET_ID_SCHEDULED_TASK_STATEMENT = null;
	protected static String SELECT_ALL_BY_PARTITION_STATEMENT = null;
	/**
	 * Count statements read a single value through rs.getLong(1), and they pair no other tables.
	 */
	protected static String SELECT_COUNT_BY_PARTITION_STATEMENT = null;
	protected static String SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL = null;
	protected static String SELECT_ALL_BY_SET_ID_STATEMENT = null;
	/**
	 * Removes rows by set and host only, so a single execution can remove rows for every device
	 * and every incremental of the set.
	 */
	protected static String DELETE_ALL_SET_STATEMENT = null;
	/**
	 * The last, first, next and previous statements each wrap a nested select over TABLE_NAME.
	 * Their callers therefore bind the set, device and host values twice.
	 */
	protected static String SELECT_LAST_PARTITION_SET_ID_STATEMENT = null;
	protected static String SELECT_LAST_SET_ID_STATEMENT = null;
	protected static String SELECT_GROUP_STATEMENT = null;
	protected static String SELECT_LAST_FINISHED_PARTITION_SET_ID_STATEMENT = null;
	protected static String SELECT_FIRST_PARTITION_SET_ID_STATEMENT = null;
	protected static String SELECT_NEXT_INCREMENTAL_PARTITION_SET_ID_STATEMENT = null;
	protected static String SELECT_PREVIOUS_INCREMENTAL_PARTITION_SET_ID_STATEMENT = null;
	/**
	 * SET_ and UNSET_INCREMENTAL_FLAGS_STATEMENT share one parameter layout: the mask first, then
	 * the five key values. This lets doSetIncrementalFlags pick either statement and bind it with
	 * the same code.
	 */
	protected static String SET_INCREMENTAL_FLAGS_STATEMENT = null;
	protected static String UNSET_INCREMENTAL_FLAGS_STATEMENT = null;
	protected static String SET_SCHEDULED_TASK_ID_NULL_STATEMENT = null;
	
	/**
	 * Passed as the limit argument to _doMultipleSelect when a group is loaded, capping how many
	 * incrementals one group can return.
	 */
	protected static int MAX_SUPPORTED_PARTITIONS = 64;//Used by getIncrementalGroup
	/**
	 * Built last in setup. It has no getter and takes no parameters; doUnsetAllDeletedFlags
	 * executes it as is.
	 */
	private static String UNSET_ALL_DELETED_FLAGS_STATMENT;
	
	/**
	 * Builds the key lookup clause used by SELECT_PK_STATEMENT. It opens with the FLAGS test
	 * against 8, then lists the five key columns, then pairs columns of the host, volume, set and
	 * partition tables with this table's values. The pairing ties together the rows of the five
	 * tables that SELECT_STATEMENT lists.
	 */
	protected static String initSelectPKWhereClause(){
		StringBuffer s = new StringBuffer(stringTable[2]);
		// The FLAGS test against 8 is what separates this clause from the include-deleted variant.
		// The number 8 is also the mask that doSetIncrementalIsDeleted passes.
		s.append(stringTable[16]+FLAGS+stringTable[17]+8+stringTable[19]);
		s.append(stringTable[18]);
		// The key columns, each followed by stringTable[3], appear in the order doGetByPKPS binds
		// parameters 1 to 5. Reordering them here would bind the set id into the incremental id
		// slot, and so on.
		s.append(INCREMENTAL_ID);s.append(stringTable[3]);s.append(SET_ID);s.append(stringTable[3]);s.append(DEVICE);s.append(stringTable[3]);s.append(HOST_ID_MOST);s.append(stringTable[3]);s.append(HOST_ID_LEAST);s.append(stringTable[3]);
		// From here on, each condition pairs a column of another table with a column of this table
		// through stringTable[28], and stringTable[18] joins the conditions together. None of
		// these conditions add parameters.
		s.append(HostPeer.HOST_ID_MOST);s.append(stringTable[28]);s.append(HOST_ID_MOST);
		s.append(stringTable[18]);s.append(HostPeer.HOST_ID_LEAST);s.append(stringTable[28]);s.append(HOST_ID_LEAST);
		// Volume ids are paired with HostPeer's volume columns rather than with this table, so the
		// volume row is reached through the host row.
		s.append(stringTable[18]);s.append(VolumePeer.VOLUME_ID_MOST);s.append(stringTable[28]);s.append(HostPeer.VOLUME_ID_MOST);
		s.append(stringTable[18]);s.append(VolumePeer.VOLUME_ID_LEAST);s.append(stringTable[28]);s.append(HostPeer.VOLUME_ID_LEAST);
		s.append(stringTable[18]);s.append(SET_ID);s.append(stringTable[28]);s.append(SetPeer.SET_ID);
		s.append(stringTable[18]);s.append(SetPeer.HOST_ID_MOST);s.append(stringTable[28]);s.append(HOST_ID_MOST);
		s.append(stringTable[18]);s.append(SetPeer.HOST_ID_LEAST);s.append(stringTable[28]);s.append(HOST_ID_LEAST);
		// This table's DEVICE column is paired with PartitionPeer.DEVICE_PATH, and the partition's
		// host halves are paired with this table's host halves. Together these pick the partition
		// row that belongs to the same host.
		s.append(stringTable[18]);s.append(DEVICE);s.append(stringTable[28]);s.append(PartitionPeer.DEVICE_PATH);
		s.append(stringTable[18]);s.append(PartitionPeer.HOST_ID_MOST);s.append(stringTable[28]);s.append(HOST_ID_MOST);
		s.append(stringTable[18]);s.append(PartitionPeer.HOST_ID_LEAST);s.append(stringTable[28]);s.append(HOST_ID_LEAST);
		s.append("");
		return s.toString();
	}
	
	/**
	 * Same key columns and table pairings as initSelectPKWhereClause, but without the leading
	 * FLAGS test against 8. A row is matched on its key alone, whatever its flags.
	 */
	protected static String initSelectPKIncludeDeletedWhereClause(){
		StringBuffer s = new StringBuffer(stringTable[2]);
		s.append(INCREMENTAL_ID);s.append(stringTable[3]);s.append(SET_ID);s.append(stringTable[3]);s.append(DEVICE);s.append(stringTable[3]);s.append(HOST_ID_MOST);s.append(stringTable[3]);s.append(HOST_ID_LEAST);s.append(stringTable[3]);
		s.append(HostPeer.HOST_ID_MOST);s.append(stringTable[28]);s.append(HOST_ID_MOST);
		s.append(stringTable[18]);s.append(HostPeer.HOST_ID_LEAST);s.append(stringTable[28]);s.append(HOST_ID_LEAST);
		s.append(stringTable[18]);s.append(VolumePeer.VOLUME_ID_MOST);s.append(stringTable[28]);s.append(HostPeer.VOLUME_ID_MOST);
		s.append(stringTable[18]);s.append(VolumePeer.VOLUME_ID_LEAST);s.append(stringTable[28]);s.append(HostPeer.VOLUME_ID_LEAST);
		s.append(stringTable[18]);s.append(SET_ID);s.append(stringTable[28]);s.append(SetPeer.SET_ID);
		s.append(stringTable[18]);s.append(SetPeer.HOST_ID_MOST);s.append(stringTable[28]);s.append(HOST_ID_MOST);
		s.append(stringTable[18]);s.append(SetPeer.HOST_ID_LEAST);s.append(stringTable[28]);s.append(HOST_ID_LEAST);
		s.append(stringTable[18]);s.append(DEVICE);s.append(stringTable[28]);s.append(PartitionPeer.DEVICE_PATH);
		s.append(stringTable[18]);s.append(PartitionPeer.HOST_ID_MOST);s.append(stringTable[28]);s.append(HOST_ID_MOST);
		s.append(stringTable[18]);s.append(PartitionPeer.HOST_ID_LEAST);s.append(stringTable[28]);s.append(HOST_ID_LEAST);
		s.append("");
		return s.toString();
	}

	/**
	 * Clause returned by getWHERE_CLAUSE: the FLAGS test against 8, then the five key columns
	 * closed by stringTable[4]. It names only this table's columns, with no pairings to other
	 * tables.
	 */
	protected static String  initWhereClause(){
		StringBuffer s = new StringBuffer(stringTable[2]);
		s.append(stringTable[16]+FLAGS+stringTable[17]+8+stringTable[19]);
		s.append(stringTable[18]);
		s.append(INCREMENTAL_ID);s.append(stringTable[3]);s.append(SET_ID);s.append(stringTable[3]);s.append(DEVICE);s.append(stringTable[3]);s.append(HOST_ID_MOST);s.append(stringTable[3]);s.append(HOST_ID_LEAST);
		s.append(stringTable[4]);
		s.append("");
		return s.toString();
	}

	/**
	 * Key-only clause for DELETE_STATEMENT. With no FLAGS test, a row is deleted whatever its
	 * flags; the five parameters are bound in psSetPK order.
	 */
	protected static String  initDeletePKWhereClause(){
		StringBuffer s = new StringBuffer(stringTable[2]);
		s.append(INCREMENTAL_ID);s.append(stringTable[3]);s.append(SET_ID);s.append(stringTable[3]);s.append(DEVICE);s.append(stringTable[3]);s.append(HOST_ID_MOST);s.append(stringTable[3]);s.append(HOST_ID_LEAST);
		s.append(stringTable[4]);
		s.append("");
		return s.toString();
	}

	
    /**
	 * A Factory method to create a new instance of
	 * Incremental and return it as a BaseObject.
	 */
	@Override
	protected BaseObject newObject() {
		// The -1 marks an id that has not been loaded yet. rs2Obj overwrites incrementalID from
		// the row when the object is filled.
		return new Incremental(-1);
	}
	/**
	 * Sets the PreparedStatement values for the specified BaseObject.
	 */
	@Override
	protected  void obj2Statement(BaseObject o, PreparedStatement stmt)throws SQLException {
		// Any BaseObject that is not a BaseIncremental fails this cast with ClassCastException
		// before any parameter is set.
		BaseIncremental iobj = (BaseIncremental)o;
		
		// Positions 1 to 5 follow the order of COLUMNS and of INSERT_STATEMENT's column list.
		// getTimeIncrementalCreated must be non-null, because getTime is called on it directly.
		stmt.setTimestamp(1, new Timestamp( iobj.getTimeIncrementalCreated().getTime()));
		stmt.setInt(2,  iobj.getFlags());
		stmt.setLong(3, iobj.getDirtyBytes());
		// The task id halves are always written together: both values, or both NULL as BIGINT.
		// This keeps rs2Obj's either-null check consistent with what was written.
		if(iobj.getScheduledTaskID() != null){
			stmt.setLong(4,iobj.getScheduledTaskID().getMostSignificantBits());
			stmt.setLong(5,iobj.getScheduledTaskID().getLeastSignificantBits());
		}else{
			stmt.setNull(4,Types.BIGINT);
			stmt.setNull(5,Types.BIGINT);
		}
		// Positions 6 to 10 carry the key in the order INSERT_STATEMENT lists INCREMENTAL_ID
		// through HOST_ID_LEAST after the five non-key columns.
		stmt.setLong(6, iobj.getIncrementalID());
		stmt.setLong(7, iobj.getSet().getSetID());  
		stmt.setString(8,iobj.getDevice().getDevicePath());
		// The host id is taken from the set's host, not from the device. The set, its host and the
		// host id must all be non-null.
		stmt.setLong(9,iobj.getSet().getHost().getHostID().getMostSignificantBits());
		stmt.setLong(10,iobj.getSet().getHost().getHostID().getLeastSignificantBits());
	}	
	/**
	 * Sets the object values  based on the resultset.  This
	 * method does not advance the result set, the caller is
	 * responsible for that.
	 */
	@Override
	protected  void  rs2Obj(BaseObject o, ResultSet rs)throws OMException,SQLException{

		BaseIncremental iobj = (BaseIncremental)o;
		// The Set placeholder starts with id -1 and is filled from the same result row further
		// down, because the select returns the set table's columns together with this table's.
		Set s = new Set(-1);
		BaseDevice d = null;
		// The -1 defaults are never used as ids. A task UUID is built only when neither column
		// read back as NULL.
		long scheduledTaskMostVal = -1;
		// Counts down once for each NULL task half. Any value below 0 means the stored task id is
		// incomplete.
		int neverWasNull = 0;
		long scheduledTaskLeastVal  = -1;
		
		iobj.incrementalID = rs.getLong(INCREMENTAL_ID_COL);
		iobj.setTimeIncrementalCreated(rs.getTimestamp(TIME_INCREMENTAL_CREATED_COL));
		iobj.setFlags(rs.getInt(FLAGS_COL));
		iobj.setDirtyBytes(rs.getLong(DIRTY_BYTES_COL));
		scheduledTaskMostVal = rs.getLong(SCHEDULED_TASK_ID_MOST_COL);
		// getLong returns 0 for SQL NULL, so wasNull must be checked right after each read. For
		// example, if the most half is 5 and the least half is NULL, the counter ends at -1 and
		// the task is cleared, not set to UUID(5, 0).
		neverWasNull = rs.wasNull() ? neverWasNull-1 : neverWasNull;
		scheduledTaskLeastVal = rs.getLong(SCHEDULED_TASK_ID_LEAST_COL);
		neverWasNull = rs.wasNull() ? neverWasNull-1 : neverWasNull;
		//If either was null the entire value is invalid and 
		//should be set to null
		if(neverWasNull < 0){
			// hasScheduledTask is kept in step with the id here, so the flag and
			// setScheduledTaskID never disagree after a load.
			iobj.hasScheduledTask = false;
			iobj.setScheduledTaskID(null);
		}else{
			iobj.hasScheduledTask = true;
			iobj.setScheduledTaskID(new UUID(scheduledTaskMostVal,scheduledTaskLeastVal));
		}
		// The Set's own peer maps its columns from the same cursor position. Like rs2Obj itself,
		// it must not advance the result set.
		s.getPeer().rs2Obj(s,rs);
		iobj.set = s;
		// newBaseDeviceForRS chooses the concrete device class from the row. That device's peer
		// then fills it from the same row.
		d = BaseDevicePeer.newBaseDeviceForRS(rs);
		d.getPeer().rs2Obj(d,rs);
		iobj.device = d;
		// Each call opens another embedded connection and runs
		// SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL for this set, device and incremental
		// id. Loading many rows therefore issues one extra count query per object.
		iobj.incrementalCount = doCountAllSetBaseDeviceByIncremental(iobj.set,iobj.device,iobj.incrementalID);
		// Marks the loaded object as saved, the same way _doInsertPS does after a successful
		// write.
		markObjectSaved(o);
	}
	
	
	/**
	 * Sets the primary key values of the object in the statement.
	 */
	@Override
	protected void psSetPK(BaseObject obj,PreparedStatement stmt) throws SQLException{
		// Binds the five key values in the order of DELETE_PK_WHERE_CLAUSE and WHERE_CLAUSE:
		// incremental id, set id, device path, host most, host least.
		BaseIncremental iobj = (BaseIncremental)obj;
		stmt.setLong(1, iobj.getIncrementalID());
		stmt.setLong(2, iobj.getSet().getSetID());
		stmt.setString(3, iobj.getDevice().getDevicePath());
		stmt.setLong(4,iobj.getSet().getHost().getHostID().getMostSignificantBits());
		stmt.setLong(5,iobj.getSet().getHost().getHostID().getLeastSignificantBits());
	}
	
	
	/**
	 * These getters hand the static strings built in setup to the base Peer. The values are shared
	 * by every instance of the class.
	 */
	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}
	@Override
	protected String getDATABASE_NAME(){
		// DATABASE_NAME and PRIMARYKEY resolve to inherited static fields, since this class does
		// not declare its own.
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
     * Runs once from the static initializer. Order matters here: COLUMNS and the clauses are
     * assigned before the peer is passed to initUpdateStatement and initSelectPKStatement, whose
     * getters return these same fields. SELECT_STATEMENT is built before every statement that
     * copies it as a prefix, and stringTable must already be filled.
     */
    protected static void setup(){
    	Partition partition = null;
	    IncrementalPeer peer = new IncrementalPeer();
	    // The COLUMNS order (time created, flags, dirty bytes, task most, task least) must match
	    // obj2Statement's positions 1 to 5 and the first five columns of INSERT_STATEMENT.
	    COLUMNS = new String[numColumns];
	    COLUMNS[0] = TIME_INCREMENTAL_CREATED;
	    COLUMNS[1] = FLAGS;
	    COLUMNS[2] = DIRTY_BYTES;
	    COLUMNS[3] = SCHEDULED_TASK_ID_MOST;
	    COLUMNS[4] = SCHEDULED_TASK_ID_LEAST;
	    
	    // WHERE_CLAUSE and SELECT_PK_WHERE_CLAUSE are assigned ahead of the init calls that take
	    // the peer, so getWHERE_CLAUSE and getSELECT_PK_WHERE_CLAUSE already return them.
	    WHERE_CLAUSE = IncrementalPeer.initWhereClause();
	    SELECT_PK_WHERE_CLAUSE = IncrementalPeer.initSelectPKWhereClause();
	    SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = IncrementalPeer.initSelectPKIncludeDeletedWhereClause();
	    UPDATE_STATEMENT = IncrementalPeer.initUpdateStatement(peer);
	    DELETE_PK_WHERE_CLAUSE = IncrementalPeer.initDeletePKWhereClause();
	    // The delete uses the key-only clause, so the five parameters come from psSetPK.
	    DELETE_STATEMENT = stringTable[55]+TABLE_NAME+" "+DELETE_PK_WHERE_CLAUSE;
	    // Lists the five tables separated by stringTable[17]. Every statement that starts from
	    // this prefix supplies its own conditions to pair the rows, and leaves out
	    // SELECT_STATEMENT's own conditions.
	    SELECT_STATEMENT = stringTable[52]
	    						+TABLE_NAME+stringTable[17]
	    						+HostPeer.TABLE_NAME+stringTable[17]
	    						+VolumePeer.TABLE_NAME+stringTable[17]
	    						+SetPeer.TABLE_NAME+stringTable[17]
	    						+PartitionPeer.TABLE_NAME;
	    						
	    // Ten columns in the order obj2Statement binds them: the five non-key values first, then
	    // the five key values.
	    INSERT_STATEMENT = stringTable[40]+TABLE_NAME+stringTable[66]
	    						+TIME_INCREMENTAL_CREATED+stringTable[17]
	    						+FLAGS+stringTable[17]
	    						+DIRTY_BYTES+stringTable[17]
	    						+SCHEDULED_TASK_ID_MOST+stringTable[17]
	    						+SCHEDULED_TASK_ID_LEAST+stringTable[17]
	    						+INCREMENTAL_ID+stringTable[17]
	    						+SET_ID+stringTable[17]
	    						+DEVICE+stringTable[17]
	    						+HOST_ID_MOST+stringTable[17]
	    						+HOST_ID_LEAST+stringTable[67];
	    
	    // Built from the peer after SELECT_PK_WHERE_CLAUSE is set, so its getter returns the
	    // clause with the FLAGS test.
	    SELECT_PK_STATEMENT = IncrementalPeer.initSelectPKStatement(peer);
	    
	    //Special case for include deleted in select statement
	    StringBuffer s = new StringBuffer(SELECT_STATEMENT);
	    s.append(" ");
	    s.append(SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE);
	    SELECT_PK_INCLUDE_DELETED_STATEMENT = s.toString();
	 
	    //All for a set
	    StringBuffer buf = new StringBuffer(SELECT_STATEMENT);
	    // All incrementals of one set. The parameters are set id, host most and host least,
	    // matching doGetAllSet.
	    buf.append(" ");
	    buf.append(stringTable[2]);
	    // The same FLAGS test against 8 as WHERE_CLAUSE. Rows that
	    // SELECT_PK_INCLUDE_DELETED_STATEMENT would return can be left out of these lists.
	    buf.append(stringTable[16]+FLAGS+stringTable[17]+8+stringTable[19]);
	    buf.append(stringTable[18]);
	    // Only three key columns are bound here, and the incremental id and device are left free,
	    // so one set yields rows across all its devices.
	    buf.append(SET_ID);buf.append(stringTable[3]);buf.append(HOST_ID_MOST);buf.append(stringTable[3]);buf.append(HOST_ID_LEAST);buf.append(stringTable[3]);
	    buf.append(HostPeer.HOST_ID_MOST);buf.append(stringTable[28]);buf.append(HOST_ID_MOST);
	    buf.append(stringTable[18]);buf.append(HostPeer.HOST_ID_LEAST);buf.append(stringTable[28]);buf.append(HOST_ID_LEAST);
	    buf.append(stringTable[18]);buf.append(VolumePeer.VOLUME_ID_MOST);buf.append(stringTable[28]);buf.append(HostPeer.VOLUME_ID_MOST);
	    buf.append(stringTable[18]);buf.append(VolumePeer.VOLUME_ID_LEAST);buf.append(stringTable[28]);buf.append(HostPeer.VOLUME_ID_LEAST);
	    buf.append(stringTable[18]);buf.append(SET_ID);buf.append(stringTable[28]);buf.append(SetPeer.SET_ID);
	    buf.append(stringTable[18]);buf.append(SetPeer.HOST_ID_MOST);buf.append(stringTable[28]);buf.append(HOST_ID_MOST);
	    buf.append(stringTable[18]);buf.append(SetPeer.HOST_ID_LEAST);buf.append(stringTable[28]);buf.append(HOST_ID_LEAST);
	    buf.append(stringTable[18]);buf.append(DEVICE);buf.append(stringTable[28]);buf.append(PartitionPeer.DEVICE_PATH);
	    buf.append(stringTable[18]);buf.append(PartitionPeer.HOST_ID_MOST);buf.append(stringTable[28]);buf.append(HOST_ID_MOST);
	    buf.append(stringTable[18]);buf.append(PartitionPeer.HOST_ID_LEAST);buf.append(stringTable[28]);buf.append(HOST_ID_LEAST);
	    // The closing fragment built around INCREMENTAL_ID is shared by all the list and
	    // single-row joined queries that follow.
	    buf.append(stringTable[62]+INCREMENTAL_ID+stringTable[34]);
		SELECT_ALL_BY_SET_ID_STATEMENT = buf.toString();
		
		//All for a set and device
		StringBuffer ssbuf = new StringBuffer(SELECT_STATEMENT);
		// All incrementals of one set on one device. The parameters are set id, device path, host
		// most and host least, matching doGetAllSetBaseDevice.
		ssbuf.append(" ");
		ssbuf.append(stringTable[2]);
		ssbuf.append(stringTable[16]+FLAGS+stringTable[17]+8+stringTable[19]);
		ssbuf.append(stringTable[18]);
		ssbuf.append(SET_ID);ssbuf.append(stringTable[3]);ssbuf.append(DEVICE);ssbuf.append(stringTable[3]);ssbuf.append(HOST_ID_MOST);ssbuf.append(stringTable[3]);ssbuf.append(HOST_ID_LEAST);ssbuf.append(stringTable[3]);
		ssbuf.append(HostPeer.HOST_ID_MOST);ssbuf.append(stringTable[28]);ssbuf.append(HOST_ID_MOST);
		ssbuf.append(stringTable[18]);ssbuf.append(HostPeer.HOST_ID_LEAST);ssbuf.append(stringTable[28]);ssbuf.append(HOST_ID_LEAST);
		ssbuf.append(stringTable[18]);ssbuf.append(VolumePeer.VOLUME_ID_MOST);ssbuf.append(stringTable[28]);ssbuf.append(HostPeer.VOLUME_ID_MOST);
		ssbuf.append(stringTable[18]);ssbuf.append(VolumePeer.VOLUME_ID_LEAST);ssbuf.append(stringTable[28]);ssbuf.append(HostPeer.VOLUME_ID_LEAST);
		ssbuf.append(stringTable[18]);ssbuf.append(SET_ID);ssbuf.append(stringTable[28]);ssbuf.append(SetPeer.SET_ID);
		ssbuf.append(stringTable[18]);ssbuf.append(SetPeer.HOST_ID_MOST);ssbuf.append(stringTable[28]);ssbuf.append(HOST_ID_MOST);
		ssbuf.append(stringTable[18]);ssbuf.append(SetPeer.HOST_ID_LEAST);ssbuf.append(stringTable[28]);ssbuf.append(HOST_ID_LEAST);
		ssbuf.append(stringTable[18]);ssbuf.append(DEVICE);ssbuf.append(stringTable[28]);ssbuf.append(PartitionPeer.DEVICE_PATH);
		ssbuf.append(stringTable[18]);ssbuf.append(PartitionPeer.HOST_ID_MOST);ssbuf.append(stringTable[28]);ssbuf.append(HOST_ID_MOST);
		ssbuf.append(stringTable[18]);ssbuf.append(PartitionPeer.HOST_ID_LEAST);ssbuf.append(stringTable[28]);ssbuf.append(HOST_ID_LEAST);
		ssbuf.append(stringTable[62]+INCREMENTAL_ID+stringTable[34]);
		SELECT_ALL_PARTITION_SET_ID_STATEMENT = ssbuf.toString();
		
		//by incremental id
		StringBuffer ibuf = new StringBuffer(SELECT_STATEMENT);
		// Adds the incremental id as the first parameter ahead of set, device and host.
		// doGetBySetBaseDeviceIncrementalID binds five values in that order.
		ibuf.append(" ");
		ibuf.append(stringTable[2]);
		ibuf.append(stringTable[16]+FLAGS+stringTable[17]+8+stringTable[19]);
		ibuf.append(stringTable[18]);
		ibuf.append(INCREMENTAL_ID);ibuf.append(stringTable[3]);ibuf.append(SET_ID);ibuf.append(stringTable[3]);ibuf.append(DEVICE);ibuf.append(stringTable[3]);ibuf.append(HOST_ID_MOST);ibuf.append(stringTable[3]);ibuf.append(HOST_ID_LEAST);ibuf.append(stringTable[3]);
		ibuf.append(HostPeer.HOST_ID_MOST);ibuf.append(stringTable[28]);ibuf.append(HOST_ID_MOST);
		ibuf.append(stringTable[18]);ibuf.append(HostPeer.HOST_ID_LEAST);ibuf.append(stringTable[28]);ibuf.append(HOST_ID_LEAST);
		ibuf.append(stringTable[18]);ibuf.append(VolumePeer.VOLUME_ID_MOST);ibuf.append(stringTable[28]);ibuf.append(HostPeer.VOLUME_ID_MOST);
		ibuf.append(stringTable[18]);ibuf.append(VolumePeer.VOLUME_ID_LEAST);ibuf.append(stringTable[28]);ibuf.append(HostPeer.VOLUME_ID_LEAST);
		ibuf.append(stringTable[18]);ibuf.append(SET_ID);ibuf.append(stringTable[28]);ibuf.append(SetPeer.SET_ID);
		ibuf.append(stringTable[18]);ibuf.append(SetPeer.HOST_ID_MOST);ibuf.append(stringTable[28]);ibuf.append(HOST_ID_MOST);
		ibuf.append(stringTable[18]);ibuf.append(SetPeer.HOST_ID_LEAST);ibuf.append(stringTable[28]);ibuf.append(HOST_ID_LEAST);
		ibuf.append(stringTable[18]);ibuf.append(DEVICE);ibuf.append(stringTable[28]);ibuf.append(PartitionPeer.DEVICE_PATH);
		ibuf.append(stringTable[18]);ibuf.append(PartitionPeer.HOST_ID_MOST);ibuf.append(stringTable[28]);ibuf.append(HOST_ID_MOST);
		ibuf.append(stringTable[18]);ibuf.append(PartitionPeer.HOST_ID_LEAST);ibuf.append(stringTable[28]);ibuf.append(HOST_ID_LEAST);
		ibuf.append(stringTable[62]+INCREMENTAL_ID+stringTable[34]);
		SELECT_ALL_INCREMENTAL_PARTITION_SET_ID_STATEMENT = ibuf.toString();
		
		//All by set and scheduled task
		StringBuffer ttbuf = new StringBuffer(SELECT_STATEMENT);
		ttbuf.append(" ");
		ttbuf.append(stringTable[2]);
		ttbuf.append(stringTable[16]+FLAGS+stringTable[17]+8+stringTable[19]);
		ttbuf.append(stringTable[18]);
		// Parameters 1 to 4 are set, device, host most and host least. The next line adds the task
		// halves as parameters 5 and 6.
		ttbuf.append(SET_ID);ttbuf.append(stringTable[3]);ttbuf.append(DEVICE);ttbuf.append(stringTable[3]);ttbuf.append(HOST_ID_MOST);ttbuf.append(stringTable[3]);ttbuf.append(HOST_ID_LEAST);ttbuf.append(stringTable[3]);
		ttbuf.append(SCHEDULED_TASK_ID_MOST);ttbuf.append(stringTable[3]);ttbuf.append(SCHEDULED_TASK_ID_LEAST);ttbuf.append(stringTable[3]);
		ttbuf.append(HostPeer.HOST_ID_MOST);ttbuf.append(stringTable[28]);ttbuf.append(HOST_ID_MOST);
		ttbuf.append(stringTable[18]);ttbuf.append(HostPeer.HOST_ID_LEAST);ttbuf.append(stringTable[28]);ttbuf.append(HOST_ID_LEAST);
		ttbuf.append(stringTable[18]);ttbuf.append(VolumePeer.VOLUME_ID_MOST);ttbuf.append(stringTable[28]);ttbuf.append(HostPeer.VOLUME_ID_MOST);
		ttbuf.append(stringTable[18]);ttbuf.append(VolumePeer.VOLUME_ID_LEAST);ttbuf.append(stringTable[28]);ttbuf.append(HostPeer.VOLUME_ID_LEAST);
		ttbuf.append(stringTable[18]);ttbuf.append(SET_ID);ttbuf.append(stringTable[28]);ttbuf.append(SetPeer.SET_ID);
		ttbuf.append(stringTable[18]);ttbuf.append(SetPeer.HOST_ID_MOST);ttbuf.append(stringTable[28]);ttbuf.append(HOST_ID_MOST);
		ttbuf.append(stringTable[18]);ttbuf.append(SetPeer.HOST_ID_LEAST);ttbuf.append(stringTable[28]);ttbuf.append(HOST_ID_LEAST);
		ttbuf.append(stringTable[18]);ttbuf.append(DEVICE);ttbuf.append(stringTable[28]);ttbuf.append(PartitionPeer.DEVICE_PATH);
		ttbuf.append(stringTable[18]);ttbuf.append(PartitionPeer.HOST_ID_MOST);ttbuf.append(stringTable[28]);ttbuf.append(HOST_ID_MOST);
		ttbuf.append(stringTable[18]);ttbuf.append(PartitionPeer.HOST_ID_LEAST);ttbuf.append(stringTable[28]);ttbuf.append(HOST_ID_LEAST);
		ttbuf.append(stringTable[62]+INCREMENTAL_ID+stringTable[34]);
		SELECT_ALL_PARTITION_SET_ID_SCHEDULED_TASK_STATEMENT = ttbuf.toString();
		
    	//Partition only: has a device and host id
    	StringBuffer ubuf = new StringBuffer(SELECT_STATEMENT);
    	// Starts directly with DEVICE, with no FLAGS test and no set id. The three parameters are
    	// device path, host most and host least, so rows from every set that share the device are
    	// returned.
    	ubuf.append(" ");
    	ubuf.append(stringTable[2]);
    	ubuf.append(DEVICE);
    	ubuf.append(stringTable[3]);ubuf.append(HOST_ID_MOST);ubuf.append(stringTable[3]);ubuf.append(HOST_ID_LEAST);ubuf.append(stringTable[3]);
		ubuf.append(HostPeer.HOST_ID_MOST);ubuf.append(stringTable[28]);ubuf.append(HOST_ID_MOST);
		ubuf.append(stringTable[18]);ubuf.append(HostPeer.HOST_ID_LEAST);ubuf.append(stringTable[28]);ubuf.append(HOST_ID_LEAST);
		ubuf.append(stringTable[18]);ubuf.append(VolumePeer.VOLUME_ID_MOST);ubuf.append(stringTable[28]);ubuf.append(HostPeer.VOLUME_ID_MOST);
		ubuf.append(stringTable[18]);ubuf.append(VolumePeer.VOLUME_ID_LEAST);ubuf.append(stringTable[28]);ubuf.append(HostPeer.VOLUME_ID_LEAST);
		ubuf.append(stringTable[18]);ubuf.append(SET_ID);ubuf.append(stringTable[28]);ubuf.append(SetPeer.SET_ID);
		ubuf.append(stringTable[18]);ubuf.append(SetPeer.HOST_ID_MOST);ubuf.append(stringTable[28]);ubuf.append(HOST_ID_MOST);
		ubuf.append(stringTable[18]);ubuf.append(SetPeer.HOST_ID_LEAST);ubuf.append(stringTable[28]);ubuf.append(HOST_ID_LEAST);
		ubuf.append(stringTable[18]);ubuf.append(DEVICE);ubuf.append(stringTable[28]);ubuf.append(PartitionPeer.DEVICE_PATH);
		ubuf.append(stringTable[18]);ubuf.append(PartitionPeer.HOST_ID_MOST);ubuf.append(stringTable[28]);ubuf.append(HOST_ID_MOST);
		ubuf.append(stringTable[18]);ubuf.append(PartitionPeer.HOST_ID_LEAST);ubuf.append(stringTable[28]);ubuf.append(HOST_ID_LEAST);
		ubuf.append(stringTable[62]+INCREMENTAL_ID+stringTable[34]);
		SELECT_ALL_BY_PARTITION_STATEMENT = ubuf.toString();
		
		//Count the number of backups for a specific partition (device)
		StringBuffer cbuf = new StringBuffer(stringTable[41]);
		// Counts over this table alone. The four parameters are set id, device path, host most and
		// host least, and doCountAllSetBaseDevice reads the single result with getLong(1).
		cbuf.append(INCREMENTAL_ID);
		cbuf.append(stringTable[53]);
		cbuf.append(stringTable[61]);
		cbuf.append(TABLE_NAME);
		cbuf.append(stringTable[48]);
		cbuf.append(SET_ID);cbuf.append(stringTable[3]);cbuf.append(DEVICE);cbuf.append(stringTable[3]);cbuf.append(HOST_ID_MOST);cbuf.append(stringTable[3]);cbuf.append(HOST_ID_LEAST);cbuf.append(stringTable[38]);
		SELECT_COUNT_BY_PARTITION_STATEMENT =cbuf.toString();
		
		//Count the number of backups for a specific partition (device) up to a specific incremental
		StringBuffer devbuf = new StringBuffer(stringTable[41]);
		// Same count as above, with the incremental id added as parameter 5 through
		// stringTable[33].
		devbuf.append(INCREMENTAL_ID);
		devbuf.append(stringTable[53]);
		devbuf.append(stringTable[61]);
		devbuf.append(TABLE_NAME);
		devbuf.append(stringTable[48]);
		devbuf.append(SET_ID);devbuf.append(stringTable[3]);devbuf.append(DEVICE);devbuf.append(stringTable[3]);devbuf.append(HOST_ID_MOST);devbuf.append(stringTable[3]);devbuf.append(HOST_ID_LEAST);
		devbuf.append(stringTable[3]);devbuf.append(INCREMENTAL_ID);devbuf.append(stringTable[33]);
		SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL =devbuf.toString();
		
		//Delete by set
		StringBuffer dbuf = new StringBuffer(stringTable[55]);
		// A delete over the set and host halves only, with three parameters and no FLAGS test.
		dbuf.append(TABLE_NAME);
		dbuf.append(" ");
		dbuf.append(stringTable[2]);
		dbuf.append(SET_ID); dbuf.append(stringTable[3]); dbuf.append(HOST_ID_MOST); dbuf.append(stringTable[3]); dbuf.append(HOST_ID_LEAST); dbuf.append(stringTable[37]);
		DELETE_ALL_SET_STATEMENT = dbuf.toString();
		
		//Latest backup for a given partition in set
		StringBuffer obuf = new StringBuffer(SELECT_STATEMENT);
		// The first group of four parameters (set, device, host most, host least) feeds the nested
		// select over TABLE_NAME. The second group of four repeats them for the outer row, which
		// is why the caller binds eight values.
		obuf.append(" ");
		obuf.append(stringTable[2]);
		// INCREMENTAL_ID is compared, through stringTable[39], with an INCREMENTAL_ID selected
		// from the table itself. The first, next and previous statements change only the fragment
		// at this spot.
		obuf.append(INCREMENTAL_ID);obuf.append(stringTable[39]); obuf.append(INCREMENTAL_ID);obuf.append(stringTable[42]);obuf.append(TABLE_NAME);obuf.append(stringTable[44]);
		obuf.append(SET_ID);obuf.append(stringTable[3]);obuf.append(DEVICE);obuf.append(stringTable[3]);obuf.append(HOST_ID_MOST);obuf.append(stringTable[3]);obuf.append(HOST_ID_LEAST);obuf.append(stringTable[36]);
		obuf.append(SET_ID);obuf.append(stringTable[3]);obuf.append(DEVICE);obuf.append(stringTable[3]);obuf.append(HOST_ID_MOST);obuf.append(stringTable[3]);obuf.append(HOST_ID_LEAST);obuf.append(stringTable[3]);
	    obuf.append(HostPeer.HOST_ID_MOST);obuf.append(stringTable[28]);obuf.append(HOST_ID_MOST);
	    obuf.append(stringTable[18]);obuf.append(HostPeer.HOST_ID_LEAST);obuf.append(stringTable[28]);obuf.append(HOST_ID_LEAST);
	    obuf.append(stringTable[18]);obuf.append(VolumePeer.VOLUME_ID_MOST);obuf.append(stringTable[28]);obuf.append(HostPeer.VOLUME_ID_MOST);
	    obuf.append(stringTable[18]);obuf.append(VolumePeer.VOLUME_ID_LEAST);obuf.append(stringTable[28]);obuf.append(HostPeer.VOLUME_ID_LEAST);
	    obuf.append(stringTable[18]);obuf.append(SET_ID);obuf.append(stringTable[28]);obuf.append(SetPeer.SET_ID);
	    obuf.append(stringTable[18]);obuf.append(SetPeer.HOST_ID_MOST);obuf.append(stringTable[28]);obuf.append(HOST_ID_MOST);
	    obuf.append(stringTable[18]);obuf.append(SetPeer.HOST_ID_LEAST);obuf.append(stringTable[28]);obuf.append(HOST_ID_LEAST);
	    obuf.append(stringTable[18]);obuf.append(DEVICE);obuf.append(stringTable[28]);obuf.append(PartitionPeer.DEVICE_PATH);
	    obuf.append(stringTable[18]);obuf.append(PartitionPeer.HOST_ID_MOST);obuf.append(stringTable[28]);obuf.append(HOST_ID_MOST);
	    obuf.append(stringTable[18]);obuf.append(PartitionPeer.HOST_ID_LEAST);obuf.append(stringTable[28]);obuf.append(HOST_ID_LEAST);
	    obuf.append(stringTable[62]+INCREMENTAL_ID+stringTable[34]);
	    SELECT_LAST_PARTITION_SET_ID_STATEMENT= obuf.toString();
	    
	    //Last group id of a set, no joins
	    StringBuffer q = new StringBuffer(stringTable[59]);
	    // Reads only this table, with no pairings to other tables. The one result column is read
	    // by doGetLastSet, which treats NULL the same as no row.
	    q.append(INCREMENTAL_ID);q.append(stringTable[42]);
	    q.append(TABLE_NAME);
	    q.append(stringTable[44]);
	    q.append(SET_ID);q.append(stringTable[3]);q.append(HOST_ID_MOST);q.append(stringTable[3]);q.append(HOST_ID_LEAST);
	    q.append(stringTable[4]);
	    SELECT_LAST_SET_ID_STATEMENT = q.toString();
	    
	    //All incrementals of a group
	    StringBuffer gbuf = new StringBuffer(SELECT_STATEMENT);
	    gbuf.append(" ");
	    gbuf.append(stringTable[2]);
	    // The parameter order is set id, group id (the incremental id), host most and host least.
	    // Note that the group id is bound second, unlike the key order used elsewhere.
	    gbuf.append(SET_ID);gbuf.append(stringTable[3]);gbuf.append(INCREMENTAL_ID);gbuf.append(stringTable[3]);gbuf.append(HOST_ID_MOST);gbuf.append(stringTable[3]);gbuf.append(HOST_ID_LEAST);gbuf.append(stringTable[37]);
	    // Only the partition table is paired here; the host, volume and set pairings that the
	    // other joined statements add are left out.
	    gbuf.append(stringTable[18]);gbuf.append(DEVICE);gbuf.append(stringTable[28]);gbuf.append(PartitionPeer.DEVICE_PATH);
	    gbuf.append(stringTable[18]);gbuf.append(PartitionPeer.HOST_ID_MOST);gbuf.append(stringTable[28]);gbuf.append(HOST_ID_MOST);
	    gbuf.append(stringTable[18]);gbuf.append(PartitionPeer.HOST_ID_LEAST);gbuf.append(stringTable[28]);gbuf.append(HOST_ID_LEAST);
	    SELECT_GROUP_STATEMENT = gbuf.toString();
	    
	    //First backup for a given partition in set
    	StringBuffer ct = new StringBuffer(SELECT_STATEMENT);
    	ct.append(" ");
    	ct.append(stringTable[2]);
    	// Same shape as SELECT_LAST_PARTITION_SET_ID_STATEMENT, but stringTable[56] takes the
    	// place of [39].
    	ct.append(INCREMENTAL_ID);ct.append(stringTable[56]);ct.append(INCREMENTAL_ID);ct.append(stringTable[42]);ct.append(TABLE_NAME);ct.append(stringTable[44]);
    	ct.append(SET_ID);ct.append(stringTable[3]);ct.append(DEVICE);ct.append(stringTable[3]);ct.append(HOST_ID_MOST);ct.append(stringTable[3]);ct.append(HOST_ID_LEAST);ct.append(stringTable[36]);
    	ct.append(SET_ID);ct.append(stringTable[3]);ct.append(DEVICE);ct.append(stringTable[3]);ct.append(HOST_ID_MOST);ct.append(stringTable[3]);ct.append(HOST_ID_LEAST);ct.append(stringTable[3]);
	    ct.append(HostPeer.HOST_ID_MOST);ct.append(stringTable[28]);ct.append(HOST_ID_MOST);
	    ct.append(stringTable[18]);ct.append(HostPeer.HOST_ID_LEAST);ct.append(stringTable[28]);ct.append(HOST_ID_LEAST);
	    ct.append(stringTable[18]);ct.append(VolumePeer.VOLUME_ID_MOST);ct.append(stringTable[28]);ct.append(HostPeer.VOLUME_ID_MOST);
	    ct.append(stringTable[18]);ct.append(VolumePeer.VOLUME_ID_LEAST);ct.append(stringTable[28]);ct.append(HostPeer.VOLUME_ID_LEAST);
	    ct.append(stringTable[18]);ct.append(SET_ID);ct.append(stringTable[28]);ct.append(SetPeer.SET_ID);
	    ct.append(stringTable[18]);ct.append(SetPeer.HOST_ID_MOST);ct.append(stringTable[28]);ct.append(HOST_ID_MOST);
	    ct.append(stringTable[18]);ct.append(SetPeer.HOST_ID_LEAST);ct.append(stringTable[28]);ct.append(HOST_ID_LEAST);
	    ct.append(stringTable[18]);ct.append(DEVICE);ct.append(stringTable[28]);ct.append(PartitionPeer.DEVICE_PATH);
	    ct.append(stringTable[18]);ct.append(PartitionPeer.HOST_ID_MOST);ct.append(stringTable[28]);ct.append(HOST_ID_MOST);
	    ct.append(stringTable[18]);ct.append(PartitionPeer.HOST_ID_LEAST);ct.append(stringTable[28]);ct.append(HOST_ID_LEAST);
	    ct.append(stringTable[62]+INCREMENTAL_ID+stringTable[34]);
    	SELECT_FIRST_PARTITION_SET_ID_STATEMENT = ct.toString();
    	 
    	//Given a incremental ID find the next one for the partition
    	StringBuffer nincbuf = new StringBuffer(SELECT_STATEMENT);
    	nincbuf.append(" ");
    	nincbuf.append(stringTable[2]);
    	nincbuf.append(INCREMENTAL_ID);nincbuf.append(stringTable[56]);nincbuf.append(INCREMENTAL_ID);nincbuf.append(stringTable[42]);nincbuf.append(TABLE_NAME);nincbuf.append(stringTable[44]);
    	// The extra INCREMENTAL_ID condition through stringTable[50] takes parameter 1. The caller
    	// then binds set, device and host twice, for nine parameters in all.
    	nincbuf.append(INCREMENTAL_ID);nincbuf.append(stringTable[50]);
    	nincbuf.append(SET_ID);nincbuf.append(stringTable[3]);nincbuf.append(DEVICE);nincbuf.append(stringTable[3]);nincbuf.append(HOST_ID_MOST);nincbuf.append(stringTable[3]);nincbuf.append(HOST_ID_LEAST);nincbuf.append(stringTable[36]);
    	nincbuf.append(SET_ID);nincbuf.append(stringTable[3]);nincbuf.append(DEVICE);nincbuf.append(stringTable[3]);nincbuf.append(HOST_ID_MOST);nincbuf.append(stringTable[3]);nincbuf.append(HOST_ID_LEAST);nincbuf.append(stringTable[3]);
	    nincbuf.append(HostPeer.HOST_ID_MOST);nincbuf.append(stringTable[28]);nincbuf.append(HOST_ID_MOST);
	    nincbuf.append(stringTable[18]);nincbuf.append(HostPeer.HOST_ID_LEAST);nincbuf.append(stringTable[28]);nincbuf.append(HOST_ID_LEAST);
	    nincbuf.append(stringTable[18]);nincbuf.append(VolumePeer.VOLUME_ID_MOST);nincbuf.append(stringTable[28]);nincbuf.append(HostPeer.VOLUME_ID_MOST);
	    nincbuf.append(stringTable[18]);nincbuf.append(VolumePeer.VOLUME_ID_LEAST);nincbuf.append(stringTable[28]);nincbuf.append(HostPeer.VOLUME_ID_LEAST);
	    nincbuf.append(stringTable[18]);nincbuf.append(SET_ID);nincbuf.append(stringTable[28]);nincbuf.append(SetPeer.SET_ID);
	    nincbuf.append(stringTable[18]);nincbuf.append(SetPeer.HOST_ID_MOST);nincbuf.append(stringTable[28]);nincbuf.append(HOST_ID_MOST);
	    nincbuf.append(stringTable[18]);nincbuf.append(SetPeer.HOST_ID_LEAST);nincbuf.append(stringTable[28]);nincbuf.append(HOST_ID_LEAST);
	    nincbuf.append(stringTable[18]);nincbuf.append(DEVICE);nincbuf.append(stringTable[28]);nincbuf.append(PartitionPeer.DEVICE_PATH);
	    nincbuf.append(stringTable[18]);nincbuf.append(PartitionPeer.HOST_ID_MOST);nincbuf.append(stringTable[28]);nincbuf.append(HOST_ID_MOST);
	    nincbuf.append(stringTable[18]);nincbuf.append(PartitionPeer.HOST_ID_LEAST);nincbuf.append(stringTable[28]);nincbuf.append(HOST_ID_LEAST);
	    nincbuf.append(stringTable[62]+INCREMENTAL_ID+stringTable[34]);
    	SELECT_NEXT_INCREMENTAL_PARTITION_SET_ID_STATEMENT = nincbuf.toString();
	    
    	//Given a incremental ID find the PREVIOUS one for the partition
    	StringBuffer pincbuf = new StringBuffer(SELECT_STATEMENT);
    	pincbuf.append(" ");
    	pincbuf.append(stringTable[2]);
    	pincbuf.append(INCREMENTAL_ID);pincbuf.append(stringTable[39]);pincbuf.append(INCREMENTAL_ID);pincbuf.append(stringTable[42]);pincbuf.append(TABLE_NAME);pincbuf.append(stringTable[44]);
    	// Mirrors the next-incremental statement, using stringTable[39] and [46] where that one
    	// uses [56] and [50].
    	pincbuf.append(INCREMENTAL_ID);pincbuf.append(stringTable[46]);
    	pincbuf.append(SET_ID);pincbuf.append(stringTable[3]);pincbuf.append(DEVICE);pincbuf.append(stringTable[3]);pincbuf.append(HOST_ID_MOST);pincbuf.append(stringTable[3]);pincbuf.append(HOST_ID_LEAST);pincbuf.append(stringTable[36]);
    	pincbuf.append(SET_ID);pincbuf.append(stringTable[3]);pincbuf.append(DEVICE);pincbuf.append(stringTable[3]);pincbuf.append(HOST_ID_MOST);pincbuf.append(stringTable[3]);pincbuf.append(HOST_ID_LEAST);pincbuf.append(stringTable[3]);
    	pincbuf.append(HostPeer.HOST_ID_MOST);pincbuf.append(stringTable[28]);pincbuf.append(HOST_ID_MOST);
    	pincbuf.append(stringTable[18]);pincbuf.append(HostPeer.HOST_ID_LEAST);pincbuf.append(stringTable[28]);pincbuf.append(HOST_ID_LEAST);
    	pincbuf.append(stringTable[18]);pincbuf.append(VolumePeer.VOLUME_ID_MOST);pincbuf.append(stringTable[28]);pincbuf.append(HostPeer.VOLUME_ID_MOST);
    	pincbuf.append(stringTable[18]);pincbuf.append(VolumePeer.VOLUME_ID_LEAST);pincbuf.append(stringTable[28]);pincbuf.append(HostPeer.VOLUME_ID_LEAST);
    	pincbuf.append(stringTable[18]);pincbuf.append(SET_ID);pincbuf.append(stringTable[28]);pincbuf.append(SetPeer.SET_ID);
    	pincbuf.append(stringTable[18]);pincbuf.append(SetPeer.HOST_ID_MOST);pincbuf.append(stringTable[28]);pincbuf.append(HOST_ID_MOST);
    	pincbuf.append(stringTable[18]);pincbuf.append(SetPeer.HOST_ID_LEAST);pincbuf.append(stringTable[28]);pincbuf.append(HOST_ID_LEAST);
    	pincbuf.append(stringTable[18]);pincbuf.append(DEVICE);pincbuf.append(stringTable[28]);pincbuf.append(PartitionPeer.DEVICE_PATH);
    	pincbuf.append(stringTable[18]);pincbuf.append(PartitionPeer.HOST_ID_MOST);pincbuf.append(stringTable[28]);pincbuf.append(HOST_ID_MOST);
    	pincbuf.append(stringTable[18]);pincbuf.append(PartitionPeer.HOST_ID_LEAST);pincbuf.append(stringTable[28]);pincbuf.append(HOST_ID_LEAST);
    	pincbuf.append(stringTable[62]+INCREMENTAL_ID+stringTable[34]);
    	SELECT_PREVIOUS_INCREMENTAL_PARTITION_SET_ID_STATEMENT = pincbuf.toString();
    	
    	//Latest finished backup for a given partition in set
    	StringBuffer inbuf = new StringBuffer(SELECT_STATEMENT);
    	inbuf.append(" ");
    	inbuf.append(stringTable[2]);
    	inbuf.append(INCREMENTAL_ID);inbuf.append(stringTable[39]);inbuf.append(INCREMENTAL_ID);inbuf.append(stringTable[42]);inbuf.append(TABLE_NAME);inbuf.append(stringTable[44]);
    	// Adds a FLAGS test against 1 inside the nested select. Only rows passing that test can be
    	// chosen, and the parameter layout stays the same eight values.
    	inbuf.append(stringTable[16]+FLAGS+stringTable[17]+1+stringTable[35]);
    	inbuf.append(stringTable[18]);
    	inbuf.append(SET_ID);inbuf.append(stringTable[3]);inbuf.append(DEVICE);inbuf.append(stringTable[3]);inbuf.append(HOST_ID_MOST);inbuf.append(stringTable[3]);inbuf.append(HOST_ID_LEAST);inbuf.append(stringTable[36]);
    	inbuf.append(SET_ID);inbuf.append(stringTable[3]);inbuf.append(DEVICE);inbuf.append(stringTable[3]);inbuf.append(HOST_ID_MOST);inbuf.append(stringTable[3]);inbuf.append(HOST_ID_LEAST);inbuf.append(stringTable[3]);
    	inbuf.append(HostPeer.HOST_ID_MOST);inbuf.append(stringTable[28]);inbuf.append(HOST_ID_MOST);
    	inbuf.append(stringTable[18]);inbuf.append(HostPeer.HOST_ID_LEAST);inbuf.append(stringTable[28]);inbuf.append(HOST_ID_LEAST);
    	inbuf.append(stringTable[18]);inbuf.append(VolumePeer.VOLUME_ID_MOST);inbuf.append(stringTable[28]);inbuf.append(HostPeer.VOLUME_ID_MOST);
    	inbuf.append(stringTable[18]);inbuf.append(VolumePeer.VOLUME_ID_LEAST);inbuf.append(stringTable[28]);inbuf.append(HostPeer.VOLUME_ID_LEAST);
    	inbuf.append(stringTable[18]);inbuf.append(SET_ID);inbuf.append(stringTable[28]);inbuf.append(SetPeer.SET_ID);
    	inbuf.append(stringTable[18]);inbuf.append(SetPeer.HOST_ID_MOST);inbuf.append(stringTable[28]);inbuf.append(HOST_ID_MOST);
    	inbuf.append(stringTable[18]);inbuf.append(SetPeer.HOST_ID_LEAST);inbuf.append(stringTable[28]);inbuf.append(HOST_ID_LEAST);
    	inbuf.append(stringTable[18]);inbuf.append(DEVICE);inbuf.append(stringTable[28]);inbuf.append(PartitionPeer.DEVICE_PATH);
    	inbuf.append(stringTable[18]);inbuf.append(PartitionPeer.HOST_ID_MOST);inbuf.append(stringTable[28]);inbuf.append(HOST_ID_MOST);
    	inbuf.append(stringTable[18]);inbuf.append(PartitionPeer.HOST_ID_LEAST);inbuf.append(stringTable[28]);inbuf.append(HOST_ID_LEAST);
    	inbuf.append(stringTable[62]+INCREMENTAL_ID+stringTable[34]);
    	
    	SELECT_LAST_FINISHED_PARTITION_SET_ID_STATEMENT = inbuf.toString();
    	
    	//Set incremental per partition flags
    	StringBuffer sfg = new StringBuffer(stringTable[49]);
    	sfg.append(TABLE_NAME);
    	// Writes FLAGS_COL unqualified, with the mask bound as parameter 1 and the five key
    	// columns as parameters 2 to 6.
    	sfg.append(stringTable[58]);
    	sfg.append(FLAGS_COL);
    	sfg.append(stringTable[45]+FLAGS_COL+stringTable[51]);
    	sfg.append(stringTable[65]);
    	sfg.append(INCREMENTAL_ID);sfg.append(stringTable[3]);sfg.append(SET_ID);sfg.append(stringTable[3]);sfg.append(DEVICE);sfg.append(stringTable[3]);sfg.append(HOST_ID_MOST);
    	sfg.append(stringTable[3]);sfg.append(HOST_ID_LEAST);
    	sfg.append(stringTable[47]);
    	
    	SET_INCREMENTAL_FLAGS_STATEMENT = sfg.toString();
    	
    	StringBuffer sufg = new StringBuffer(stringTable[49]);
    	sufg.append(TABLE_NAME);
    	sufg.append(stringTable[58]);
    	sufg.append(FLAGS_COL);
    	// Differs from the set statement only in the fragments around FLAGS_COL, stringTable[32]
    	// and [63], so both can share one binding routine.
    	sufg.append(stringTable[32]+FLAGS_COL+stringTable[63]);
    	sufg.append(stringTable[65]);
    	sufg.append(INCREMENTAL_ID);sufg.append(stringTable[3]);sufg.append(SET_ID);sufg.append(stringTable[3]);sufg.append(DEVICE);sufg.append(stringTable[3]);sufg.append(HOST_ID_MOST);
    	sufg.append(stringTable[3]);sufg.append(HOST_ID_LEAST);
    	sufg.append(stringTable[47]);
    	UNSET_INCREMENTAL_FLAGS_STATEMENT= sufg.toString();
    	
    	StringBuffer stnb = new StringBuffer(stringTable[49]);
    	stnb.append(TABLE_NAME);
    	stnb.append(" ");
    	// Writes both task id halves through stringTable[57] and [54], selecting rows by those
    	// same two halves. The two parameters are the task's most and least bits.
    	stnb.append(stringTable[60]);
    	stnb.append(SCHEDULED_TASK_ID_MOST);
    	stnb.append(stringTable[57]);
    	stnb.append(SCHEDULED_TASK_ID_LEAST);
    	stnb.append(stringTable[54]);
    	stnb.append(stringTable[2]);
    	stnb.append(SCHEDULED_TASK_ID_MOST);
    	stnb.append(stringTable[3]);
    	stnb.append(SCHEDULED_TASK_ID_LEAST);
    	stnb.append(stringTable[38]);
    	SET_SCHEDULED_TASK_ID_NULL_STATEMENT = stnb.toString();

    	
    	StringBuffer inc = new StringBuffer(stringTable[49]);
    	inc.append(TABLE_NAME);
    	inc.append(stringTable[58]);
    	inc.append(FLAGS_COL);
    	// The mask 8 is built into the text here rather than bound, so the statement takes no
    	// parameters.
    	inc.append(stringTable[32]+FLAGS_COL+stringTable[64]+8+stringTable[43]);
    	
    	UNSET_ALL_DELETED_FLAGS_STATMENT = inc.toString();
    }
    @Override
    protected void _doInsertPS(BaseObject o,PreparedStatement ps)throws OMException{

		BaseIncremental iobj = (BaseIncremental)o;
		//Main Insert
		try {
			obj2Statement(iobj,ps);
			
			int result = ps.executeUpdate();
			
		} catch (SQLException e) {
			// Any SQLException from binding or executing the statement is wrapped as an
			// OMException, and the object is left unmarked.
			throw new OMException(stringTable[10],e);
		}
		// Reached only if executeUpdate did not throw, so the object is marked saved only after
		// the row write succeeded.
		markObjectSaved(o);
	}
    /**
	 * Find a row by the <b>Primary Key</b>, including deleted rows.
	 * This method will create and open its own connection to get the 
	 * object and close it before exiting.  If you have a valid 
	 * Connection Object to re-use you should use the 
	 * method that accepts one as an argument!
	 * @param inum the incremental id
	 * @param set the set
	 * @param device the device
	 * @return the Incremental that reflects the row
	 * @throws OMNotFoundException if the row that matches the PK does NOT exist.
	 * @throws OMException if a DB error occurs.
	 */
	public static Incremental doGetByPKIncludeDeleted(long inum,Set set,BaseDevice device) throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			// This variant owns the connection: it opens an embedded one, delegates, and closes it
			// in finally whether the lookup succeeds or fails. No commit is issued for this read.
			conn = DataEngine.getEmbeddedConnection();   
			if(logger.isDebugEnabled()){
        		logger.debug(stringTable[11]); 
        	}
			return IncrementalPeer.doGetByPKIncludeDeleted(inum,set,device,conn);
		}catch(SQLException se){
			// Only a SQLException raised while getting the connection lands here. Failures inside
			// the delegate come back already wrapped as OMException, or as OMNotFoundException.
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
	}
	/**
	 * Find a row by the <b>Primary Key</b>, including deleted rows,
	 * using the given connection.
	 * @param inum the incremental id
	 * @param set the set
	 * @param device the device
	 * @param conn a Connection
	 * @return the Incremental that reflects the row
	 * @throws OMNotFoundException if the row that matches the PK does NOT exist.
	 * @throws OMException if a DB error occurs.
	 */
	public static Incremental doGetByPKIncludeDeleted(long inum,Set set,BaseDevice device,Connection conn) throws OMException,OMNotFoundException{
		
		PreparedStatement ps = null;
		Incremental o  = null;
		if(logger.isDebugEnabled()){
			// Logs the statement text, then the key values joined by stringTable[17]. Both calls
			// dereference set and device, so null arguments fail here as well as later.
			logger.debug(stringTable[22]
    				+SELECT_PK_INCLUDE_DELETED_STATEMENT);
        	logger.debug(stringTable[21]
    				+Long.toString(inum)+stringTable[17]
    				+Long.toString(set.getSetID())+stringTable[17]
    				+device.getDevicePath()+stringTable[17]
    				+set.getHost().getHostID().toString()+"");
        }
		try {
			// The prepared statement is closed in this method's finally, not in doGetByPKPS, which
			// only binds and selects.
			ps = Peer.prepareSelectStatement(conn,SELECT_PK_INCLUDE_DELETED_STATEMENT);
			return IncrementalPeer.doGetByPKPS(inum,set,device,ps);
			
		} catch (SQLException e) {
			throw new OMException(stringTable[20],e);
		}
		finally{
			closePreparedStmt(ps);
		}
		
	}	
	
	private static Incremental doGetByPKPS(long inum,Set set,BaseDevice device,PreparedStatement ps)throws OMException,OMNotFoundException{
		// retval starts with the requested id. rs2Obj later overwrites it with the id read from
		// the row.
		Incremental retval = new Incremental(inum);
		try {
			// The five key values are bound in the order of the key clauses, with the host taken
			// from the set, not from the device.
			ps.setLong(1, inum);
			ps.setLong(2, set.getSetID());
			ps.setString(3,device.getDevicePath());
			ps.setLong(4,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(5,set.getHost().getHostID().getLeastSignificantBits());
			// _doSelect fills retval from the result. Its OMNotFoundException passes straight
			// through, since only SQLException is caught here.
			_doSelect(retval,ps);
			return retval;
		} catch (SQLException e) {
			throw new OMException(stringTable[1],e);
		}
		
	}
	
	/**
	 * Find a single row by the <b>Primary Key.</b>  
	 * This method will create and open its own connection to get the 
	 * object and close it before exiting.  If you have a valid 
	 * Connection Object to re-use you should use the 
	 * method that accepts one as an argument!
	 * @param inum the incremental id
	 * @param set the set
	 * @param device the device
	 * @return the Incremental that reflects the row
	 * @throws OMNotFoundException if the row that matches the PK does NOT exist.
	 * @throws OMException if a DB error occurs.
	 */
	public static Incremental doGetByPK(long inum,Set set,BaseDevice device) throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			if(logger.isDebugEnabled()){
        		logger.debug(stringTable[11]); 
        	}
			return IncrementalPeer.doGetByPK(inum,set,device,conn);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
	}
	
	/**
	 * Find a single row by the <b>Primary Key</b> using the given connection.
	 * @param inum the incremental id
	 * @param set the set
	 * @param device the device
	 * @param conn a Connection
	 * @return the Incremental that reflects the row
	 * @throws OMNotFoundException if the row that matches the PK does NOT exist.
	 * @throws OMException if a DB error occurs.
	 */
	public static Incremental doGetByPK(long inum,Set set,BaseDevice device,Connection conn) throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		Incremental o  = null;
		try {
			// Uses SELECT_PK_STATEMENT, which carries the FLAGS test against 8, unlike
			// doGetByPKIncludeDeleted, which uses the unfiltered form.
			ps = Peer.prepareSelectStatement(conn,SELECT_PK_STATEMENT);
			return IncrementalPeer.doGetByPKPS(inum,set,device,ps);
			
		} catch (SQLException e) {
			throw new OMException(stringTable[13],e);
		}
		finally{
			closePreparedStmt(ps);
		}
		
	}	
	/**
	 * Find a single row by the <b>Primary Key.</b>  
	 * This method will create and open its own connection to get the 
	 * object and close it before exiting.  If you have a valid 
	 * Connection Object to re-use you should use the 
	 * method that accepts one as an argument!
	 * @param inum the incremental id
	 * @param sid the set id
	 * @param device the device path
	 * @param hidm host ID most
	 * @param hidl host ID least
	 * @return the Incremental that reflects the row
	 * @throws OMNotFoundException if the row that matches the PK does NOT exist.
	 * @throws OMException if a DB error occurs.
	 */
	public static Incremental doGetByPK(long inum,long sid,String device,long hidm,long hidl) throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			if(logger.isDebugEnabled()){
        		logger.debug(stringTable[11]); 
        	}
			return IncrementalPeer.doGetByPK(inum,sid,device,hidm,hidl,conn);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
	}	
	/**
	 * Find a single row by the <b>Primary Key</b> using the given connection.
	 * @param inum the incremental id
	 * @param sid the set id
	 * @param device the device path
	 * @param hidm host ID most
	 * @param hidl host ID least
	 * @param conn a Connection
	 * @return the Incremental that reflects the row
	 * @throws OMNotFoundException if the row that matches the PK does NOT exist.
	 * @throws OMException if a DB error occurs.
	 */
	public static Incremental doGetByPK(long inum,long sid,String device,long hidm,long hidl,Connection conn) throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		Incremental o  = null;
		try {
			ps = Peer.prepareSelectStatement(conn,SELECT_PK_STATEMENT);
			// Same lookup as the object-based overload, for callers that hold only the raw key
			// values.
			return IncrementalPeer.doGetByPKPSByIDS(inum,sid,device,hidm,hidl,ps);
		} catch (SQLException e) {
			throw new OMException(stringTable[13],e);
		}
		finally{
			closePreparedStmt(ps);
		}
	}	
	
	private static Incremental doGetByPKPSByIDS(long inum,long sid,String device,long hidm,long hidl,PreparedStatement ps)throws OMException,OMNotFoundException{
		// Binds the raw values directly, so the caller is responsible for passing them in key
		// order: incremental id, set id, device path, host most, host least.
		Incremental retval = new Incremental(inum);
		try {
			ps.setLong(1, inum);
			ps.setLong(2, sid);
			ps.setString(3,device);
			ps.setLong(4,hidm);
			ps.setLong(5,hidl);
			_doSelect(retval,ps);
			return retval;
		} catch (SQLException e) {
			throw new OMException(stringTable[1],e);
		}
		
	}
	
	public static Records doGetAllSetPartition(Set set,Partition partition,int start,int end)throws OMException,OMNotFoundException{
		// Partition is accepted wherever BaseDevice is, so these Partition wrappers simply forward
		// to the BaseDevice methods.
		return doGetAllSetBaseDevice(set,partition,start,end);
	}
	
	public static Records doGetAllByPartition(Partition partition,int start,int end)throws OMException,OMNotFoundException{
		return doGetAllByBaseDevice(partition,start,end);
	}
	
	public static Incremental doGetLastSetPartition(Set set,Partition partition)throws OMException,OMNotFoundException{
		return doGetLastSetBaseDevice(set,partition);
	}
	
	public static Incremental doGetLastFinishedSetPartition(Set set,Partition partition)throws OMException,OMNotFoundException{
		return doGetLastFinishedSetBaseDevice(set,partition);
	}

	public static Incremental doGetFirstSetPartition(Set set,Partition partition)throws OMException,OMNotFoundException{
		return doGetFirstSetBaseDevice(set,partition);
	}

	public static Incremental doGetNextIncrementalSetPartition(Incremental incremental,Set set,Partition partition)throws OMException,OMNotFoundException{
		return doGetNextIncrementalSetBaseDevice(incremental,set,partition);
	}
	
	public static Incremental doGetPreviousIncrementalSetPartition(Incremental incremental,Set set,Partition partition)throws OMException,OMNotFoundException{
		return doGetPreviousIncrementalSetBaseDevice(incremental,set,partition);
	}
	
	public static Records doGetAllSet(Set set,int start,int end)throws OMException,OMNotFoundException{
		// Opens its own embedded connection and closes it in finally. The start and end arguments
		// pass through unchanged to the connection overload.
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			return doGetAllSet(set,conn,start,end);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
	}

	public static Records doGetAllSet(Set set,Connection conn,int start,int end)throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		// A fresh peer instance is handed to _doMultipleSelect together with the start and end
		// range.
		Peer peer = new IncrementalPeer();
		Records  o  = null;
		try {
			ps = Peer.prepareSelectStatement(conn,SELECT_ALL_BY_SET_ID_STATEMENT);
			// The three parameters match SELECT_ALL_BY_SET_ID_STATEMENT: set id, host most and
			// host least.
			ps.setLong(1, set.getSetID());
			ps.setLong(2,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3,set.getHost().getHostID().getLeastSignificantBits());
			return _doMultipleSelect(peer,ps,start,end);
	
		} catch (SQLException e) {
			throw new OMException(stringTable[15],e);
		}finally{
			closePreparedStmt(ps);
		}
	}
	
	public static Records doGetAllSetBaseDevice(Set set,BaseDevice device,int start,int end)throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			return doGetAllSetBaseDevice(set,device,conn,start,end);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
	}
	
	public static Records doGetAllSetBaseDevice(Set set,BaseDevice device,Connection conn,int start,int end)throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		Peer peer = new IncrementalPeer();
		Records  o  = null;
		try {
			//All backups associated with this partition given the set
			ps = Peer.prepareSelectStatement(conn,SELECT_ALL_PARTITION_SET_ID_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setString(2, device.getDevicePath());
			ps.setLong(3,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4,set.getHost().getHostID().getLeastSignificantBits());
			return _doMultipleSelect(peer,ps,start,end);
	
		} catch (SQLException e) {
			throw new OMException(stringTable[8],e);
		}finally{
			closePreparedStmt(ps);
		}
	}
	
	public static Records doGetAllSetBaseDeviceScheduledTask(Set set,BaseDevice device,ScheduledTask task,int start,int end)throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			return doGetAllSetBaseDeviceScheduledTask(set,device,task,conn,start,end);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
	}
	
	public static Records doGetAllSetBaseDeviceScheduledTask(Set set,BaseDevice device,ScheduledTask task,Connection conn,int start,int end)throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		Peer peer = new IncrementalPeer();
		Records  o  = null;
		try {
			//All backups associated with this partition given the set and scheduled task
			ps = Peer.prepareSelectStatement(conn,SELECT_ALL_PARTITION_SET_ID_SCHEDULED_TASK_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setString(2, device.getDevicePath());
			ps.setLong(3,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4,set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(5,task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(6,task.getScheduledTaskID().getLeastSignificantBits());
	
			return _doMultipleSelect(peer,ps,start,end);
	
		} catch (SQLException e) {
			throw new OMException(stringTable[14],e);
		}finally{
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Selects all incrementals for a given device.
	 * @param device
	 * @param start
	 * @param end
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllByBaseDevice(BaseDevice device,int start,int end)throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			return doGetAllByBaseDevice(device,conn,start,end);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
	}
	
	
	public static Records doGetAllByBaseDevice(BaseDevice device,Connection conn,int start,int end)throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		Peer peer = new IncrementalPeer();
		Records  o  = null;
		try {
			//All backups associated with this partition
			ps = Peer.prepareSelectStatement(conn,SELECT_ALL_BY_PARTITION_STATEMENT);
			ps.setString(1, device.getDevicePath());
			ps.setLong(2,device.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3,device.getHost().getHostID().getLeastSignificantBits());
			
			return _doMultipleSelect(peer,ps,start,end);
	
		} catch (SQLException e) {
			throw new OMException(stringTable[8],e);
		}finally{
			closePreparedStmt(ps);
		}
	}
	
	public static Incremental doGetLastSetBaseDevice(Set set,BaseDevice device)throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			return doGetLastSetBaseDevice(set,device,conn);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
	}
	public static Incremental doGetBySetBaseDeviceIncrementalID(Set set,BaseDevice device,long incrementalID)throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			return doGetBySetBaseDeviceIncrementalID(set,device,incrementalID,conn);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
	}
	
	public static Incremental doGetBySetBaseDeviceIncrementalID(Set set, BaseDevice device,
			long incrementalID, Connection conn) throws OMException,
			OMNotFoundException {
		PreparedStatement ps = null;
		// ret starts with id -1 and keeps it only until _doSelect fills it. If there is no
		// matching row, the not-found exception leaves before the return below.
		Incremental ret = new Incremental(-1);
		try {
			// The five parameters are incremental id, set id, device path, host most and host
			// least, the layout of SELECT_ALL_INCREMENTAL_PARTITION_SET_ID_STATEMENT.
			ps = Peer.prepareSelectStatement(conn,SELECT_ALL_INCREMENTAL_PARTITION_SET_ID_STATEMENT);
			ps.setLong(1, incrementalID);
			ps.setLong(2, set.getSetID());
			ps.setString(3, device.getDevicePath());
			ps.setLong(4,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(5,set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(ret,ps);
		} catch (SQLException e) {
			throw new OMException(stringTable[69],e);
		}finally{
			closePreparedStmt(ps);
		}
		return ret;
	}

	public static Incremental doGetLastSetBaseDevice(Set set,BaseDevice device,Connection conn)throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		Incremental ret = new Incremental(-1);
		try {
			// Parameters 1 to 4 go to the nested select and 5 to 8 repeat them for the outer row.
			// Dropping either group leaves parameters unset.
			ps = Peer.prepareSelectStatement(conn,SELECT_LAST_PARTITION_SET_ID_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setString(2, device.getDevicePath());
			ps.setLong(3,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4,set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(5, set.getSetID());
			ps.setString(6,device.getDevicePath());
			ps.setLong(7,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(8,set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(ret,ps);
			return ret;
		} catch (SQLException e) {
			throw new OMException(stringTable[7],e);
		}finally{
			closePreparedStmt(ps);
		}
	}

	public static long doGetLastSet(Set set)throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			return doGetLastSet(set,conn);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
	}
	
	/**
	 * Returns the last group id of the set.
	 * @param set
	 * @param conn
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException if there is no row or the value is null
	 */
	public static long doGetLastSet(Set set,Connection conn)throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		long ret = -1;
		long ival = -1;
		ResultSet rs  = null;
		try {
			ps = Peer.prepareSelectStatement(conn,SELECT_LAST_SET_ID_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setLong(2,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3,set.getHost().getHostID().getLeastSignificantBits());
			// At most one row is fetched, and only its first column is read.
			ps.setMaxRows(1);
			rs = ps.executeQuery();
			// A missing row and a NULL value both raise the not-found exception. This is how
			// startNewIncrementalGroup tells that a set has no groups yet.
			if(rs.next()){
				ret = rs.getLong(1);
				if(rs.wasNull()){
					throw Peer.getOMNFE();
				}
			}else{
				throw Peer.getOMNFE();
			}
		} catch (SQLException e) {
			throw new OMException(stringTable[23],e);
		}finally{
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return ret;
	}
	public static Records doGetGroupSetByID(Set set,Long setid,int limit)throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			return doGetGroupSetByID(set,setid,limit,conn);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			// Unlike the other read wrappers, this one commits before closing the connection.
			commitAndCloseConnection(conn);
		}
	}

	public static Records doGetGroupSetByID(Set set,Long setid,int limit,Connection conn)throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		try {
			ps = Peer.prepareSelectStatement(conn,SELECT_GROUP_STATEMENT);
			ps.setLong(1, set.getSetID());
			// setid is the group's incremental id. It is auto-unboxed, so a null Long throws
			// NullPointerException here.
			ps.setLong(2, setid);
			ps.setLong(3,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4,set.getHost().getHostID().getLeastSignificantBits());
			// limit caps the row count through the _doMultipleSelect overload that takes a limit
			// instead of a start and end range.
			return _doMultipleSelect(new IncrementalPeer(),ps,limit);
		} catch (SQLException e) {
			throw new OMException(stringTable[30],e);
		}finally{
			closePreparedStmt(ps);
		}
	}

	public static Incremental doGetLastFinishedSetBaseDevice(Set set,BaseDevice device)throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			return doGetLastFinishedSetBaseDevice(set,device,conn);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
	}
	
	public static Incremental doGetLastFinishedSetBaseDevice(Set set,BaseDevice device,Connection conn)throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		Incremental ret = new Incremental(-1);
		try {
			// Uses the eight-parameter layout of the last-row statement, with the added FLAGS test
			// against 1.
			ps = Peer.prepareSelectStatement(conn,SELECT_LAST_FINISHED_PARTITION_SET_ID_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setString(2, device.getDevicePath());
			ps.setLong(3,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4,set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(5, set.getSetID());
			ps.setString(6,device.getDevicePath());
			ps.setLong(7,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(8,set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(ret,ps);
		} catch (SQLException e) {
			throw new OMException(stringTable[7],e);
		}finally{
			closePreparedStmt(ps);
		}
		return ret;
	}
	
	public static Incremental doGetFirstSetBaseDevice(Set set,BaseDevice device)throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			return doGetFirstSetBaseDevice(set,device,conn);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
	}
	
	public static Incremental doGetFirstSetBaseDevice(Set set,BaseDevice device,Connection conn)throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		Incremental ret = new Incremental(-1);
		try {
			// Same eight-parameter binding as doGetLastSetBaseDevice, pointed at
			// SELECT_FIRST_PARTITION_SET_ID_STATEMENT.
			ps = Peer.prepareSelectStatement(conn,SELECT_FIRST_PARTITION_SET_ID_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setString(2, device.getDevicePath());
			ps.setLong(3,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4,set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(5, set.getSetID());
			ps.setString(6,device.getDevicePath());
			ps.setLong(7,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(8,set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(ret,ps);
		} catch (SQLException e) {
			throw new OMException(stringTable[24],e);
		}finally{
			closePreparedStmt(ps);
		}
		return ret;
	}
	
	/**
	 * Finds the NEXT backup based on the incremental and the set for the device
	 * @param incremental
	 * @param set
	 * @param device
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetNextIncrementalSetBaseDevice(Incremental incremental,Set set,BaseDevice device)throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			return doGetNextIncrementalSetBaseDevice(incremental,set,device,conn);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
	}
	
	public static Incremental doGetNextIncrementalSetBaseDevice(Incremental incremental,Set set,BaseDevice device,Connection conn)throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		Incremental ret = new Incremental(-1);
		// The null check runs before any statement is prepared, and the failure is reported as an
		// OMException that wraps a NullPointerException.
		if(incremental == null){
			throw new OMException(stringTable[6],new NullPointerException());
		}
		try {
			ps = Peer.prepareSelectStatement(conn,SELECT_NEXT_INCREMENTAL_PARTITION_SET_ID_STATEMENT);
			// The reference incremental's id is parameter 1, followed by two copies of set, device
			// and host: nine values in all.
			ps.setLong(1, incremental.getIncrementalID());
			ps.setLong(2, set.getSetID());
			ps.setString(3, device.getDevicePath());
			ps.setLong(4,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(5,set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(6, set.getSetID());
			ps.setString(7,device.getDevicePath());
			ps.setLong(8,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(9,set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(ret,ps);
		} catch (SQLException e) {
			throw new OMException(stringTable[5],e);
		}finally{
			closePreparedStmt(ps);
		}
		return ret;
	
	}
	
	/**
	 * Finds the PREVIOUS backup based on the incremental and the set for the device
	 * @param incremental
	 * @param set
	 * @param device
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetPreviousIncrementalSetBaseDevice(Incremental incremental,Set set,BaseDevice device)throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			return doGetPreviousIncrementalSetBaseDevice(incremental,set,device,conn);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
	}
	
	public static Incremental doGetPreviousIncrementalSetBaseDevice(Incremental incremental,Set set,BaseDevice device,Connection conn)throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		Incremental ret = new Incremental(-1);
		
		// Same guard as the next-incremental lookup, with its own message, stringTable[26].
		if(incremental == null){
			throw new OMException(stringTable[26],new NullPointerException());
		}
		try {
			ps = Peer.prepareSelectStatement(conn,SELECT_PREVIOUS_INCREMENTAL_PARTITION_SET_ID_STATEMENT);
			// Nine parameters, in the same layout as doGetNextIncrementalSetBaseDevice.
			ps.setLong(1, incremental.getIncrementalID());
			ps.setLong(2, set.getSetID());
			ps.setString(3, device.getDevicePath());
			ps.setLong(4,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(5,set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(6, set.getSetID());
			ps.setString(7,device.getDevicePath());
			ps.setLong(8,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(9,set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(ret,ps);
		} catch (SQLException e) {
			throw new OMException(stringTable[25],e);
		}finally{
			closePreparedStmt(ps);
		}
		return ret;
	}
	
	public static int doDeleteAllBySet(Set set)throws OMException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			return doDeleteAllBySet(set,conn);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			// The deletion takes effect when commitAndCloseConnection commits it in finally.
			commitAndCloseConnection(conn);
		}
	}
	
	public static int doDeleteAllBySet(Set set,Connection conn)throws OMException{
		PreparedStatement ps = null;
		try {
			ps = Peer.prepareSelectStatement(conn,DELETE_ALL_SET_STATEMENT);
			ps.setLong(1,set.getSetID());
			ps.setLong(2,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3,set.getHost().getHostID().getLeastSignificantBits());
			// Returns the number of rows removed; 0 when the set has no rows.
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(stringTable[30],e);
		}finally{
			closePreparedStmt(ps);
		}
		
	}
	public static void doSetIncrementalFlags(long incrementalID,Set s,BaseDevice device,int mask,boolean multiply) throws OMException, OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			doSetIncrementalFlags(incrementalID,s,device,mask,multiply,conn);
		}catch(SQLException se){
			throw new OMException(stringTable[68],se);
		}finally{
			// Commits in finally, so the flag change is saved even when this method was entered
			// through doSetIncrementalIsDeleted.
			commitAndCloseConnection(conn);
		}
	}
	
	public static void doSetIncrementalFlags(long incrementalID,Set s,BaseDevice device,int mask,boolean multiply,Connection conn) throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		try{
			
			// multiply picks the statement: true uses SET_INCREMENTAL_FLAGS_STATEMENT, false uses
			// UNSET_INCREMENTAL_FLAGS_STATEMENT. Both take the same six parameters.
			if(multiply){
				//We are turning it on
				ps = Peer.prepareStatement(conn,SET_INCREMENTAL_FLAGS_STATEMENT);
			}else{
				//We are turning it off
				ps = Peer.prepareStatement(conn,UNSET_INCREMENTAL_FLAGS_STATEMENT);
			}
			// The mask goes first, then the five key values in key order, with the host taken from
			// the set.
			ps.setInt(1,mask);
			ps.setLong(2,incrementalID);
			ps.setLong(3,s.getSetID());
			ps.setString(4,device.getDevicePath());
			ps.setLong(5,s.getHost().getHostID().getMostSignificantBits());
			ps.setLong(6,s.getHost().getHostID().getLeastSignificantBits());
			// No updated row means the key matched nothing, and that is reported as not found
			// rather than passed over silently.
			if(ps.executeUpdate()<1 ){
				throw Peer.getOMNFE();
			}
		}catch(SQLException se){
			throw new OMException(stringTable[29],se);
		}finally{
			closePreparedStmt(ps);
		}
		
	}
	/**
	 * Sets the incremental as deleted or undeleted
	 * @param i the Incremental
	 * @param isDeleted true if it is to be set deleted
	 */
	public static void doSetIncrementalIsDeleted(Incremental i,boolean isDeleted) throws OMException, OMNotFoundException{
		// The incremental's own id, set and device form the key, so the object must already have
		// all three.
		IncrementalPeer.doSetIncrementalIsDeleted(i.getIncrementalID(),i.getSet(),i.getDevice(), isDeleted);
	}
	
	/**
	 * Sets the incremental as deleted or undeleted
	 * @param incrementalID the incremental ID
	 * @param s the set
	 * @param device the device
	 * @param isDeleted true if it is to be set deleted
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static void doSetIncrementalIsDeleted(long incrementalID,Set s,BaseDevice device,boolean isDeleted) throws OMException, OMNotFoundException{
		 // Passes mask 8 and uses isDeleted as multiply: true runs the set statement and false
		 // runs the unset one.
		 IncrementalPeer.doSetIncrementalFlags(incrementalID, s,device, 8, isDeleted);
	}
	
	/**
	 * Clears the scheduled task of all incrementals created by it.
	 * @param task
	 * @return the number of updated rows
	 * @throws OMException
	 */
	public static int doRemoveAllFromScheduledTask(ScheduledTask task) throws OMException{
		Connection conn = null;
		int ret = 0;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			ret = IncrementalPeer.doRemoveAllFromScheduledTask(task,conn);
			// The commit is explicit here and is reached only if the update succeeded. On failure
			// the connection is closed without a commit.
			conn.commit();
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
		return ret;
	}
	
	public static int doRemoveAllFromScheduledTask(ScheduledTask task,Connection conn) throws OMException{
		PreparedStatement ps = null;
		try{
			ps = Peer.prepareSelectStatement(conn,SET_SCHEDULED_TASK_ID_NULL_STATEMENT);
			// The task must carry a non-null id. Its two halves select the rows whose task columns
			// are cleared.
			ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());
			// Returns how many rows were changed; 0 when no row referred to the task.
			return ps.executeUpdate();
		}catch(SQLException se){
			throw new OMException(stringTable[9],se);
		}finally{
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Quickly count the number of incremental sets
	 * @param set
	 * @param device
	 * @return
	 * @throws OMException
	 */
	public static long doCountAllSetBaseDevice(Set set,BaseDevice device) throws OMException{
		Connection conn = null;
		try{
			
			conn = DataEngine.getEmbeddedConnection();   
			return IncrementalPeer.doCountAllSetBaseDevice(set,device,conn);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
		
	}
	
	/**
	 * Quickly count the number of incremental sets
	 * @param set
	 * @param device
	 * @param conn
	 * @return
	 * @throws OMException
	 */
	public static long doCountAllSetBaseDevice(Set set,BaseDevice device,Connection conn) throws OMException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		long ret = 0;
		try{
			
			// Four parameters: set id, device path, host most, host least.
			ps = Peer.prepareSelectStatement(conn,SELECT_COUNT_BY_PARTITION_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setString(2, device.getDevicePath());
			ps.setLong(3,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4,set.getHost().getHostID().getLeastSignificantBits());
			rs = ps.executeQuery();
			// With no result row the method returns 0, the initial value, instead of throwing.
			if(rs.next()){
				ret = rs.getLong(1);
			}
		}catch(SQLException se){
			throw new OMException(stringTable[31],se);
		}finally{
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return ret;
	}
	
	
	public static long doCountAllSetBaseDeviceByIncremental(Set set,BaseDevice device,long incrementalID) throws OMException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();   
			return IncrementalPeer.doCountAllSetBaseDeviceByIncremental(set,device,incrementalID,conn);
		}catch(SQLException se){
			throw new OMException(stringTable[0],se);
		}finally{
			closeConnection(conn);
		}
		
	}

	public static long doCountAllSetBaseDeviceByIncremental(Set set,BaseDevice device,long incrementalID,Connection conn) throws OMException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		long ret = 0;
		try{
			
			// Same as doCountAllSetBaseDevice, with the incremental id as parameter 5. rs2Obj
			// calls this through the connection-owning overload to fill incrementalCount.
			ps = Peer.prepareSelectStatement(conn,SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL);
			ps.setLong(1, set.getSetID());
			ps.setString(2, device.getDevicePath());
			ps.setLong(3,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4,set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(5, incrementalID);
			rs = ps.executeQuery();
			if(rs.next()){
				ret = rs.getLong(1);
			}
		}catch(SQLException se){
			throw new OMException(stringTable[31],se);
		}finally{
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return ret;
		
	}
	

	/**
	 * Only works out the next group id; no row is written here. The group exists in memory until
	 * incrementals are saved under it.
	 */
	public static IncrementalGroup startNewIncrementalGroup(Set s) throws OMException {
		long currentId = -1;
		long newId = 0;
		try {
			// If the set's last group id is 4, newId becomes 5. If the set has no rows, or the
			// value is NULL, doGetLastSet throws not-found and newId stays 0.
			currentId = IncrementalPeer.doGetLastSet(s);
			newId = currentId +1;
		} catch (OMNotFoundException e) {
			//Dont do anything, newid is 0
			newId = 0;
		}
		IncrementalGroup group = new IncrementalGroup(newId);
		return group;
	}
	/**
	 * Uses {@link IncrementalPeer#doGetGroupSetByID(Set, Long, int)} to return a group
	 * of up to MAX_SUPPORTED_PARTITIONS incrementals under the set
	 * @param s
	 * @param groupID to get all partitions under
	 * @return
	 * @throws OMException
	 */
	public static IncrementalGroup getIncrementalGroup(Set s,Long groupID) throws OMException, OMNotFoundException {
		// The group is created with the requested id even if no rows are found. In that case it is
		// returned without any incrementals added.
		IncrementalGroup group = new IncrementalGroup(groupID);
		// Fetches up to MAX_SUPPORTED_PARTITIONS rows that share the set, group id and host.
		Records r = IncrementalPeer.doGetGroupSetByID(s, groupID,MAX_SUPPORTED_PARTITIONS);
		Incremental i = null;
		for(Object bo : r){
			// Each record is cast to Incremental, so the records must come from this peer's
			// newObject.
			i = (Incremental)bo;
			group.addIncremental(i);
		}
		return group;
	}
	
	/**
	 * Unsets the deleted flag on all incrementals
	 * @throws OMException
	 */
	protected static void doUnsetAllDeletedFlags()throws OMException{
		Connection conn = null;
		try {
			// A failure to open the connection uses stringTable[27], while failures during the
			// update use stringTable[12] from the overload.
			conn = DataEngine.getEmbeddedConnection();
			doUnsetAllDeletedFlags(conn);
		}catch(SQLException se){
			throw new OMException(stringTable[27],se);
		}
		finally{
			// The update is committed in finally when the connection is closed.
			commitAndCloseConnection(conn);
		}
	}
	protected static void doUnsetAllDeletedFlags(Connection conn) throws OMException{
		PreparedStatement ps = null;
		try {
			// Runs UNSET_ALL_DELETED_FLAGS_STATMENT with no parameters bound. The updated row
			// count is not returned.
			ps = Peer.prepareStatement(conn,UNSET_ALL_DELETED_FLAGS_STATMENT);
			ps.executeUpdate();
		}catch(SQLException se){
			throw new OMException(stringTable[12],se);
		}
		finally{
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Seventy SQL and message fragments, indexed 0 to 69 and decoded when the class loads. setup
	 * and the error paths refer to them by index, so entries must never be reordered.
	 */
	private static final String[] stringTable = {
		xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")),
		xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")),
		xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")),
		xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")),
		xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")),
		xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")),
		xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")),
		xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")),
		xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")),
		xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")),
		xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")),
		xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")),
		xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")),
		xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars("")), xorToString(toXoredChars(""))
	};
	
	//Runs after every static field above has been initialized
	static {
		// Must stay below stringTable, because setup reads the table. An exception thrown here
		// would make class initialization fail, and with it every later use of IncrementalPeer.
		setup();
	}
	
	//Undoes the single character XOR of short encoded strings
	private static char[] toXoredChars(String encoded) {
		// toCharArray returns a new array, so the in-place XOR in xorToString never touches the
		// input string.
		char[] tmp = encoded.toCharArray();
		// Arrays of two or more characters pass through unchanged and are decoded only by
		// xorToString.
		if (tmp.length >= 2) return tmp;
		// A single character is first XORed with 0x68, and xorToString then XORs it with 106 at
		// index 0. The net effect is an XOR with 0x02. An empty array is returned as it is.
		if (tmp.length > 0) tmp[0] ^= 0x68;
		return tmp;
	}
	
	//Decodes the characters with a repeating five value XOR key
	private static String xorToString(char[] encoded) {
		char[] es = encoded;
		// The key repeats every five positions: index 0 uses 106, index 1 uses 33, index 2 uses 2,
		// index 3 uses 106 and index 4 uses 104. Index 7, for example, gives 7 % 5 = 2 and key 2.
		for (int i = 0, el = es.length; i < el; i += 1) {
			int key;
			switch (i % 5) {
				case 0:
					key = 106;
					break;
				case 1:
					key = 33;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 106;
					break;
				default:
					key = 104;
					break;
			}
			// XOR with the same key restores the original value, so this loop both encodes and
			// decodes.
			es[i] ^= key;
		}
		// intern makes equal decoded strings share one instance across the many fields built from
		// them.
		return new String(es).intern();
	}
	
}

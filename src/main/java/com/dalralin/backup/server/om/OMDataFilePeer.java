/*
 * Maps rows of one table, keyed by set id, the two host id halves, a data file id and a device
 * path, to OMDataFile objects, as a Peer subclass that supplies SQL text and JDBC binding
 * callbacks. At class load, the first static block fills a string table, and the second derives
 * column names and then calls setup(), which builds the statements from that table plus column
 * names taken from SetPeer, HostPeer, VolumePeer and PartitionPeer. Each static finder gets a
 * connection, prepares one statement and binds parameters in the order the columns appear in that
 * statement's text. It then passes the statement to inherited select helpers, which use rs2Obj to
 * turn rows into objects. Most finders and both deletes also have an overload taking a Connection,
 * which leaves that connection to the caller, while the delete overloads that open their own
 * connection commit it.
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
 * All statement text is static, so every instance answers the Peer getters with the same strings,
 * including the throwaway instances made in setup and in the finders.
 */
public class OMDataFilePeer extends Peer {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(OMDataFilePeer.class.getName());
	
	/**
	 * Bare column names; rs2Obj reads result-set columns by these labels, and COLUMNS is filled
	 * from two of them.
	 */
	protected static String TABLE_NAME;
	protected static String DATA_FILE_ID_COL;
	protected static String HOST_ID_MOST_COL;
	protected static String HOST_ID_LEAST_COL;
	protected static String SET_ID_COL;
	protected static String DEVICE_PATH_COL;
	protected static String STORAGE_DISK_ID_MOST_COL;
	protected static String STORAGE_DISK_ID_LEAST_COL;
	
	
	
	/**
	 * Prefixed forms built in the second static block from TABLE_NAME and the bare name; the
	 * statement text uses these next to the columns of the other peers.
	 */
	protected static String DATA_FILE_ID;
	protected static String HOST_ID_MOST;
	protected static String HOST_ID_LEAST;
	protected static String SET_ID;
	protected static String DEVICE_PATH;
	protected static String STORAGE_DISK_ID_MOST;
	protected static String STORAGE_DISK_ID_LEAST;

	
	
	/**
	 * COLUMNS is sized from this value and setup fills only slots 0 and 1, so raising it without
	 * filling more slots leaves null entries.
	 */
	protected static int numColumns = 2;
	protected static String[] COLUMNS = null;

	/**
	 * Both clauses stay null until setup assigns them during class load.
	 */
	protected static String WHERE_CLAUSE = null;
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	
	
	/**
	 * Reached by the base class only through getINSERT_STATEMENT.
	 */
	private static String INSERT_STATEMENT = null;
	protected static String UPDATE_STATEMENT = null; 
	protected static String DELETE_STATEMENT = null;
	protected static String SELECT_STATEMENT = null; 
	protected static String SELECT_PK_STATEMENT = null;
	
	/**
	 * Built in setup; each finder binds its parameters in the order that its statement lists the
	 * matching columns.
	 */
	protected static String SELECT_ALL_SET_HOST_DEVICE_STATEMENT = null;
	protected static String SELECT_ALL_SET_HOST_STATEMENT = null;
	
	protected static String SELECT_ALL_STORAGE_DISK_ID_STATEMENT = null;
	
	/**
	 * Run with executeUpdate by the two delete methods, which return the affected row count.
	 */
	protected static String DELETE_ALL_SET_ID_STATEMENT = null;
	protected static String DELETE_ALL_SET_DEVICE_STATEMENT = null;

	// string table used to build the SQL statements and error messages, decoded once at class load
	private static final String encodedStrings[];
	static {
		// 27 slots, matching the highest index written, strs[26] in case 25.
		String strs[] = new String[27];
		// strings aliases strs, so writes through either reference land in the same array.
		String strings[] = strs;
		String s = xorToString(toXoredChars(""));
		// Starting at -1 sends the first pass to default, which stores into slot 0. Each case k
		// then stores the value decoded on the previous pass into slot k+1, so slot n holds the
		// (n+1)th decoded value. For example, slot 0 gets the value decoded before the loop and
		// slot 1 the one decoded in default.
		int i = -1;
		
		fill: while (true) {
			switch(i){
			
			case 0: 
				strings[1] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 1;
				break;
			case 1: 
				strings[2] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 2;
				break;
			case 2: 
				strings[3] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 3;
				break;
			case 3: 
				strings[4] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 4;
				break;
			case 4: 
				strings[5] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 5;
				break;
			case 5: 
				strings[6] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 6;
				break;
			case 6: 
				strings[7] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 7;
				break;
			case 7: 
				strings[8] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 8;
				break;
			case 8: 
				strings[9] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 9;
				break;
			case 9: 
				strings[10] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 10;
				break;
			case 10: 
				strings[11] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 11;
				break;
			case 11: 
				strings[12] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 12;
				break;
			case 12: 
				strings[13] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 13;
				break;
			case 13: 
				strings[14] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 14;
				break;
			case 14: 
				strings[15] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 15;
				break;
			case 15: 
				strings[16] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 16;
				break;
			case 16: 
				strings[17] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 17;
				break;
			case 17: 
				strings[18] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 18;
				break;
			case 18: 
				strings[19] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 19;
				break;
			case 19: 
				strings[20] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 20;
				break;
			case 20: 
				strings[21] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 21;
				break;
			case 21: 
				strings[22] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 22;
				break;
			case 22: 
				strings[23] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 23;
				break;
			case 23: 
				strings[24] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 24;
				break;
			case 24: 
				strings[25] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 25;
				break;	
				
			case 25: 
				strings[26] = s;
				// The labelled break leaves the while loop; a plain break would only leave the
				// switch, so i would stay 25 and the loop would never end.
				break fill;
	
			default: 
				strings[0] = s;
				strings = strs;
				s = xorToString(toXoredChars(""));
				i = 0;
				break;	
			}
		}
		// Assigned once, after all 27 slots are filled, since the field is final.
		encodedStrings = strs;
	}
	
	static {
		// Java runs static initializers in source order, so this block sees encodedStrings already
		// filled; setup below reads it and would hit null if this block came first.
		TABLE_NAME 			= xorToString(toXoredChars(""));
		
 		DATA_FILE_ID_COL 				= xorToString(toXoredChars(""));
 		HOST_ID_MOST_COL 					= xorToString(toXoredChars(""));
 		HOST_ID_LEAST_COL 					= xorToString(toXoredChars(""));
 		SET_ID_COL 							= xorToString(toXoredChars(""));
 		DEVICE_PATH_COL 					= xorToString(toXoredChars(""));
 		STORAGE_DISK_ID_MOST_COL 			= xorToString(toXoredChars(""));
 		STORAGE_DISK_ID_LEAST_COL 			= xorToString(toXoredChars(""));
		
		
 		// Needs TABLE_NAME and the bare column names assigned just above.
 		DATA_FILE_ID 			= TABLE_NAME+""+DATA_FILE_ID_COL;
		HOST_ID_MOST 			= TABLE_NAME+""+HOST_ID_MOST_COL;
		HOST_ID_LEAST 			= TABLE_NAME+""+HOST_ID_LEAST_COL;
		SET_ID 					= TABLE_NAME+""+SET_ID_COL;
		DEVICE_PATH 			= TABLE_NAME+""+DEVICE_PATH_COL;

		
		STORAGE_DISK_ID_MOST 			= TABLE_NAME+""+STORAGE_DISK_ID_MOST_COL;
		STORAGE_DISK_ID_LEAST 			= TABLE_NAME+""+STORAGE_DISK_ID_LEAST_COL;
		
		
		
		// Called last, because setup reads every prefixed name built above.
		setup();
	}
	
	
	protected static void setup(){

		// A throwaway instance whose overridden getters are handed to the init helpers.
		OMDataFilePeer peer = new OMDataFilePeer();
		
		COLUMNS = new String[numColumns];
		// Only the two storage disk columns go into COLUMNS.
		COLUMNS[0] = STORAGE_DISK_ID_MOST_COL;
		COLUMNS[1] = STORAGE_DISK_ID_LEAST_COL;
		
		// Both clauses are assigned before the init helpers receive peer, so any getter they call
		// on it already returns them.
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		
		
		UPDATE_STATEMENT = initUpdateStatement(peer); 
		DELETE_STATEMENT = initDeleteStatement(peer);
		
		// Lists this table and four other peers' tables, separated by fragment 13; the same
		// fragment separates the columns of INSERT_STATEMENT.
		SELECT_STATEMENT = encodedStrings[11] + TABLE_NAME + encodedStrings[13] + SetPeer.TABLE_NAME +  
		encodedStrings[13] + HostPeer.TABLE_NAME + encodedStrings[13] + 
		BaseDevicePeer.TABLE_NAME + encodedStrings[13] + VolumePeer.TABLE_NAME + "";
		
		// Column order here fixes indexes 1 to 7 in obj2Statement: storage disk id halves, set id,
		// host id halves, data file id, device path.
		INSERT_STATEMENT = encodedStrings[8] + 
		TABLE_NAME + encodedStrings[10] + STORAGE_DISK_ID_MOST_COL +  encodedStrings[13]+
		STORAGE_DISK_ID_LEAST_COL + encodedStrings[13]+ SET_ID + encodedStrings[13] + 
		HOST_ID_MOST + encodedStrings[13] + HOST_ID_LEAST +  encodedStrings[13] +
		DATA_FILE_ID  + encodedStrings[13]+ DEVICE_PATH + encodedStrings[15];
	
		
		
		// Built after SELECT_STATEMENT and both clauses exist.
		SELECT_PK_STATEMENT = initSelectPKStatement(peer);

		// Starts from SELECT_STATEMENT, then lists set id, host id halves and device path, the
		// values that doGetBySetHostDevice binds as parameters 1 to 4.
		StringBuffer buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(encodedStrings[2]);
		buf.append(SET_ID);
		buf.append(encodedStrings[0]);
		buf.append(HOST_ID_MOST);
		buf.append(encodedStrings[0]);
		buf.append(HOST_ID_LEAST);
		buf.append(encodedStrings[0]);
		buf.append(DEVICE_PATH);
		buf.append(encodedStrings[1]);
		
		buf.append(encodedStrings[16]);
		
		
		// Each fragment-16 step appends a pair of columns from two tables joined by fragment 5,
		// tying this table's rows to the set, host, volume and partition rows.
		buf.append(SetPeer.SET_ID);
		buf.append(encodedStrings[5]);
		buf.append(SET_ID);
		
		buf.append(encodedStrings[16]);
		
		buf.append(SetPeer.HOST_ID_MOST);
		buf.append(encodedStrings[5]);
		buf.append(HOST_ID_MOST);
		
		buf.append(encodedStrings[16]);
		
		buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(encodedStrings[5]);
		buf.append(HOST_ID_LEAST);
		
		buf.append(encodedStrings[16]);
		
		buf.append(HostPeer.HOST_ID_MOST);
		buf.append(encodedStrings[5]);
		buf.append(SetPeer.HOST_ID_MOST);
		
		buf.append(encodedStrings[16]);
		
		buf.append(HostPeer.HOST_ID_LEAST);
		buf.append(encodedStrings[5]);
		buf.append(SetPeer.HOST_ID_LEAST);
		
		buf.append(encodedStrings[16]);
		
		// The volume and partition pairs link those tables through the host row's columns.
		buf.append(VolumePeer.VOLUME_ID_MOST);
		buf.append(encodedStrings[5]);
		buf.append(HostPeer.VOLUME_ID_MOST);
		
		
		buf.append(encodedStrings[16]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);
		buf.append(encodedStrings[5]);
		buf.append(HostPeer.VOLUME_ID_LEAST);
		
		buf.append(encodedStrings[16]);
		buf.append(PartitionPeer.DEVICE_PATH);
		buf.append(encodedStrings[5]);
		buf.append(DEVICE_PATH);
		
		buf.append(encodedStrings[16]);
		
		buf.append(HostPeer.HOST_ID_MOST);
		buf.append(encodedStrings[5]);
		buf.append(PartitionPeer.HOST_ID_MOST);
		
		buf.append(encodedStrings[16]);
		
		buf.append(HostPeer.HOST_ID_LEAST);
		buf.append(encodedStrings[5]);
		buf.append(PartitionPeer.HOST_ID_LEAST);
		// Fragment 14, DATA_FILE_ID and fragment 12 close the statement; the disk statement below
		// ends the same way.
		buf.append(encodedStrings[14]);
		buf.append(DATA_FILE_ID);
		buf.append(encodedStrings[12]);
		SELECT_ALL_SET_HOST_DEVICE_STATEMENT = buf.toString();
		
		
		// Same link pairs as above, but the leading list holds only the storage disk id halves,
		// bound as parameters 1 and 2 in doGetByDisk.
		buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(encodedStrings[2]);
		buf.append(STORAGE_DISK_ID_MOST);
		buf.append(encodedStrings[0]);
		buf.append(STORAGE_DISK_ID_LEAST);
		buf.append(encodedStrings[1]);
		
		
		buf.append(encodedStrings[16]);
		
		buf.append(SetPeer.SET_ID);
		buf.append(encodedStrings[5]);
		buf.append(SET_ID);
		
		
		buf.append(encodedStrings[16]);
		
		buf.append(SetPeer.HOST_ID_MOST);
		buf.append(encodedStrings[5]);
		buf.append(HOST_ID_MOST);
		
		buf.append(encodedStrings[16]);
		buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(encodedStrings[5]);
		buf.append(HOST_ID_LEAST);
		
		
		buf.append(encodedStrings[16]);
		
		buf.append(HostPeer.HOST_ID_MOST);
		buf.append(encodedStrings[5]);
		buf.append(SetPeer.HOST_ID_MOST);
		
		
		buf.append(encodedStrings[16]);
		buf.append(HostPeer.HOST_ID_LEAST);
		buf.append(encodedStrings[5]);
		buf.append(SetPeer.HOST_ID_LEAST);
		
		
		buf.append(encodedStrings[16]);
		
		buf.append(VolumePeer.VOLUME_ID_MOST);
		buf.append(encodedStrings[5]);
		buf.append(HostPeer.VOLUME_ID_MOST);
		
		
		buf.append(encodedStrings[16]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);
		buf.append(encodedStrings[5]);
		buf.append(HostPeer.VOLUME_ID_LEAST);
		
		
		buf.append(encodedStrings[16]);
		buf.append(PartitionPeer.DEVICE_PATH);
		buf.append(encodedStrings[5]);
		buf.append(DEVICE_PATH);
		
		
		buf.append(encodedStrings[16]);
		
		buf.append(HostPeer.HOST_ID_MOST);
		buf.append(encodedStrings[5]);
		buf.append(PartitionPeer.HOST_ID_MOST);
		

		buf.append(encodedStrings[16]);
		
		buf.append(HostPeer.HOST_ID_LEAST);
		buf.append(encodedStrings[5]);
		buf.append(PartitionPeer.HOST_ID_LEAST);
		buf.append(encodedStrings[14]);
		buf.append(DATA_FILE_ID);
		buf.append(encodedStrings[12]);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT = buf.toString();

		
		
		
		
		// Three parameters, set id and then the host id halves, in the order doDeleteAllSet binds
		// them.
		DELETE_ALL_SET_ID_STATEMENT = encodedStrings[4] + TABLE_NAME + encodedStrings[9] + SET_ID +
		encodedStrings[0] + HOST_ID_MOST + encodedStrings[0] + HOST_ID_LEAST + encodedStrings[1] + "";
		
		
		// Column order is set id, device path and then host id halves, which differs from the
		// other statements; doDeleteAllSetDevice binds index 2 as a string to match.
		DELETE_ALL_SET_DEVICE_STATEMENT = encodedStrings[4] + TABLE_NAME + encodedStrings[9] + SET_ID + 
		encodedStrings[0] + DEVICE_PATH + encodedStrings[0] + HOST_ID_MOST + encodedStrings[0] + HOST_ID_LEAST + encodedStrings[1] + "";
		
		
		
		
		// Leading list has only set id and host id halves for doGetBySet, so device path appears
		// only in the link pairs and the closing part.
		buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(encodedStrings[2]);
		buf.append(SET_ID);
		buf.append(encodedStrings[0]);
		buf.append(HOST_ID_MOST);
		buf.append(encodedStrings[0]);
		buf.append(HOST_ID_LEAST);
		buf.append(encodedStrings[1]);
		
		
		buf.append(encodedStrings[16]);
		
		buf.append(SetPeer.SET_ID);
		buf.append(encodedStrings[5]);
		buf.append(SET_ID);
		buf.append(encodedStrings[16]);
		
		buf.append(SetPeer.HOST_ID_MOST);
		buf.append(encodedStrings[5]);
		buf.append(HOST_ID_MOST);
		
		buf.append(encodedStrings[16]);
		buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(encodedStrings[5]);
		buf.append(HOST_ID_LEAST);
		
		
		buf.append(encodedStrings[16]);
		
		buf.append(HostPeer.HOST_ID_MOST);
		buf.append(encodedStrings[5]);
		buf.append(SetPeer.HOST_ID_MOST);
		
		
		buf.append(encodedStrings[16]);
		buf.append(HostPeer.HOST_ID_LEAST);
		buf.append(encodedStrings[5]);
		buf.append(SetPeer.HOST_ID_LEAST);
		
		
		buf.append(encodedStrings[16]);
		
		buf.append(VolumePeer.VOLUME_ID_MOST);
		buf.append(encodedStrings[5]);
		buf.append(HostPeer.VOLUME_ID_MOST);
	
		
		buf.append(encodedStrings[16]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);
		buf.append(encodedStrings[5]);
		buf.append(HostPeer.VOLUME_ID_LEAST);
		
		
		buf.append(encodedStrings[16]);
		buf.append(PartitionPeer.DEVICE_PATH);
		buf.append(encodedStrings[5]);
		buf.append(DEVICE_PATH);
		
		
		buf.append(encodedStrings[16]);
		
		buf.append(HostPeer.HOST_ID_MOST);
		buf.append(encodedStrings[5]);
		buf.append(PartitionPeer.HOST_ID_MOST);
		

		buf.append(encodedStrings[16]);
		
		buf.append(HostPeer.HOST_ID_LEAST);
		buf.append(encodedStrings[5]);
		buf.append(PartitionPeer.HOST_ID_LEAST);
		buf.append("");
		
		// The closing part differs from the other finders: fragments 7 and 6 place DEVICE_PATH
		// before DATA_FILE_ID.
		buf.append(encodedStrings[7]);
		buf.append(DEVICE_PATH);
		buf.append(encodedStrings[6]);
		buf.append(DATA_FILE_ID);
		buf.append(encodedStrings[12]);
		SELECT_ALL_SET_HOST_STATEMENT = buf.toString();
	}
	
	
	/**
	 * Leading columns follow psSetPK's binding order (set id, host halves, data file id, device
	 * path). Fragment 17 after DATA_FILE_ID and fragment 16 before DEVICE_PATH set this apart from
	 * WHERE_CLAUSE, and the same link pairs as the finders follow.
	 */
	protected static String initSelectPKWhereClause(){
		StringBuffer buf = new StringBuffer(encodedStrings[2]);
		buf.append(SET_ID);
		buf.append(encodedStrings[0]);
		buf.append(HOST_ID_MOST);
		buf.append(encodedStrings[0]);
		buf.append(HOST_ID_LEAST);
		buf.append(encodedStrings[0]);
		buf.append(DATA_FILE_ID);
		buf.append(encodedStrings[17]);
		
		
		buf.append(encodedStrings[16]);
		buf.append(DEVICE_PATH);
		buf.append(encodedStrings[1]);
		
		
		buf.append(encodedStrings[16]);
		
		
		buf.append(SetPeer.SET_ID);
		buf.append(encodedStrings[5]);
		buf.append(SET_ID);
		
		
		buf.append(encodedStrings[16]);
		
		
		buf.append(SetPeer.HOST_ID_MOST);
		buf.append(encodedStrings[5]);
		buf.append(HOST_ID_MOST);
		
		buf.append(encodedStrings[16]);
		buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(encodedStrings[5]);
		buf.append(HOST_ID_LEAST);
		
		
		
		
		buf.append(encodedStrings[16]);
		
		buf.append(HostPeer.HOST_ID_MOST);
		buf.append(encodedStrings[5]);
		buf.append(SetPeer.HOST_ID_MOST);
		
		
		buf.append(encodedStrings[16]);
		buf.append(HostPeer.HOST_ID_LEAST);
		buf.append(encodedStrings[5]);
		buf.append(SetPeer.HOST_ID_LEAST);
		
		
		buf.append(encodedStrings[16]);
		
		buf.append(VolumePeer.VOLUME_ID_MOST);
		buf.append(encodedStrings[5]);
		buf.append(HostPeer.VOLUME_ID_MOST);
		
		
		
		
		buf.append(encodedStrings[16]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);
		buf.append(encodedStrings[5]);
		buf.append(HostPeer.VOLUME_ID_LEAST);
		
		buf.append(encodedStrings[16]);
		buf.append(PartitionPeer.DEVICE_PATH);
		buf.append(encodedStrings[5]);
		buf.append(DEVICE_PATH);
		
		
		buf.append(encodedStrings[16]);
		
		
		buf.append(HostPeer.HOST_ID_MOST);
		buf.append(encodedStrings[5]);
		buf.append(PartitionPeer.HOST_ID_MOST);
		

		buf.append(encodedStrings[16]);
		
		
		buf.append(HostPeer.HOST_ID_LEAST);
		buf.append(encodedStrings[5]);
		buf.append(PartitionPeer.HOST_ID_LEAST);
		
		buf.append("");
		return buf.toString();
	}
	
	/**
	 * The five key columns in psSetPK's order, so psSetPK can bind indexes 1 to 5 against text
	 * built from this clause.
	 */
	protected static String initWhereClause(){

		StringBuffer buf = new StringBuffer(encodedStrings[2]);
		
		buf.append(SET_ID);
		buf.append(encodedStrings[0]);
		buf.append(HOST_ID_MOST);
		buf.append(encodedStrings[0]);
		buf.append(HOST_ID_LEAST);
		buf.append(encodedStrings[0]);
		buf.append(DATA_FILE_ID);
		buf.append(encodedStrings[0]);
		buf.append(DEVICE_PATH);
		buf.append(encodedStrings[1]);
		buf.append("");
		return buf.toString();
	}
	
	
	
	@Override
	protected BaseObject newObject(){
		// -1L and nulls are placeholders; rs2Obj overwrites the data file id, set, disk and
		// partition from the row.
		return new OMDataFile(-1L, null, null, null);
	}
	
	@Override
	protected void obj2Statement(BaseObject o, PreparedStatement sql) throws SQLException  {
	
		// getDisk(), getSet(), the set's host and getPartition() are all dereferenced, so each
		// must be non-null before binding.
		BaseOMDataFile obj = (BaseOMDataFile)o;
		sql.setLong(1, obj.getDisk().getStorageDiskID().getMostSignificantBits());
		sql.setLong(2, obj.getDisk().getStorageDiskID().getLeastSignificantBits());
		sql.setLong(3, obj.getSet().getSetID());
		sql.setLong(4, obj.getSet().getHost().getHostID().getMostSignificantBits() );
		sql.setLong(5, obj.getSet().getHost().getHostID().getLeastSignificantBits() );
		sql.setLong(6, obj.getDataFileID() );
		sql.setString(7, obj.getPartition().getDevicePath() );
	
	}
	
	
	
	@Override
	protected void rs2Obj(BaseObject o, ResultSet rs) throws OMException, SQLException {
		
		BaseOMDataFile obj = (BaseOMDataFile)o;
		// Fresh holders, each filled from the same row by its own peer.
		Set set = new Set(-1L);
		StorageDisk disk = new StorageDisk((UUID)null);
		Partition partition = new Partition(null);
		
		
		obj.dataFileID = rs.getLong(DATA_FILE_ID_COL);
		// Set's peer reads its own columns out of this row, so the row must carry them, as the
		// joined SELECT_STATEMENT does.
		set.getPeer().rs2Obj(set, rs);
		obj.setSet(set);
		
		try {
			// The -1 starting values are always overwritten before they are used.
			long stor_uuid_most = -1;
			long stor_uuid_least = -1;
			boolean exists = true;
			
			// getLong returns 0 for SQL NULL, so wasNull after each read is what separates a
			// missing id from a real zero half; exists stays true only if both halves are
			// non-null.
			stor_uuid_most = rs.getLong(STORAGE_DISK_ID_MOST_COL);
			exists &= !rs.wasNull();
			stor_uuid_least = rs.getLong(STORAGE_DISK_ID_LEAST_COL);
			exists &= !rs.wasNull();
			
			if(exists){
				if(logger.isDebugEnabled()){
					logger.debug(encodedStrings[3]);
				}
				// One extra lookup per row that has a disk id.
				disk = StorageDiskPeer.doGetByPK(new UUID(stor_uuid_most,stor_uuid_least));
			}else{
				disk = null;
			}
		}catch (OMNotFoundException e1) {
			disk = null;
		}
		// disk ends up null in both the missing-id and the not-found case.
		obj.setDisk(disk);
		
		partition.getPeer().rs2Obj(partition, rs);
		obj.setPartition(partition);
		
		markObjectSaved(o);
	}

	@Override
	protected void psSetPK(BaseObject o, PreparedStatement sql) throws SQLException  {

		// Indexes 1 to 5 match WHERE_CLAUSE's column order. Unlike obj2Statement, no disk is read,
		// so key lookups work on objects whose disk is null, such as the ones doGetByPKPS builds.
		BaseOMDataFile obj = (BaseOMDataFile)o;
		sql.setLong(1, obj.getSet().getSetID());
		sql.setLong(2, obj.getSet().getHost().getHostID().getMostSignificantBits() );
		sql.setLong(3, obj.getSet().getHost().getHostID().getLeastSignificantBits() );
		sql.setLong(4, obj.getDataFileID() );
		sql.setString(5, obj.getPartition().getDevicePath() );
		

	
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

	/**
	 * 2, the length of COLUMNS.
	 */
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

	@Override
	protected  void _doInsertPS(BaseObject o, PreparedStatement sql) throws OMException {
		// The object is marked saved only after executeUpdate returns; an SQLException is wrapped
		// in OMException and leaves it unmarked.
		BaseOMDataFile obj = (BaseOMDataFile)o;
		try {
			obj2Statement(obj, sql);
			sql.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(encodedStrings[24],e);
		}
		markObjectSaved(o);
	}
	
	/**
	 * Opens an embedded connection and closes it in finally whether the lookup returns or throws;
	 * OMNotFoundException passes through unwrapped.
	 */
	public static OMDataFile doGetByPK(long dataFileID, Set set, Partition partition) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(dataFileID, set, partition, conn  );
		} catch (SQLException e) {
			throw new OMException(encodedStrings[19],e);
		}finally{
			closeConnection(conn);
		}

		
	}
	

	
	
	
	/**
	 * The caller owns conn; only the prepared statement is closed here.
	 */
	public static OMDataFile doGetByPK(long dataFileID, Set set, Partition partition,  Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement sql = null;
		
		try {
			sql = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			return doGetByPKPS( dataFileID, set, partition,  sql  );
		} catch (SQLException e) {
			throw new OMException(encodedStrings[25],e);
		} finally {
			closePreparedStmt(sql);
		}
	}
	
	private static OMDataFile doGetByPKPS(long dataFileID, Set set, Partition partition,  PreparedStatement sql) throws OMException, OMNotFoundException {
		// The disk starts null because psSetPK does not need it; _doSelect receives ret together
		// with the bound statement.
		OMDataFile ret = new OMDataFile(dataFileID, set, null, partition);
		if(logger.isDebugEnabled()){
			// set.getSetID() is only reached with debug on, but psSetPK dereferences set in every
			// case.
			logger.debug(encodedStrings[20]+Long.toString(dataFileID)+encodedStrings[13]+Long.toString(set.getSetID())+"");
		}
		try {
			ret.getPeer().psSetPK(ret, sql);
			_doSelect(ret, sql);
		}
		catch (SQLException e) {
			throw new OMException(encodedStrings[21],e);
		}
		return ret;
	}
	
	
	
	
	
	/**
	 * Unpacks the keys, so set, its host and partition must be non-null.
	 */
	public static Records doGetBySetHostDevice(Set set, Partition partition, int offset, int count) throws OMException, OMNotFoundException{
		return doGetBySetHostDevice(set.getSetID(), set.getHost().getHostID(), partition.getDevicePath(), offset, count);
	}
	
	public static Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath ,int offset, int count) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetBySetHostDevice(setID, hostID,devicePath, conn,offset, count  );
		} catch (SQLException e) {
			throw new OMException(encodedStrings[19],e);
		}finally{
			closeConnection(conn);
		}
	}
	
	public static Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath, Connection conn, int offset, int count) throws OMException, OMNotFoundException {
		PreparedStatement sql = null;
		
		try {
			sql = Peer.prepareSelectStatement(conn, SELECT_ALL_SET_HOST_DEVICE_STATEMENT);
			// Indexes 1 to 4 follow the leading column list of
			// SELECT_ALL_SET_HOST_DEVICE_STATEMENT.
			sql.setLong(1, setID);
			sql.setLong(2,hostID.getMostSignificantBits());
			sql.setLong(3,hostID.getLeastSignificantBits());
			sql.setString(4, devicePath);
			
			// Offset and count go through unchanged, along with a fresh peer instance sharing the
			// same static statements.
			return _doMultipleSelect( new OMDataFilePeer(), sql, offset, count);
		} catch (SQLException e) {
			throw new OMException(encodedStrings[22],e);
		} finally {
			closePreparedStmt(sql);
		}
	}
	
	
	public static Records doGetBySet(Set set, int offset, int count) throws OMException, OMNotFoundException{
		return doGetBySet(set.getSetID(), set.getHost().getHostID(), offset, count);
	}
	
	/**
	 * Opens and closes its own connection, as the other finders do.
	 */
	public static Records doGetBySet(long setID, UUID hostID, int offset, int count) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetBySet(setID, hostID, conn,offset, count  );
		} catch (SQLException e) {
			throw new OMException(encodedStrings[19],e);
		}finally{
			closeConnection(conn);
		}
	}
	
	public static Records doGetBySet(long setID, UUID hostID, Connection conn, int offset, int count) throws OMException, OMNotFoundException {
		PreparedStatement sql = null;
		
		try {
			sql = Peer.prepareSelectStatement(conn, SELECT_ALL_SET_HOST_STATEMENT);
			// Three parameters: set id, then the host id halves.
			sql.setLong(1, setID);
			sql.setLong(2,hostID.getMostSignificantBits());
			sql.setLong(3,hostID.getLeastSignificantBits());
			
			
			return _doMultipleSelect( new OMDataFilePeer(), sql, offset, count);
		} catch (SQLException e) {
			throw new OMException(encodedStrings[22],e);
		} finally {
			closePreparedStmt(sql);
		}
	}
	
	/**
	 * Unpacks the disk id, so disk must be non-null.
	 */
	public static Records doGetByDisk(StorageDisk disk,  int offset, int count) throws OMException, OMNotFoundException {
		return doGetByDisk(disk.getStorageDiskID(), offset, count);
	}
	
	
	public static Records doGetByDisk( UUID storageDiskID, int offset, int count) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByDisk(storageDiskID, conn,offset, count  );
		} catch (SQLException e) {
			throw new OMException(encodedStrings[19],e);
		}finally{
			closeConnection(conn);
		}
	}
	
	public static Records doGetByDisk(UUID storageDiskID, Connection conn, int offset, int count) throws OMException, OMNotFoundException {
		PreparedStatement sql = null;
		
		try {
			sql = Peer.prepareSelectStatement(conn, SELECT_ALL_STORAGE_DISK_ID_STATEMENT);
			
			// Most significant half first, matching STORAGE_DISK_ID_MOST before
			// STORAGE_DISK_ID_LEAST in the statement.
			sql.setLong(1,storageDiskID.getMostSignificantBits());
			sql.setLong(2,storageDiskID.getLeastSignificantBits());
			
			
			return _doMultipleSelect( new OMDataFilePeer(), sql, offset, count);
		} catch (SQLException e) {
			throw new OMException(encodedStrings[26],e);
		} finally {
			closePreparedStmt(sql);
		}
	}
	
	/**
	 * commitAndCloseConnection in finally makes the delete take effect here; the Connection
	 * overload leaves the commit to the caller. The result is executeUpdate's row count, 0 when
	 * nothing matched.
	 */
	public static int doDeleteAllSet(Set set) throws OMException{
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doDeleteAllSet(set, conn);
		} catch (SQLException e) {
			throw new OMException(encodedStrings[19],e);
		}finally{
			commitAndCloseConnection(conn);
		}
		
	}
	
	/**
	 * Removes rows of every device in the set for that host.
	 */
	public static int doDeleteAllSet(Set set, Connection conn) throws OMException {
		PreparedStatement sql = null;
		try {
			sql = Peer.prepareSelectStatement(conn, DELETE_ALL_SET_ID_STATEMENT);
			sql.setLong(1, set.getSetID());
			sql.setLong(2, set.getHost().getHostID().getMostSignificantBits());
			sql.setLong(3, set.getHost().getHostID().getLeastSignificantBits());
			return sql.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(encodedStrings[23],e);
		}finally{
			closePreparedStmt(sql);
		}
	}

	/**
	 * Commits and closes its own connection, like doDeleteAllSet.
	 */
	public static int doDeleteAllSetDevice(Set set, BaseDevice device) throws OMException{
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doDeleteAllSetDevice(set,device,conn);
		} catch (SQLException e) {
			throw new OMException(encodedStrings[19],e);
		}finally{
			commitAndCloseConnection(conn);
		}
		
	}
	
	public static int doDeleteAllSetDevice(Set set, BaseDevice device, Connection conn) throws OMException {
		PreparedStatement sql = null;
		try {
			sql = Peer.prepareSelectStatement(conn, DELETE_ALL_SET_DEVICE_STATEMENT);
			sql.setLong(1, set.getSetID());
			// Index 2 is the device path, matching the order of DELETE_ALL_SET_DEVICE_STATEMENT.
			sql.setString(2, device.getDevicePath());
			sql.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			sql.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			return sql.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(encodedStrings[18],e);
		}finally{
			closePreparedStmt(sql);
		}
	}

	// first decoding step: a string shorter than two chars has its first char xored with 0x53
	private static char[] toXoredChars(String str) {
		char strchars[] = str.toCharArray();
		// An empty array is returned as it is, so strchars[0] is never touched.
		if (strchars.length == 0) return strchars;
		// Only a string of exactly one char changes; longer strings pass through unchanged.
		if (strchars.length < 2) {
			strchars[0] ^= 0x53;
		}
		return strchars;
	}

	// second decoding step: every char is xored with a key repeating every five positions
	private static String xorToString(char[] cryptic) {
		// Position 7 gives 7 % 5 = 2 and so key 117; since xor undoes itself, applying the same
		// pass twice returns the input.
		for (int i = 0; i < cryptic.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 21;
				break;
			case 1:
				key = 105;
				break;
			case 2:
				key = 117;
				break;
			case 3:
				key = 44;
				break;
			default:
				key = 83;
				break;
			}
			cryptic[i] ^= key;
		}
		// intern makes equal results share one String instance.
		return new String(cryptic).intern();
	}
}

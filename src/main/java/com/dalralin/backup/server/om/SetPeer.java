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
 * The Peer class represents a java Object Manager (OM) for the Set table that conatins backup sets.  This
 * object is used to perform all of the db read/write operations on the 'table'.
 *
 */

public class SetPeer extends Peer {

	/**
	 * The Serial UID of the class
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * log4j logging mechanism
	 */
	private static Logger logger = Logger.getLogger(SetPeer.class.getName());

	//
	// String Variables used for statements and queries.
	//

	//  Table Name.
	protected static String TABLE_NAME;

	//  Column name for the table.
	protected static String SET_ID_COL;
	protected static String HOST_ID_MOST_COL;
	protected static String HOST_ID_LEAST_COL;
	protected static String COMPRESSION_TYPE_COL;
	protected static String COMPRESSION_LEVEL_COL;
	protected static String ENCRYPTION_TYPE_COL;
	protected static String ENCRYPTION_KEY_SIZE_COL;
	protected static String TIME_SET_CREATED_COL; 
	protected static String DISK_USAGE_COL;
	protected static String STORAGE_DISK_ID_MOST_COL;
	protected static String STORAGE_DISK_ID_LEAST_COL;
	protected static String MAX_INCREMENTALS_COL;
	protected static String MAX_FREE_SPACE_COL;
	protected static String FLAGS_COL;

	//  Table.Column names for the table.
	protected static String SET_ID;
	protected static String HOST_ID_MOST;
	protected static String HOST_ID_LEAST;
	protected static String COMPRESSION_TYPE;
	protected static String COMPRESSION_LEVEL;
	protected static String ENCRYPTION_TYPE;
	protected static String ENCRYPTION_KEY_SIZE;
	protected static String TIME_SET_CREATED;
	protected static String DISK_USAGE;
	protected static String STORAGE_DISK_ID_MOST;
	protected static String STORAGE_DISK_ID_LEAST;
	protected static String MAX_INCREMENTALS;
	protected static String MAX_FREE_SPACE;
	protected static String FLAGS;

	//  The number of columns in the table.
	protected static int numColumns;

	/**
	 * String array which holds the column names.
	 */
	protected static String[] COLUMNS;

	//  This is where we put the 'where clause' we use for partial primary keys
	protected static String WHERE_CLAUSE;

	/**
	 * Delete where clause, base on primary key
	 */
	protected static String DELETE_PK_WHERE_CLAUSE;

	/**
	 * Select where clause
	 */
	protected static String SELECT_PK_WHERE_CLAUSE;

	/**
	 * Insert sql statement
	 */
	private static String INSERT_STATEMENT;

	/**
	 * Update sql statement
	 */
	protected static String UPDATE_STATEMENT;

	/**
	 * Delete sql statement
	 */
	protected static String DELETE_STATEMENT;

	/**
	 * Select sql statement
	 */
	protected static String SELECT_STATEMENT;

	/**
	 * Select by primary key sql statement
	 */
	protected static String SELECT_PK_STATEMENT;

	/**
	 * where clause for select by primary key including deleted objects
	 */
	protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;

	/**
	 * Sql statement for select by primary key includeing deleted objects
	 */
	protected static String SELECT_PK_INCLUDE_DELETED_STATEMENT;

	/**
	 * Sql statement for select all from host where it is not deleted
	 */
	protected static String SELECT_ALL_HOST_ID_STATEMENT;

	/**
	 * Sql statement for select all from host and including deleted
	 */
	protected static String SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT;

	/**
	 * Sql statement for select all from storage disk id which have not been deleted
	 */
	protected static String SELECT_ALL_STORAGE_DISK_ID_STATEMENT;

	/**
	 * sql statement to return all sets that have the specified flags
	 */

	protected static String SELECT_ALL_BY_FLAGS_STATEMENT;

	protected static String SET_SET_FLAGS_STATEMENT;

	protected static String UNSET_SET_FLAGS_STATEMENT;

	protected static String CHANGE_USAGE_STATEMENT;

	protected static String LOAD_USAGE_STATEMENT;

	protected static String UNSET_ALL_DELETED_FLAGS_STATMENT;

	/**
	 * do not change order of this
	 */
	private static final String[] decodedStrings;

	static {
		// The strings are stored obfuscated and decoded once when the class is loaded.
		final String[] encodedStrings = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", ""
		};
		String[] strArray = new String[encodedStrings.length];
		for (int k = 0; k < encodedStrings.length; k++) {
			strArray[k] = xorToString(toXoredChars(encodedStrings[k]));
		}
		decodedStrings = strArray;

		SetPeer.TABLE_NAME = xorToString(toXoredChars(""));
		SetPeer.SET_ID_COL = xorToString(toXoredChars(""));
		SetPeer.HOST_ID_MOST_COL = xorToString(toXoredChars(""));
		SetPeer.HOST_ID_LEAST_COL = xorToString(toXoredChars(""));
		SetPeer.COMPRESSION_TYPE_COL = xorToString(toXoredChars(""));
		SetPeer.COMPRESSION_LEVEL_COL = xorToString(toXoredChars(""));
		SetPeer.ENCRYPTION_TYPE_COL = xorToString(toXoredChars(""));
		SetPeer.ENCRYPTION_KEY_SIZE_COL = xorToString(toXoredChars(""));
		SetPeer.TIME_SET_CREATED_COL = xorToString(toXoredChars(""));
		SetPeer.DISK_USAGE_COL = xorToString(toXoredChars(""));
		SetPeer.STORAGE_DISK_ID_MOST_COL = xorToString(toXoredChars(""));
		SetPeer.STORAGE_DISK_ID_LEAST_COL = xorToString(toXoredChars(""));
		SetPeer.MAX_INCREMENTALS_COL = xorToString(toXoredChars(""));
		SetPeer.MAX_FREE_SPACE_COL = xorToString(toXoredChars(""));
		SetPeer.FLAGS_COL = xorToString(toXoredChars(""));

		SetPeer.SET_ID = TABLE_NAME + "" + SET_ID_COL;
		SetPeer.HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
		SetPeer.HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
		SetPeer.COMPRESSION_TYPE = TABLE_NAME + "" + COMPRESSION_TYPE_COL;
		SetPeer.COMPRESSION_LEVEL = TABLE_NAME + "" + COMPRESSION_LEVEL_COL;
		SetPeer.ENCRYPTION_TYPE = TABLE_NAME + "" + ENCRYPTION_TYPE_COL;
		SetPeer.ENCRYPTION_KEY_SIZE = TABLE_NAME + "" + ENCRYPTION_KEY_SIZE_COL;
		SetPeer.TIME_SET_CREATED = TABLE_NAME + "" + TIME_SET_CREATED_COL;
		SetPeer.DISK_USAGE = TABLE_NAME + "" + DISK_USAGE_COL;
		SetPeer.STORAGE_DISK_ID_MOST = TABLE_NAME + "" + STORAGE_DISK_ID_MOST_COL;
		SetPeer.STORAGE_DISK_ID_LEAST = TABLE_NAME + "" + STORAGE_DISK_ID_LEAST_COL;
		SetPeer.MAX_INCREMENTALS = TABLE_NAME + "" + MAX_INCREMENTALS_COL;
		SetPeer.MAX_FREE_SPACE = TABLE_NAME + "" + MAX_FREE_SPACE_COL;
		SetPeer.FLAGS = TABLE_NAME + "" + FLAGS_COL;
		SetPeer.numColumns = 11;
		SetPeer.COLUMNS = null;
		SetPeer.WHERE_CLAUSE = null;
		SetPeer.DELETE_PK_WHERE_CLAUSE = null;
		SetPeer.SELECT_PK_WHERE_CLAUSE = null;
		SetPeer.INSERT_STATEMENT = null;
		SetPeer.UPDATE_STATEMENT = null;
		SetPeer.DELETE_STATEMENT = null;
		SetPeer.SELECT_STATEMENT = null;
		SetPeer.SELECT_PK_STATEMENT = null;
		SetPeer.SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = null;
		SetPeer.SELECT_PK_INCLUDE_DELETED_STATEMENT = null;
		SetPeer.SELECT_ALL_HOST_ID_STATEMENT = null;
		SetPeer.SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT = null;
		SetPeer.SELECT_ALL_STORAGE_DISK_ID_STATEMENT = null;
		SetPeer.SELECT_ALL_BY_FLAGS_STATEMENT = null;
		SetPeer.SET_SET_FLAGS_STATEMENT = null;
		SetPeer.UNSET_SET_FLAGS_STATEMENT = null;
		SetPeer.CHANGE_USAGE_STATEMENT = null;
		SetPeer.LOAD_USAGE_STATEMENT = null;
		SetPeer.UNSET_ALL_DELETED_FLAGS_STATMENT = null;
		SetPeer.setup();
	}

	private static Set doGetByPKPS(
			long setID,
			Host host,
			PreparedStatement ps)
	throws OMException, OMNotFoundException {
		Set set = new Set(setID);
		set.setHost(host);

		doGetByPKPS(set, ps);

		return set;
	}

	private static BaseSet doGetByPKPS(
			BaseSet set,
			PreparedStatement ps)
	throws OMException, OMNotFoundException {

		if (logger.isDebugEnabled()) {
			logger.debug(decodedStrings[52] + set.getSetID());
		}

		try {
			ps.setLong(1, set.getSetID());
			ps.setLong(2, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3, set.getHost().getHostID().getLeastSignificantBits());



			_doSelect(set, ps);
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[51], sqle);
		}
		return set;
	}

	protected static void setup() {
		StringBuffer buf = null;

		Object tmpObj = null;

		final SetPeer sp = new SetPeer();

		//  Setup the String[] COLUMNS variable.
		COLUMNS = new String[numColumns];
		COLUMNS[0] = COMPRESSION_TYPE;
		COLUMNS[1] = COMPRESSION_LEVEL;
		COLUMNS[2] = ENCRYPTION_TYPE;
		COLUMNS[3] = ENCRYPTION_KEY_SIZE;
		COLUMNS[4] = TIME_SET_CREATED;
		COLUMNS[5] = DISK_USAGE;
		COLUMNS[6] = STORAGE_DISK_ID_MOST;
		COLUMNS[7] = STORAGE_DISK_ID_LEAST;
		COLUMNS[8] = MAX_INCREMENTALS;
		COLUMNS[9] = MAX_FREE_SPACE;
		COLUMNS[10] = FLAGS;

		//  Initiate the where clauses.
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = initSelectPKIncludeDeletedWhereClause();

		UPDATE_STATEMENT = initUpdateStatement(sp);


		DELETE_PK_WHERE_CLAUSE = initDeletePKWhereClause();

		DELETE_STATEMENT = decodedStrings[32] + TABLE_NAME + " " + DELETE_PK_WHERE_CLAUSE;

		StringBuffer selectStmt = new StringBuffer(decodedStrings[19]);
		selectStmt.append(TABLE_NAME);
		selectStmt.append(decodedStrings[10]);
		selectStmt.append(HostPeer.TABLE_NAME);
		selectStmt.append(decodedStrings[10]);
		selectStmt.append(VolumePeer.TABLE_NAME);
		selectStmt.append("");
		SELECT_STATEMENT = selectStmt.toString();

		// The select statement with a where clause that does not exclude sets flagged as deleted

		SELECT_PK_INCLUDE_DELETED_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;

		//  Set up INSERT_STATEMENT.
		buf = new StringBuffer(decodedStrings[39]);
		buf.append(TABLE_NAME);
		buf.append(decodedStrings[28]);
		buf.append(COMPRESSION_TYPE);
		buf.append(decodedStrings[10]);
		buf.append(COMPRESSION_LEVEL);
		buf.append(decodedStrings[10]);
		buf.append(ENCRYPTION_TYPE);
		buf.append(decodedStrings[10]);
		buf.append(ENCRYPTION_KEY_SIZE);
		buf.append(decodedStrings[10]);
		buf.append(TIME_SET_CREATED);
		buf.append(decodedStrings[10]);
		buf.append(DISK_USAGE);
		buf.append(decodedStrings[10]);
		buf.append(STORAGE_DISK_ID_MOST);
		buf.append(decodedStrings[10]);
		buf.append(STORAGE_DISK_ID_LEAST);
		buf.append(decodedStrings[10]);
		buf.append(MAX_INCREMENTALS);
		buf.append(decodedStrings[10]);
		buf.append(MAX_FREE_SPACE);
		buf.append(decodedStrings[10]);
		buf.append(FLAGS);
		buf.append(decodedStrings[10]);
		buf.append(SET_ID);
		buf.append(decodedStrings[10]);
		buf.append(HOST_ID_MOST);
		buf.append(decodedStrings[10]);
		buf.append(HOST_ID_LEAST);

		buf.append(decodedStrings[22]);
		INSERT_STATEMENT = buf.toString();

		//  Set up SELECT_PK_STATEMENT.
		SELECT_PK_STATEMENT = initSelectPKStatement(sp);

		StringBuffer SELECT_ALL_HOST_ID_STATEMENT_BUF = new StringBuffer(SELECT_STATEMENT);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(" ");
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(decodedStrings[13]);
		
		//Make sure deleted flags is not set for result set 
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(decodedStrings[12]+FLAGS+decodedStrings[10]+8+decodedStrings[8]);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(decodedStrings[9]);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(HOST_ID_MOST);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(decodedStrings[14]);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(HOST_ID_LEAST);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(decodedStrings[14]);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(HostPeer.HOST_ID_MOST);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(decodedStrings[11]);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(HOST_ID_MOST);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(decodedStrings[9]);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(HostPeer.HOST_ID_LEAST);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(decodedStrings[11]);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(HOST_ID_LEAST);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(decodedStrings[9]);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(VolumePeer.VOLUME_ID_MOST);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(decodedStrings[11]);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(HostPeer.VOLUME_ID_MOST);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(decodedStrings[9]);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(VolumePeer.VOLUME_ID_LEAST);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(decodedStrings[11]);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(HostPeer.VOLUME_ID_LEAST);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(decodedStrings[21]);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(SET_ID);
		SELECT_ALL_HOST_ID_STATEMENT_BUF.append(decodedStrings[34]);
		
		SELECT_ALL_HOST_ID_STATEMENT = SELECT_ALL_HOST_ID_STATEMENT_BUF.toString();
		
		StringBuffer SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF = new StringBuffer(SELECT_STATEMENT);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(" ");
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(decodedStrings[13]);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(HOST_ID_MOST);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(decodedStrings[14]);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(HOST_ID_LEAST);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(decodedStrings[14]);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(HostPeer.HOST_ID_MOST);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(decodedStrings[11]);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(HOST_ID_MOST);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(decodedStrings[9]);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(HostPeer.HOST_ID_LEAST);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(decodedStrings[11]);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(HOST_ID_LEAST);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(decodedStrings[9]);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(VolumePeer.VOLUME_ID_MOST);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(decodedStrings[11]);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(HostPeer.VOLUME_ID_MOST);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(decodedStrings[9]);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(VolumePeer.VOLUME_ID_LEAST);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(decodedStrings[11]);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(HostPeer.VOLUME_ID_LEAST);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(decodedStrings[21]);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(SET_ID);
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.append(decodedStrings[34]);
		
		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT = SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT_BUF.toString();

		StringBuffer SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF = new StringBuffer(SELECT_STATEMENT);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(" ");
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(decodedStrings[13]);
		
		//Make sure deleted flags is not set for result set 
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(decodedStrings[12]+FLAGS+decodedStrings[10]+8+decodedStrings[8]);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(decodedStrings[9]);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(STORAGE_DISK_ID_MOST);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(decodedStrings[14]);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(STORAGE_DISK_ID_LEAST);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(decodedStrings[14]);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(HostPeer.HOST_ID_MOST);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(decodedStrings[11]);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(HOST_ID_MOST);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(decodedStrings[9]);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(HostPeer.HOST_ID_LEAST);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(decodedStrings[11]);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(HOST_ID_LEAST);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(decodedStrings[9]);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(VolumePeer.VOLUME_ID_MOST);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(decodedStrings[11]);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(HostPeer.VOLUME_ID_MOST);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(decodedStrings[9]);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(VolumePeer.VOLUME_ID_LEAST);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(decodedStrings[11]);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(HostPeer.VOLUME_ID_LEAST);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(decodedStrings[21]);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(SET_ID);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.append(decodedStrings[34]);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT = SELECT_ALL_STORAGE_DISK_ID_STATEMENT_BUF.toString();

		SELECT_ALL_BY_FLAGS_STATEMENT = SELECT_STATEMENT+decodedStrings[35]+decodedStrings[30]+FLAGS+decodedStrings[25]+decodedStrings[20]+"";

		StringBuffer SET_SET_FLAGS_STATEMENT_BUF = new StringBuffer(decodedStrings[23]);
		SET_SET_FLAGS_STATEMENT_BUF.append(TABLE_NAME);
		SET_SET_FLAGS_STATEMENT_BUF.append(decodedStrings[37]);
		SET_SET_FLAGS_STATEMENT_BUF.append(FLAGS_COL);
		SET_SET_FLAGS_STATEMENT_BUF.append(decodedStrings[17]+FLAGS_COL+decodedStrings[25]);
		SET_SET_FLAGS_STATEMENT_BUF.append(decodedStrings[31]);
		SET_SET_FLAGS_STATEMENT_BUF.append(SET_ID);
		SET_SET_FLAGS_STATEMENT_BUF.append(decodedStrings[14]);
		SET_SET_FLAGS_STATEMENT_BUF.append(HOST_ID_MOST);
		SET_SET_FLAGS_STATEMENT_BUF.append(decodedStrings[14]);
		SET_SET_FLAGS_STATEMENT_BUF.append(HOST_ID_LEAST);
		SET_SET_FLAGS_STATEMENT_BUF.append(decodedStrings[20]);
		SET_SET_FLAGS_STATEMENT_BUF.append("");
		SET_SET_FLAGS_STATEMENT = SET_SET_FLAGS_STATEMENT_BUF.toString();

		StringBuffer UNSET_SET_FLAGS_STATEMENT_BUF = new StringBuffer(decodedStrings[23]);
		UNSET_SET_FLAGS_STATEMENT_BUF.append(TABLE_NAME);
		UNSET_SET_FLAGS_STATEMENT_BUF.append(decodedStrings[37]);
		UNSET_SET_FLAGS_STATEMENT_BUF.append(FLAGS_COL);
		UNSET_SET_FLAGS_STATEMENT_BUF.append(decodedStrings[18]+FLAGS_COL+decodedStrings[38]);
		UNSET_SET_FLAGS_STATEMENT_BUF.append(decodedStrings[31]);
		UNSET_SET_FLAGS_STATEMENT_BUF.append(SET_ID);
		UNSET_SET_FLAGS_STATEMENT_BUF.append(decodedStrings[14]);
		UNSET_SET_FLAGS_STATEMENT_BUF.append(HOST_ID_MOST);
		UNSET_SET_FLAGS_STATEMENT_BUF.append(decodedStrings[14]);
		UNSET_SET_FLAGS_STATEMENT_BUF.append(HOST_ID_LEAST);
		UNSET_SET_FLAGS_STATEMENT_BUF.append(decodedStrings[20]);
		UNSET_SET_FLAGS_STATEMENT_BUF.append("");
		UNSET_SET_FLAGS_STATEMENT = UNSET_SET_FLAGS_STATEMENT_BUF.toString();

		StringBuffer LOAD_USAGE_STATEMENT_BUF = new StringBuffer(decodedStrings[36]);
		LOAD_USAGE_STATEMENT_BUF.append(DISK_USAGE_COL);
		LOAD_USAGE_STATEMENT_BUF.append(decodedStrings[26]);
		LOAD_USAGE_STATEMENT_BUF.append(TABLE_NAME);
		LOAD_USAGE_STATEMENT_BUF.append(decodedStrings[35]);
		LOAD_USAGE_STATEMENT_BUF.append(SET_ID);
		LOAD_USAGE_STATEMENT_BUF.append(decodedStrings[14]);
		LOAD_USAGE_STATEMENT_BUF.append(HOST_ID_MOST);
		LOAD_USAGE_STATEMENT_BUF.append(decodedStrings[14]);
		LOAD_USAGE_STATEMENT_BUF.append(HOST_ID_LEAST);
		LOAD_USAGE_STATEMENT_BUF.append(decodedStrings[24]);
		LOAD_USAGE_STATEMENT = LOAD_USAGE_STATEMENT_BUF.toString();

		StringBuffer CHANGE_USAGE_STATEMENT_BUF = new StringBuffer(decodedStrings[23]);
		CHANGE_USAGE_STATEMENT_BUF.append(TABLE_NAME);
		CHANGE_USAGE_STATEMENT_BUF.append(decodedStrings[37]);
		CHANGE_USAGE_STATEMENT_BUF.append(DISK_USAGE_COL);
		CHANGE_USAGE_STATEMENT_BUF.append(decodedStrings[11]);
		CHANGE_USAGE_STATEMENT_BUF.append(DISK_USAGE_COL);
		CHANGE_USAGE_STATEMENT_BUF.append(decodedStrings[27]);
		CHANGE_USAGE_STATEMENT_BUF.append(decodedStrings[31]);
		CHANGE_USAGE_STATEMENT_BUF.append(SET_ID);
		CHANGE_USAGE_STATEMENT_BUF.append(decodedStrings[14]);
		CHANGE_USAGE_STATEMENT_BUF.append(HOST_ID_MOST);
		CHANGE_USAGE_STATEMENT_BUF.append(decodedStrings[14]);
		CHANGE_USAGE_STATEMENT_BUF.append(HOST_ID_LEAST);
		CHANGE_USAGE_STATEMENT_BUF.append(decodedStrings[24]);
		CHANGE_USAGE_STATEMENT = CHANGE_USAGE_STATEMENT_BUF.toString();

		StringBuffer UNSET_ALL_DELETED_FLAGS_STATMENT_BUF = new StringBuffer(decodedStrings[23]);
		UNSET_ALL_DELETED_FLAGS_STATMENT_BUF.append(TABLE_NAME);
		UNSET_ALL_DELETED_FLAGS_STATMENT_BUF.append(decodedStrings[37]);
		UNSET_ALL_DELETED_FLAGS_STATMENT_BUF.append(FLAGS_COL);
		UNSET_ALL_DELETED_FLAGS_STATMENT_BUF.append(decodedStrings[18]+FLAGS_COL+decodedStrings[29]+8+decodedStrings[33]);
		UNSET_ALL_DELETED_FLAGS_STATMENT = UNSET_ALL_DELETED_FLAGS_STATMENT_BUF.toString();
	}

	/**
	 * Method to init the select pk where clause statement
	 * @return String - The where clause for a select pk statment
	 */
	protected static String initSelectPKWhereClause(){
		StringBuffer whereClauseBuf = new StringBuffer(decodedStrings[13]);
		whereClauseBuf.append(decodedStrings[12]+FLAGS+decodedStrings[10]+8+decodedStrings[8]);
		whereClauseBuf.append(decodedStrings[9]);
		whereClauseBuf.append(SET_ID);
		whereClauseBuf.append(decodedStrings[14]);
		whereClauseBuf.append(HOST_ID_MOST);
		whereClauseBuf.append(decodedStrings[14]);
		whereClauseBuf.append(HOST_ID_LEAST);
		whereClauseBuf.append(decodedStrings[14]);
		whereClauseBuf.append(HostPeer.HOST_ID_MOST);
		whereClauseBuf.append(decodedStrings[11]);
		whereClauseBuf.append(HOST_ID_MOST);
		whereClauseBuf.append(decodedStrings[9]);
		whereClauseBuf.append(HostPeer.HOST_ID_LEAST);
		whereClauseBuf.append(decodedStrings[11]);
		whereClauseBuf.append(HOST_ID_LEAST);
		whereClauseBuf.append(decodedStrings[9]);
		whereClauseBuf.append(VolumePeer.VOLUME_ID_MOST);
		whereClauseBuf.append(decodedStrings[11]);
		whereClauseBuf.append(HostPeer.VOLUME_ID_MOST);
		whereClauseBuf.append(decodedStrings[9]);
		whereClauseBuf.append(VolumePeer.VOLUME_ID_LEAST);
		whereClauseBuf.append(decodedStrings[11]);
		whereClauseBuf.append(HostPeer.VOLUME_ID_LEAST);

		whereClauseBuf.append("");
		return whereClauseBuf.toString();
	}
	
	/**
	 * Method to init the where clause statement
	 * @return String - The where clause for this table
	 */
	protected static String initWhereClause(){
		StringBuffer whereClauseBuf = new StringBuffer(decodedStrings[13]);
		whereClauseBuf.append(decodedStrings[12]+FLAGS+decodedStrings[10]+8+decodedStrings[8]);
		whereClauseBuf.append(decodedStrings[9]);
		whereClauseBuf.append(SET_ID);
		whereClauseBuf.append(decodedStrings[14]);
		whereClauseBuf.append(HOST_ID_MOST);
		whereClauseBuf.append(decodedStrings[14]);
		whereClauseBuf.append(HOST_ID_LEAST);

		whereClauseBuf.append(decodedStrings[49]);
		return whereClauseBuf.toString();
	}

	/**
	 * Method to init delete pk where clause statement.
	 * @return String - The delete pk where clause statement.
	 */
	protected static String initDeletePKWhereClause(){
		StringBuffer whereClauseBuf = new StringBuffer(decodedStrings[13]);
		whereClauseBuf.append(SET_ID);
		whereClauseBuf.append(decodedStrings[14]);
		whereClauseBuf.append(HOST_ID_MOST);
		whereClauseBuf.append(decodedStrings[14]);
		whereClauseBuf.append(HOST_ID_LEAST);

		whereClauseBuf.append(decodedStrings[20]);
		return whereClauseBuf.toString();
	}

	/**
	 * Method to init the select pk where clause statement that will still return sets flagged as deleted
	 * @return String - The where clause for a select pk statement that includes deleted objects
	 */
	protected static String initSelectPKIncludeDeletedWhereClause(){
		StringBuffer whereClauseBuf = new StringBuffer(decodedStrings[13]);
		whereClauseBuf.append(SET_ID);
		whereClauseBuf.append(decodedStrings[14]);
		whereClauseBuf.append(HOST_ID_MOST);
		whereClauseBuf.append(decodedStrings[14]);
		whereClauseBuf.append(HOST_ID_LEAST);
		whereClauseBuf.append(decodedStrings[14]);
		whereClauseBuf.append(HostPeer.HOST_ID_MOST);
		whereClauseBuf.append(decodedStrings[11]);
		whereClauseBuf.append(HOST_ID_MOST);
		whereClauseBuf.append(decodedStrings[9]);
		whereClauseBuf.append(HostPeer.HOST_ID_LEAST);
		whereClauseBuf.append(decodedStrings[11]);
		whereClauseBuf.append(HOST_ID_LEAST);
		whereClauseBuf.append(decodedStrings[9]);
		whereClauseBuf.append(VolumePeer.VOLUME_ID_MOST);
		whereClauseBuf.append(decodedStrings[11]);
		whereClauseBuf.append(HostPeer.VOLUME_ID_MOST);
		whereClauseBuf.append(decodedStrings[9]);
		whereClauseBuf.append(VolumePeer.VOLUME_ID_LEAST);
		whereClauseBuf.append(decodedStrings[11]);
		whereClauseBuf.append(HostPeer.VOLUME_ID_LEAST);

		whereClauseBuf.append("");
		return whereClauseBuf.toString();
	}

	@Override
	protected BaseObject newObject(){
		return new Set(-1);
	}

	/**
	 * Maps the Set object onto the parameters of the PreparedStatement.
	 *
	 * @param	obj		The Set object being mapped from.
	 * @param	ps		The Prepared Statement being mapped to.
	 */
	@Override
	protected void obj2Statement(
			final BaseObject obj,
			final PreparedStatement ps)
	throws SQLException {
		final BaseSet set = (BaseSet)obj;

		ps.setInt	( 1, set.getCompressionType());
		ps.setInt(	2, set.getCompressionLevel());
		ps.setInt(	3, set.getEncryptionType());
		ps.setLong	( 4, set.getEncryptionKeySize());
		ps.setTimestamp(		5, new java.sql.Timestamp(set.getTimeSetCreated().getTime()));
		ps.setLong	( 6, set.getDiskUsage());
		
		if(set.getStorageDisk() != null){
			ps.setLong	( 7, set.getStorageDisk().getStorageDiskID().getMostSignificantBits());
			ps.setLong	( 8, set.getStorageDisk().getStorageDiskID().getLeastSignificantBits());
		}else{
			ps.setNull	( 7, Types.BIGINT);
			ps.setNull	( 8, Types.BIGINT);
		}

		ps.setInt	( 9, -1);

		ps.setDouble	( 10, set.getMaxFreeSpace());
		
		ps.setInt(11, set.getFlags());
		ps.setLong(12,set.getSetID());
		ps.setLong(13, set.getHost().getHostID().getMostSignificantBits());
		ps.setLong(14, set.getHost().getHostID().getLeastSignificantBits());
	}

	@Override
	protected void rs2Obj(
			final BaseObject obj,
			final ResultSet rs)
	throws OMException,SQLException {
		final BaseSet set = (BaseSet)obj;

		Host host = new Host(new UUID());
		new StorageDisk((UUID) null);
		StorageDisk storageDisk;

		set.setID = rs.getLong(SET_ID_COL);

		// Need to fill up all the values with data from the ResultSet

		set.setCompressionType(rs.getInt(COMPRESSION_TYPE_COL));
		set.setCompressionLevel(rs.getInt(COMPRESSION_LEVEL_COL));
		set.setEncryptionType(rs.getInt(ENCRYPTION_TYPE_COL));
		set.setEncryptionKeySize(rs.getInt(ENCRYPTION_KEY_SIZE_COL));
		set.setTimeSetCreated(rs.getTimestamp(TIME_SET_CREATED_COL));
		set.setDiskUsage(rs.getLong(DISK_USAGE_COL));

		try {
			long storMin;
			long storMax;
			boolean okay = true;
			storMin = rs.getLong(STORAGE_DISK_ID_MOST_COL);
			okay &= !rs.wasNull();
			storMax = rs.getLong(STORAGE_DISK_ID_LEAST_COL);
			okay &= !rs.wasNull();

			if (okay) {
				if(logger.isDebugEnabled()){
					logger.debug(	decodedStrings[48]);
				}
				storageDisk = StorageDiskPeer.doGetByPK(new UUID(storMin, storMax));

			} else {
				storageDisk = null;
			}
		} catch (OMNotFoundException e) {
			storageDisk = null;
		}

		set.setStorageDisk(storageDisk);

		set.setMaxFreeSpace(rs.getDouble(MAX_FREE_SPACE_COL));
	
		set.setFlags(rs.getInt(FLAGS_COL));

		host.getPeer().rs2Obj(host, rs);
		set.setHost(host);

		//  Mark that obj is in a saved state.
		markObjectSaved(obj);
	}

	@Override
	protected void psSetPK(
			final BaseObject obj,
			final PreparedStatement ps)
	throws SQLException {
		BaseSet set = (BaseSet)obj;

		ps.setLong(1, set.getSetID());
		ps.setLong(2, set.getHost().getHostID().getMostSignificantBits());
		ps.setLong(3, set.getHost().getHostID().getLeastSignificantBits());
	}

	/**
	 * @return returns the COLUMNS
	 */
	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	/**
	 * @return returns the DATABASE_NAME
	 */
	@Override
	protected String getDATABASE_NAME() {
		return DATABASE_NAME;
	}

	/**
	 * @return returns the DELETE_STATEMENT
	 */
	@Override
	protected String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
	}

	/**
	 * @return returns the INSERT_STATEMENT
	 */
	@Override
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}

	/**
	 * @return returns the numColumns
	 */
	@Override
	protected int getNumColumns() {
		return numColumns;
	}

	/**
	 * @return returns the PRIMARYKEY
	 */
	@Override
	protected String getPRIMARYKEY() {
		return PRIMARYKEY;
	}

	/**
	 * @return returns the SELECT_PK_STATEMENT
	 */
	@Override
	protected String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
	}

	/**
	 * @return returns the SELECT_STATEMENT
	 */
	@Override
	protected String getSELECT_STATEMENT() {
		return SELECT_STATEMENT;
	}

	/**
	 * @return returns the TABLE_NAME
	 */
	@Override
	protected String getTABLE_NAME() {
		return TABLE_NAME;
	}

	/**
	 * @return returns the UPDATE_STATEMENT
	 */
	@Override
	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}

	/**
	 * @return	Returns the WHERE_CLAUSE
	 */
	@Override
	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}

	/**
	 * @return	The SELECT_PK_WHERE_CLAUSE
	 */
	@Override
	protected String getSELECT_PK_WHERE_CLAUSE() {
		return SELECT_PK_WHERE_CLAUSE;
	}

	/**
	 * This method will perform an insert on the 'set' table using the info on the Set that
	 * is passed in using a PrepraedStatement.
	 *
	 * @param	obj		The Set object that will be inserted into the table.
	 * @param	ps		The prepared statement being used.
	 * @exception OMException	Something happened to the DB.
	 */
	@Override
	protected void _doInsertPS(
			BaseObject obj,
			PreparedStatement ps)
	throws OMException {
		BaseSet set = (BaseSet)obj;
		try {
			obj2Statement(set, ps);
			ps.executeUpdate();
			if(logger.isDebugEnabled()){
				logger.debug(	decodedStrings[7] + set.toString() + "");
			}
		} catch (SQLException sqle) {		
			throw new OMException(decodedStrings[6] + set.getSetID(), sqle);
		}

		//	Mark it as saved.
		markObjectSaved(obj);
	}

	/**
	 * Retrieves a Set object using its primary key.  A Connection will be obtained
	 * and closed when done.
	 *
	 * @param	taskID		The id assigned to the	Set.
	 * @return	The Set retrieved from the database.
	 * @exception OMException		Something happened to the DB.
	 * @exception OMNotFoundException	The requested row was not found in the database.
	 */
	public static Set doGetByPK(final long taskID, Host host)
	throws OMException,	OMNotFoundException {
		Connection conn = null;

		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(taskID, host, conn);
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[0], sqle);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Retrieves a Set object using its primary key, using the Connection that is passed in.
	 *
	 * @param	taskID		The id that is assigned to the Set.
	 * @param	conn			The Connection that will be used.
	 * @return	The Set retrieved from the database.
	 * @exception OMException		Something happened to the DB.
	 * @exception OMNotFoundException	The requested row was not found in the database.
	 */
	public static Set doGetByPK(final long taskID, Host host, final Connection conn)
	throws OMException,	OMNotFoundException {
		PreparedStatement ps	= null;
		Object spwc	= null;

		try {
			ps = prepareSelectStatement(conn, SELECT_PK_STATEMENT);

			return doGetByPKPS(taskID, host, ps);

		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[2], sqle);
		} finally {
			closePreparedStmt(ps);
		}
	}



	/**
	 * Retrieves a Set object using its primary key, including sets flagged as deleted.  A Connection will be obtained
	 * and closed when done.
	 *
	 * @param	taskID		The id assigned to the	Set.
	 * @return	The Set retrieved from the database.
	 * @exception OMException		Something happened to the DB.
	 * @exception OMNotFoundException	The requested row was not found in the database.
	 */
	public static Set doGetByPKIncludeDeleted(final long taskID, Host host)
	throws OMException,	OMNotFoundException {
		Connection conn = null;

		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPKIncludeDeleted(taskID, host, conn);
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[0], sqle);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Retrieves a Set object using its primary key, including sets flagged as deleted, using the Connection that is passed in.
	 * @param	taskID		The id that is assigned to the Set.
	 * @param	conn			The Connection that will be used.
	 * @return	The Set retrieved from the database.
	 * @exception OMException		Something happened to the DB.
	 * @exception OMNotFoundException	The requested row was not found in the database.
	 */
	public static Set doGetByPKIncludeDeleted(final long taskID, Host host, final Connection conn)
	throws OMException,	OMNotFoundException {
		PreparedStatement ps	= null;
		Object spwc	= null;

		try {
			ps = prepareSelectStatement(conn, SELECT_PK_INCLUDE_DELETED_STATEMENT);

			return doGetByPKPS(taskID, host,ps);

		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[1], sqle);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * This method will retrieve all of the SETs for a host id.
	 *
	 * @param	host 	The host for which we are retrieving the Set's for
	 * @param   offset -- The starting point in the result set. (starts at index zero)
	 * @param   limit -- The number of records returned.
	 * @return	Records - The Set's from the db.
	 * @exception OMException	Something happened to the DB.
	 */
	public static Records doGetAllHost(
			Host host
			,final int offset
			,final int limit)
	throws OMException	,OMNotFoundException{

		Connection conn = null;

		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllHost(host, conn, offset,limit);
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[0], sqle);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * This method will retrieve all of the SET for a host id, using a Connection that is passed in.
	 *
	 * @param	host 	The host for which we are retrieving the Set's for
	 * @param	conn	the db connection
	 * @param   offset -- The starting point in the result set. (starts at index zero)
	 * @param   limit -- The number of records returned.
	 * @return	Records - The Set's from the db.
	 * @exception OMException	Something happened to the DB.
	 */
	public static Records doGetAllHost(
			Host host
			,final Connection conn
			,final int offset
			,final int limit)
	throws OMException,OMNotFoundException{

		PreparedStatement ps	= null;
		Object spwc	= null;

		try{
			ps = prepareSelectStatement(conn, SELECT_ALL_HOST_ID_STATEMENT);
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new SetPeer(), ps, offset, limit);

		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[44], sqle);
		} finally {
			closePreparedStmt(ps);
		}

	}

	/**
	 * This method will retrieve all of the SETs for a host id, including those flagged as deleted.
	 *
	 * @param	host 	The host for which we are retrieving the Set's for
	 * @param   offset -- The starting point in the result set. (starts at index zero)
	 * @param   limit -- The number of records returned.
	 * @return	Records - The Set's from the db.
	 * @exception OMException	Something happened to the DB.
	 */
	public static Records doGetAllHostIncludeDeleted(
			Host host
			,final int offset
			,final int limit)
	throws OMException	,OMNotFoundException{

		Connection conn = null;

		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllHostIncludeDeleted(host, conn, offset,limit);
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[0], sqle);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * This method will retrieve all of the SETs for a host id, including those flagged as deleted, using a Connection that is passed in.
	 *
	 * @param	host 	The host for which we are retrieving the Set's for
	 * @param	conn	the db connection
	 * @param   offset -- The starting point in the result set. (starts at index zero)
	 * @param   limit -- The number of records returned.
	 * @return	Records - The Set's from the db.
	 * @exception OMException	Something happened to the DB.
	 */
	public static Records doGetAllHostIncludeDeleted(
			Host host
			,final Connection conn
			,final int offset
			,final int limit)
	throws OMException,OMNotFoundException{

		PreparedStatement ps	= null;
		Object spwc	= null;

		try{
			ps = prepareSelectStatement(conn, SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT);
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new SetPeer(), ps, offset, limit);

		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[16], sqle);
		} finally {
			closePreparedStmt(ps);
		}

	}

	/**
	 * This method will retrieve all SETs that are stored on the same storage disk as
	 * the one passed in.
	 *
	 * @param	disk StorageDisk - The disk for which we are retrieving the Set's for
	 * @param   offset -- The starting point in the result set. (starts at index zero)
	 * @param   limit -- The number of records returned.
	 * @return	Records - The Set's from the db.
	 * @exception OMException	Something happened to the DB.
	 */
	public static Records doGetByDisk(
			StorageDisk disk
			,final int offset
			,final int limit)
	throws OMException	,OMNotFoundException{

		Connection conn = null;

		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByDisk(disk, conn, offset,limit);
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[0], sqle);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * This method will retrieve all SETs that are stored on the same storage disk as
	 * the one passed in, using a Connection that is passed in.
	 *
	 * @param	disk StorageDisk - The disk for which we are retrieving the Set's for
	 * @param	conn	the db connection
	 * @param   offset -- The starting point in the result set. (starts at index zero)
	 * @param   limit -- The number of records returned.
	 * @return	Records - The Set's from the db.
	 * @exception OMException	Something happened to the DB.
	 */
	public static Records doGetByDisk(
			final StorageDisk disk
			,final Connection conn
			,final int offset
			,final int limit)
	throws OMException,OMNotFoundException{

		PreparedStatement ps	= null;
		Object spwc	= null;

		try{
			ps = prepareSelectStatement(conn, SELECT_ALL_STORAGE_DISK_ID_STATEMENT);
			ps.setLong(1, disk.getStorageDiskID().getMostSignificantBits());
			ps.setLong(2, disk.getStorageDiskID().getLeastSignificantBits());
			return _doMultipleSelect(new SetPeer(), ps, offset, limit);

		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[42], sqle);
		} finally {
			closePreparedStmt(ps);
		}

	}

	/**
	 * return all the sets that have the specified flags set
	 * @param flags
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetByFlags(final int flags, final int offset, final int limit) throws OMException, OMNotFoundException{

		Connection conn = null;

		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByFlags(flags, conn, offset, limit);
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[0], sqle);
		} finally {
			closeConnection(conn);
		}

	}

	public static Records doGetByFlags(final int flags, final Connection conn, final int offset, final int limit) throws OMException, OMNotFoundException{

		PreparedStatement ps	= null;
		Object spwc	= null;

		try{
			ps = prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);

			if(logger.isDebugEnabled()){
				logger.debug(	decodedStrings[46] + SELECT_ALL_BY_FLAGS_STATEMENT);
				logger.debug(	decodedStrings[47] + ps.getParameterMetaData().getParameterCount());
			}

			ps.setInt(1, flags);

			ps.setInt(2, flags);


			return _doMultipleSelect(new SetPeer(), ps, offset, limit);

		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[45], sqle);
		} finally {
			closePreparedStmt(ps);
		}

	}

	/**
	 * return all the sets that do not have the specified flags set
	 * @param flags
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetByNotFlags(final int flags, final int offset, final int limit) throws OMException, OMNotFoundException{

		Connection conn = null;

		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByNotFlags(flags, conn, offset, limit);
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[0], sqle);
		} finally {
			closeConnection(conn);
		}

	}

	/**
	 * return all the sets that do not have the specified flags set
	 * @param flags
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetByNotFlags(final int flags, final Connection conn, final int offset, final int limit) throws OMException, OMNotFoundException{

		PreparedStatement ps	= null;
		Object spwc	= null;

		try{
			ps = prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);

			if(logger.isDebugEnabled()){
				logger.debug(	decodedStrings[46] + SELECT_ALL_BY_FLAGS_STATEMENT);
				logger.debug(	decodedStrings[47] + ps.getParameterMetaData().getParameterCount());
			}

			ps.setInt(1, flags);

			ps.setInt(2, 0);


			return _doMultipleSelect(new SetPeer(), ps, offset, limit);

		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[45], sqle);
		} finally {
			closePreparedStmt(ps);
		}

	}

	/**
	 * Sets or clears the deleted flag of a set.
	 * @param setID
	 * @param hostID
	 * @param isDeleted
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static void doSetSetIsDeleted(final long setID, final UUID hostID, final boolean isDeleted) throws OMException, OMNotFoundException {

		Connection conn = null;

		try {
			conn = DataEngine.getEmbeddedConnection();
			doSetSetIsDeleted(setID, hostID, isDeleted, conn);
			conn.commit();
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[0], sqle);
		} finally {
			closeConnection(conn);
		}

	}

	/**
	 * Sets or clears the deleted flag of a set, using the Connection that is passed in.
	 * @param setID
	 * @param hostID
	 * @param isDeleted
	 * @param conn
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static void doSetSetIsDeleted(final long setID, final UUID hostID, final boolean isDeleted, final Connection conn) throws OMException, OMNotFoundException{

		PreparedStatement ps = null;

		try {
			if(isDeleted){
				ps = prepareStatement(conn, SET_SET_FLAGS_STATEMENT);
			}else{
				ps = prepareStatement(conn, UNSET_SET_FLAGS_STATEMENT);
			}

			ps.setInt( 1, 8 );

			ps.setLong( 2, setID);
			ps.setLong( 3, hostID.getMostSignificantBits());
			ps.setLong( 4, hostID.getLeastSignificantBits());

			ps.executeUpdate();

		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[43], sqle);
		} finally {
			closePreparedStmt(ps);
		}

	}

	public static Set doLoadUsageAndQuota(Set set) throws OMException, OMNotFoundException{

		Connection con = null;

		try{
			con = DataEngine.getEmbeddedConnection();
			set = doLoadUsageAndQuota(set, con);
		}catch(SQLException e){
			throw new OMException(decodedStrings[40], e);
		}finally{
			commitAndCloseConnection(con);
		}

		return set;
	}

	public static Set doLoadUsageAndQuota(final Set set, final Connection con) throws OMException, OMNotFoundException{

		PreparedStatement ps = null;
		ResultSet rs = null;

		try{
			ps = prepareStatement(con, LOAD_USAGE_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setLong(2, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3, set.getHost().getHostID().getLeastSignificantBits());

			rs = ps.executeQuery();

			if(rs.next()){
				set.setDiskUsage(rs.getLong(DISK_USAGE_COL));
			}else{
				throw getOMNFE();
			}

		}catch(SQLException e){
			throw new OMException(decodedStrings[3], e);
		}finally{
			closeResultSet(rs);
			closePreparedStmt(ps);
		}

		return set;
	}

	public static void doChangeUsage(final Set set, final long usage) throws OMException, OMNotFoundException{

		Connection con = null;

		try{
			con = DataEngine.getEmbeddedConnection();
			doChangeUsage(set, usage, con);
		}catch(SQLException e){
			throw new OMException(decodedStrings[4], e);
		}finally{
			commitAndCloseConnection(con);
		}

		
	}
	
	public static void doChangeUsage(final Set set, final long usage, final Connection con) throws OMException, OMNotFoundException{

		PreparedStatement ps = null;

		try{
			ps = prepareStatement(con, CHANGE_USAGE_STATEMENT);
			ps.setLong(1, usage);
			ps.setLong(2, set.getSetID());
			ps.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			
			if(ps.executeUpdate() < 1){
				throw getOMNFE();
			}

		}catch(SQLException e){
			throw new OMException(decodedStrings[5], e);
		}finally{
			closePreparedStmt(ps);
		}

		
	}

	protected static void doUnsetAllDeletedFlags() throws OMException{

		Connection con = null;

		try{
			con = DataEngine.getEmbeddedConnection();
			doUnsetAllDeletedFlags(con);
		}catch(SQLException e){
			throw new OMException(decodedStrings[15], e);
		}finally{
			commitAndCloseConnection(con);
		}

		
	}
	
	protected static void doUnsetAllDeletedFlags(final Connection con) throws OMException{

		PreparedStatement ps = null;

		try{
			ps = prepareStatement(con, UNSET_ALL_DELETED_FLAGS_STATMENT);
			
			ps.executeUpdate();

		}catch(SQLException e){
			throw new OMException(decodedStrings[50], e);
		}finally{
			closePreparedStmt(ps);
		}

		
	}

	protected BaseSet doGetByPK(BaseSet set)  throws OMException,	OMNotFoundException {
		Connection conn = null;

		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(set, conn);
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[0], sqle);
		} finally {
			closeConnection(conn);
		}
	}

	protected BaseSet doGetByPK(BaseSet set, final Connection conn)  throws OMException,	OMNotFoundException {
		PreparedStatement ps	= null;

		try {
			ps = prepareSelectStatement(conn, SELECT_PK_STATEMENT);

			doGetByPKPS(set, ps);

		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[41], sqle);
		} finally {
			closePreparedStmt(ps);
		}

		return set;
	}
	
	protected BaseSet doGetByPKIncludeDeleted(BaseSet set)  throws OMException,	OMNotFoundException {
		Connection conn = null;

		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPKIncludeDeleted(set, conn);
		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[0], sqle);
		} finally {
			closeConnection(conn);
		}
	}

	protected BaseSet doGetByPKIncludeDeleted(BaseSet set, final Connection conn)  throws OMException,	OMNotFoundException {
		PreparedStatement ps	= null;

		try {
			ps = prepareSelectStatement(conn, SELECT_PK_INCLUDE_DELETED_STATEMENT);

			doGetByPKPS(set, ps);

		} catch (SQLException sqle) {
			throw new OMException(decodedStrings[41], sqle);
		} finally {
			closePreparedStmt(ps);
		}

		return set;
	}

	private static char[] toXoredChars(final String str) {
		char[] charArray = str.toCharArray();
		if (charArray.length == 0) return charArray;
		int length;
		do {
			length = charArray.length;
			if (length >= 2) {
				return charArray;
			}
		} while (length == 0);
		charArray[0] ^= 0x39;
		return charArray;
	}

	private static String xorToString(final char[] cArray) {
		if (cArray.length == 0) return "";
		int length = cArray.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 118;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 72;
				break;
			case 3:
				key = 99;
				break;
			default:
				key = 57;
				break;
			}
			cArray[i] = (char) (cArray[i] ^ key);
			i++;
		} while (i < length);
		return new String(cArray).intern();
	}
}

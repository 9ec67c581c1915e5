/*
 * Maps partition rows to and from BasePartition objects through JDBC, as a subclass of
 * BaseDevicePeer. Two static blocks fill a table of text fragments and then call setup, which
 * builds the column list, insert, where and select texts once from inherited and local column
 * names. Public doGet methods come in pairs: one opens an embedded connection, delegates and
 * closes it; the other prepares a prebuilt statement, binds host ID halves and filters, and passes
 * paging arguments to the inherited _doMultipleSelect or _doSelect. obj2Statement binds a
 * partition's fields in the insert column order. rs2Obj rebuilds a partition, and the Host it
 * belongs to, from one result row.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Database peer for Partition objects.
 */
public class PartitionPeer extends BaseDevicePeer
{
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger.getLogger( PartitionPeer.class.getName() );


	// Constants for the names of columns in Partition table
	protected static String FS_TYPE_COL;
	/**
	 * Unqualified column names, used by rs2Obj to read result rows; both are set in the second
	 * static block before setup runs, because the qualified names below embed them.
	 */
	protected static String PARENT_DEVICE_PATH_COL;
	
	// Constants for the qualified names of columns in Partition table
	protected static String FS_TYPE;
	/**
	 * Table-qualified forms of the two local columns, built by prefixing TABLE_NAME; setup writes
	 * these into COLUMNS and the SQL texts.
	 */
	protected static String PARENT_DEVICE_PATH;

	// count of number of columns
	protected static int numColumns;

	/**
	 * Field order for this table's own columns; the first six bindings in obj2Statement follow the
	 * same order (type, flags, fs type, size, parent path, mount point).
	 */
	protected static String [] COLUMNS;

	/**
	 * Matches one row by device path and the two host ID halves, in that order, which is also the
	 * order of bindings 7 to 9 in obj2Statement.
	 */
	protected static String WHERE_CLAUSE;
	/**
	 * Same three keys as WHERE_CLAUSE followed by the host and volume ID pairs;
	 * SELECT_PK_STATEMENT is built from it, so it must be set first.
	 */
	protected static String SELECT_PK_WHERE_CLAUSE;

	protected static String SELECT_PK_STATEMENT;
	/**
	 * Lists nine columns in the order obj2Statement binds parameters 1 to 9.
	 */
	private static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	/**
	 * Callers bind two parameters here: the host ID most and least halves.
	 */
	protected static String SELECT_ALL_HOST_ID_STATEMENT;
	/**
	 * Adds a flags expression that callers bind twice, ahead of the host ID halves, giving four
	 * parameters.
	 */
	protected static String SELECT_ALL_HOST_ID_FLAGS_STATEMENT;
	/**
	 * Adds FS_TYPE after the flags expression, making five parameters with FS_TYPE as the third.
	 */
	protected static String SELECT_ALL_HOST_ID_FLAGS_TYPE_STATEMENT;
	/**
	 * Same layout and parameters as the type statement; only the fragment after FS_TYPE differs.
	 */
	protected static String SELECT_ALL_HOST_ID_FLAGS_NOT_TYPE_STATEMENT;
	/**
	 * Flags expression with no host ID filter, so callers bind just the flags value, twice.
	 */
	protected static String SELECT_ALL_BY_FLAGS_STATEMENT;
	/**
	 * Parent device path is parameter 1, followed by the host ID halves as 2 and 3.
	 */
	protected static String SELECT_ALL_PARENT_DEVICE_STATEMENT;
	/**
	 * Prefix only; doGetByCPUser appends a suffix whose size depends on the user's directory
	 * count.
	 */
	protected static String SELECT_ALL_BY_CP_USER_STATEMENT;
	/**
	 * Selects the bare device path column, bound like the flags statement with four parameters.
	 */
	protected static String SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT;

	/**
	 * Text fragments from which the SQL texts, log messages and exception messages are assembled;
	 * filled by the first static block.
	 */
	private static final String [] strings;
	static {
		// Java runs static initializers in text order, so this block fills the fragment table
		// before the next block calls setup, which reads it.
		strings = new String[33];
		strings[0] = xorToString(toXoredChars(""));
		strings[1] = xorToString(toXoredChars(""));
		strings[2] = xorToString(toXoredChars(""));
		strings[3] = xorToString(toXoredChars(""));
		strings[4] = xorToString(toXoredChars(""));
		strings[5] = xorToString(toXoredChars(""));
		strings[6] = xorToString(toXoredChars(""));
		strings[7] = xorToString(toXoredChars(""));
		strings[8] = xorToString(toXoredChars(""));
		strings[9] = xorToString(toXoredChars(""));
		strings[10] = xorToString(toXoredChars(""));
		strings[11] = xorToString(toXoredChars(""));
		strings[12] = xorToString(toXoredChars(""));
		strings[13] = xorToString(toXoredChars(""));
		strings[14] = xorToString(toXoredChars(""));
		strings[15] = xorToString(toXoredChars(""));
		strings[16] = xorToString(toXoredChars(""));
		strings[17] = xorToString(toXoredChars(""));
		strings[18] = xorToString(toXoredChars(""));
		strings[19] = xorToString(toXoredChars(""));
		strings[20] = xorToString(toXoredChars(""));
		strings[21] = xorToString(toXoredChars(""));
		strings[22] = xorToString(toXoredChars(""));
		strings[23] = xorToString(toXoredChars(""));
		strings[24] = xorToString(toXoredChars(""));
		strings[25] = xorToString(toXoredChars(""));
		strings[26] = xorToString(toXoredChars(""));
		strings[27] = xorToString(toXoredChars(""));
		strings[28] = xorToString(toXoredChars(""));
		strings[29] = xorToString(toXoredChars(""));
		strings[30] = xorToString(toXoredChars(""));
		strings[31] = xorToString(toXoredChars(""));
		strings[32] = xorToString(toXoredChars(""));
	}
	
	/**
	 * The JVM initializes BaseDevicePeer before this class, so TABLE_NAME and the inherited column
	 * names are already set when this block runs.
	 */
	static
	{
		// Must equal the number of slots setup writes into COLUMNS; a smaller value makes setup
		// throw ArrayIndexOutOfBoundsException, a larger one leaves null slots.
		numColumns = 6;
		// Each of these fields is assigned again by setup below.
		COLUMNS = null;
		WHERE_CLAUSE = null;
		SELECT_PK_WHERE_CLAUSE = null;
		SELECT_PK_STATEMENT = null;
		INSERT_STATEMENT = null;
		UPDATE_STATEMENT = null;
		SELECT_ALL_HOST_ID_STATEMENT = null;
		SELECT_ALL_HOST_ID_FLAGS_STATEMENT = null;
		SELECT_ALL_HOST_ID_FLAGS_TYPE_STATEMENT = null;
		SELECT_ALL_HOST_ID_FLAGS_NOT_TYPE_STATEMENT = null;
		SELECT_ALL_BY_FLAGS_STATEMENT = null;
		SELECT_ALL_PARENT_DEVICE_STATEMENT = null;
		SELECT_ALL_BY_CP_USER_STATEMENT = null;
		SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = null;

		// Set before setup, since FS_TYPE, PARENT_DEVICE_PATH and the texts built there embed
		// these names.
		FS_TYPE_COL = xorToString(toXoredChars(""));
		PARENT_DEVICE_PATH_COL = xorToString(toXoredChars(""));
		FS_TYPE = TABLE_NAME + "" + FS_TYPE_COL;
		PARENT_DEVICE_PATH = TABLE_NAME + "" + PARENT_DEVICE_PATH_COL;
		
		// Builds the statement texts once per class load; the doGet methods later read these
		// statics without synchronization.
		setup();
	}

	/**
	 * Builds COLUMNS and the statement texts from the qualified column names and the fragment
	 * table. WHERE_CLAUSE and SELECT_PK_WHERE_CLAUSE come before UPDATE_STATEMENT and
	 * SELECT_PK_STATEMENT because initSelectPKStatement reads SELECT_PK_WHERE_CLAUSE;
	 * StringBuffer.append of a null String writes the text null, so swapping the order would
	 * corrupt the statement.
	 */
	protected static void setup()
	{
		// A throwaway instance, used only as the argument to the inherited initUpdateStatement.
		PartitionPeer peer = new PartitionPeer();
		StringBuffer strbuffer = null;

		// Slot order matches obj2Statement's first six bindings.
		COLUMNS = new String[ numColumns ];
		COLUMNS[0] = DEVICE_TYPE;
		COLUMNS[1] = DEVICE_FLAGS;
		COLUMNS[2] = FS_TYPE;
		COLUMNS[3] = DEVICE_SIZE;
		COLUMNS[4] = PARENT_DEVICE_PATH;
		COLUMNS[5] = DEVICE_MOUNT_POINT;

		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();

		UPDATE_STATEMENT = initUpdateStatement( peer );
		SELECT_PK_STATEMENT = initSelectPKStatement();

		// INSERT_STATEMENT
		strbuffer = new StringBuffer( strings[17] + TABLE_NAME + strings[10] +
																		DEVICE_TYPE + strings[14] + DEVICE_FLAGS + strings[14] +
																		FS_TYPE + strings[14] + DEVICE_SIZE + strings[14] + PARENT_DEVICE_PATH +
																		strings[14] + DEVICE_MOUNT_POINT + strings[14] + DEVICE_PATH + strings[14] +
																		HOST_ID_MOST + strings[14] + HOST_ID_LEAST + 
																		strings[19]);

		// The column list holds the six COLUMNS fields, then device path and the two host ID
		// halves, matching obj2Statement's bindings 1 to 9 in order.
		INSERT_STATEMENT = strbuffer.toString();

		// SELECT_ALL_HOST_ID_STATEMENT
		strbuffer = new StringBuffer( SELECT_STATEMENT );
		strbuffer.append( " " );
		strbuffer.append( strings[0] );

		strbuffer.append( DEVICE_TYPE );
		strbuffer.append( strings[2] );
		// The device type is written into the text as the number 1, not as a placeholder, so
		// doGetAllHost binds only the two host ID halves.
		strbuffer.append( 1 );

		strbuffer.append( strings[1] );
		strbuffer.append( HOST_ID_MOST );
		strbuffer.append( strings[3] );
		strbuffer.append( HOST_ID_LEAST );
		strbuffer.append( strings[3] );
		// Pairs HostPeer's host ID halves with this table's, then VolumePeer's volume ID halves
		// with HostPeer's; the same sequence recurs in the selects whose rows go through rs2Obj,
		// which reads the host from the same row.
		strbuffer.append( HostPeer.HOST_ID_MOST );
		strbuffer.append( strings[2] );
		strbuffer.append( HOST_ID_MOST );
		strbuffer.append( strings[1] );
		strbuffer.append( HostPeer.HOST_ID_LEAST );
		strbuffer.append( strings[2] );
		strbuffer.append( HOST_ID_LEAST );
		strbuffer.append( strings[1] );
		strbuffer.append( VolumePeer.VOLUME_ID_MOST );
		strbuffer.append( strings[2] );
		strbuffer.append( HostPeer.VOLUME_ID_MOST );
		strbuffer.append( strings[1] );
		strbuffer.append( VolumePeer.VOLUME_ID_LEAST );
		strbuffer.append( strings[2] );
		strbuffer.append( HostPeer.VOLUME_ID_LEAST );
		
		strbuffer.append( strings[7] );
		strbuffer.append( DEVICE_PATH );
		strbuffer.append( strings[11] );

		SELECT_ALL_HOST_ID_STATEMENT = strbuffer.toString();

		// SELECT_ALL_HOST_ID_FLAGS_STATEMENT
		strbuffer = new StringBuffer( SELECT_STATEMENT );
		strbuffer.append( " " );
		strbuffer.append( strings[0] );

		strbuffer.append( DEVICE_TYPE );
		strbuffer.append( strings[2] );
		strbuffer.append( 1 );

		strbuffer.append( strings[1] );
		// The flags expression sits between two fragments; callers bind two placeholders for it
		// (doGetAllHostEnabled passes 1 and 1) before the host ID halves.
		strbuffer.append( strings[18] + DEVICE_FLAGS + strings[24] );
		strbuffer.append( strings[3] );
		strbuffer.append( HOST_ID_MOST );
		strbuffer.append( strings[3] );
		strbuffer.append( HOST_ID_LEAST );
		strbuffer.append( strings[3] );
		strbuffer.append( HostPeer.HOST_ID_MOST );
		strbuffer.append( strings[2] );
		strbuffer.append( HOST_ID_MOST );
		strbuffer.append( strings[1] );
		strbuffer.append( HostPeer.HOST_ID_LEAST );
		strbuffer.append( strings[2] );
		strbuffer.append( HOST_ID_LEAST );
		strbuffer.append( strings[1] );
		strbuffer.append( VolumePeer.VOLUME_ID_MOST );
		strbuffer.append( strings[2] );
		strbuffer.append( HostPeer.VOLUME_ID_MOST );
		strbuffer.append( strings[1] );
		strbuffer.append( VolumePeer.VOLUME_ID_LEAST );
		strbuffer.append( strings[2] );
		strbuffer.append( HostPeer.VOLUME_ID_LEAST );
		strbuffer.append( strings[7] );
		strbuffer.append( DEVICE_PATH );
		strbuffer.append( strings[11] );

		SELECT_ALL_HOST_ID_FLAGS_STATEMENT = strbuffer.toString();

		// SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT
		strbuffer = new StringBuffer( strings[22] );
		// Selects just DEVICE_PATH_COL from TABLE_NAME, with no host or volume pairing, because
		// doGetAllPathsByHostEnabled reads only that column and builds no objects from the row.
		strbuffer.append( DEVICE_PATH_COL );
		strbuffer.append( strings[20] );
		strbuffer.append( TABLE_NAME );

		strbuffer.append( " " );
		strbuffer.append( strings[0] );

		strbuffer.append( DEVICE_TYPE );
		strbuffer.append( strings[2] );
		strbuffer.append( 1 );

		strbuffer.append( strings[1] );
		strbuffer.append( strings[18] + DEVICE_FLAGS + strings[24] );
		strbuffer.append( strings[3] );
		strbuffer.append( HOST_ID_MOST );
		strbuffer.append( strings[3] );
		strbuffer.append( HOST_ID_LEAST );
		strbuffer.append( strings[21] );
		strbuffer.append( strings[7] );
		strbuffer.append( DEVICE_PATH );
		strbuffer.append( strings[11] );

		SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = strbuffer.toString();

			// SELECT_ALL_HOST_ID_FLAGS_TYPE_STATEMENT
			strbuffer = new StringBuffer( SELECT_STATEMENT );
			strbuffer.append( " " );
			strbuffer.append( strings[0] );
	
			strbuffer.append( DEVICE_TYPE );
			strbuffer.append( strings[2] );
			strbuffer.append( 1 );
	
			strbuffer.append( strings[1] );
			strbuffer.append( strings[18] + DEVICE_FLAGS + strings[24] );
			strbuffer.append( strings[3] );
			// FS_TYPE follows the flags expression, making it parameter 3 of 5;
			// doGetAllHostEnabledType binds its deviceType argument here.
			strbuffer.append( FS_TYPE );
			strbuffer.append( strings[3] );
			strbuffer.append( HOST_ID_MOST );
			strbuffer.append( strings[3] );
			strbuffer.append( HOST_ID_LEAST );
			strbuffer.append( strings[3] );
			strbuffer.append( HostPeer.HOST_ID_MOST );
			strbuffer.append( strings[2] );
			strbuffer.append( HOST_ID_MOST );
			strbuffer.append( strings[1] );
			strbuffer.append( HostPeer.HOST_ID_LEAST );
			strbuffer.append( strings[2] );
			strbuffer.append( HOST_ID_LEAST );
			strbuffer.append( strings[1] );
			strbuffer.append( VolumePeer.VOLUME_ID_MOST );
			strbuffer.append( strings[2] );
			strbuffer.append( HostPeer.VOLUME_ID_MOST );
			strbuffer.append( strings[1] );
			strbuffer.append( VolumePeer.VOLUME_ID_LEAST );
			strbuffer.append( strings[2] );
			strbuffer.append( HostPeer.VOLUME_ID_LEAST );

			strbuffer.append( strings[7] );
			strbuffer.append( DEVICE_PATH );
			strbuffer.append( strings[11] );

			SELECT_ALL_HOST_ID_FLAGS_TYPE_STATEMENT =
															strbuffer.toString();

			// SELECT_ALL_HOST_ID_FLAGS_NOT_TYPE_STATEMENT
			strbuffer = new StringBuffer( SELECT_STATEMENT );
			strbuffer.append( " " );
			strbuffer.append( strings[0] );
	
			strbuffer.append( DEVICE_TYPE );
			strbuffer.append( strings[2] );
			strbuffer.append( 1 );
	
			strbuffer.append( strings[1] );
			strbuffer.append( strings[18] + DEVICE_FLAGS + strings[24] );
			strbuffer.append( strings[3] );
			strbuffer.append( FS_TYPE );
			// The fragment after FS_TYPE is the sole difference from the type statement, so both
			// take the same five parameters in the same order.
			strbuffer.append( strings[16] );
			strbuffer.append( HOST_ID_MOST );
			strbuffer.append( strings[3] );
			strbuffer.append( HOST_ID_LEAST );
			strbuffer.append( strings[3] );
			strbuffer.append( HostPeer.HOST_ID_MOST );
			strbuffer.append( strings[2] );
			strbuffer.append( HOST_ID_MOST );
			strbuffer.append( strings[1] );
			strbuffer.append( HostPeer.HOST_ID_LEAST );
			strbuffer.append( strings[2] );
			strbuffer.append( HOST_ID_LEAST );
			strbuffer.append( strings[1] );
			strbuffer.append( VolumePeer.VOLUME_ID_MOST );
			strbuffer.append( strings[2] );
			strbuffer.append( HostPeer.VOLUME_ID_MOST );
			strbuffer.append( strings[1] );
			strbuffer.append( VolumePeer.VOLUME_ID_LEAST );
			strbuffer.append( strings[2] );
			strbuffer.append( HostPeer.VOLUME_ID_LEAST );

			strbuffer.append( strings[7] );
			strbuffer.append( DEVICE_PATH );
			strbuffer.append( strings[11] );

			SELECT_ALL_HOST_ID_FLAGS_NOT_TYPE_STATEMENT =
															strbuffer.toString();


		// SELECT_ALL_BY_FLAGS_STATEMENT
		strbuffer = new StringBuffer( SELECT_STATEMENT );
		strbuffer.append( " " );
		strbuffer.append( strings[0] );

		strbuffer.append( DEVICE_TYPE );
		strbuffer.append( strings[2] );
		strbuffer.append( 1 );

		strbuffer.append( strings[1] );
		// No host ID halves are appended before the pairing block, so doGetByFlags binds just the
		// two flag placeholders.
		strbuffer.append( strings[18] + DEVICE_FLAGS + strings[24] );
		strbuffer.append( strings[3] );
		strbuffer.append( HostPeer.HOST_ID_MOST );
		strbuffer.append( strings[2] );
		strbuffer.append( HOST_ID_MOST );
		strbuffer.append( strings[1] );
		strbuffer.append( HostPeer.HOST_ID_LEAST );
		strbuffer.append( strings[2] );
		strbuffer.append( HOST_ID_LEAST );
		strbuffer.append( strings[1] );
		strbuffer.append( VolumePeer.VOLUME_ID_MOST );
		strbuffer.append( strings[2] );
		strbuffer.append( HostPeer.VOLUME_ID_MOST );
		strbuffer.append( strings[1] );
		strbuffer.append( VolumePeer.VOLUME_ID_LEAST );
		strbuffer.append( strings[2] );
		strbuffer.append( HostPeer.VOLUME_ID_LEAST );

		strbuffer.append( strings[7] );
		strbuffer.append( DEVICE_PATH );
		strbuffer.append( strings[11] );

		SELECT_ALL_BY_FLAGS_STATEMENT = strbuffer.toString();
		
		// SELECT_ALL_PARENT_DEVICE_STATEMENT
		strbuffer = new StringBuffer( SELECT_STATEMENT );
		strbuffer.append( " " );
		strbuffer.append( strings[0] );

		strbuffer.append( DEVICE_TYPE );
		strbuffer.append( strings[2] );
		strbuffer.append( 1 );

		strbuffer.append( strings[1] );
		// PARENT_DEVICE_PATH takes parameter 1; doGetAllDisk binds the disk's own device path
		// there and the disk's host ID halves as 2 and 3.
		strbuffer.append( PARENT_DEVICE_PATH );
		strbuffer.append( strings[3] );
		strbuffer.append( HOST_ID_MOST );
		strbuffer.append( strings[3] );
		strbuffer.append( HOST_ID_LEAST );
		strbuffer.append( strings[3] );
		strbuffer.append( HostPeer.HOST_ID_MOST );
		strbuffer.append( strings[2] );
		strbuffer.append( HOST_ID_MOST );
		strbuffer.append( strings[1] );
		strbuffer.append( HostPeer.HOST_ID_LEAST );
		strbuffer.append( strings[2] );
		strbuffer.append( HOST_ID_LEAST );
		strbuffer.append( strings[1] );
		strbuffer.append( VolumePeer.VOLUME_ID_MOST );
		strbuffer.append( strings[2] );
		strbuffer.append( HostPeer.VOLUME_ID_MOST );
		strbuffer.append( strings[1] );
		strbuffer.append( VolumePeer.VOLUME_ID_LEAST );
		strbuffer.append( strings[2] );
		strbuffer.append( HostPeer.VOLUME_ID_LEAST );

		strbuffer.append( strings[7] );
		strbuffer.append( DEVICE_PATH );
		strbuffer.append( strings[11] );

		SELECT_ALL_PARENT_DEVICE_STATEMENT = strbuffer.toString();
		
		// SELECT_ALL_BY_CP_USER_STATEMENT
		strbuffer = new StringBuffer( SELECT_STATEMENT );
		// Has no device-type test; host ID halves are parameters 1 and 2, and the text ends after
		// DEVICE_PATH and a fragment so doGetByCPUser can append the rest per call.
		strbuffer.append( strings[23] );
		strbuffer.append( HOST_ID_MOST );
		strbuffer.append( strings[3] );
		strbuffer.append( HOST_ID_LEAST );
		strbuffer.append( strings[3] );
		strbuffer.append( HostPeer.HOST_ID_MOST );
		strbuffer.append( strings[2] );
		strbuffer.append( HOST_ID_MOST );
		strbuffer.append( strings[1] );
		strbuffer.append( HostPeer.HOST_ID_LEAST );
		strbuffer.append( strings[2] );
		strbuffer.append( HOST_ID_LEAST );
		strbuffer.append( strings[1] );
		strbuffer.append( VolumePeer.VOLUME_ID_MOST );
		strbuffer.append( strings[2] );
		strbuffer.append( HostPeer.VOLUME_ID_MOST );
		strbuffer.append( strings[1] );
		strbuffer.append( VolumePeer.VOLUME_ID_LEAST );
		strbuffer.append( strings[2] );
		strbuffer.append( HostPeer.VOLUME_ID_LEAST );

		strbuffer.append( strings[1] );
		strbuffer.append( DEVICE_PATH );
		strbuffer.append( strings[25] );

		SELECT_ALL_BY_CP_USER_STATEMENT = strbuffer.toString();
		
	}

	/**
	 * Keys are device path, host ID most half and host ID least half, in the same order as
	 * bindings 7 to 9 in obj2Statement.
	 */
	protected static String initWhereClause()
	{
		StringBuffer strbuffer = new StringBuffer( strings[0] );
		strbuffer.append( DEVICE_PATH );
		strbuffer.append( strings[3] );
		strbuffer.append( HOST_ID_MOST );
		strbuffer.append( strings[3] );
		strbuffer.append( HOST_ID_LEAST );
		strbuffer.append( strings[15] );
		strbuffer.append( "" );
		
		return strbuffer.toString();
	}

	/**
	 * Same three keys as initWhereClause plus the host and volume ID pairs; doGetByPKPS binds
	 * path, host most and host least as parameters 1 to 3.
	 */
	protected static String initSelectPKWhereClause()
	{
		StringBuffer strbuffer = new StringBuffer( strings[0] );
		strbuffer.append( DEVICE_PATH );
		strbuffer.append( strings[3] );
		strbuffer.append( HOST_ID_MOST );
		strbuffer.append( strings[3] );
		strbuffer.append( HOST_ID_LEAST );
		strbuffer.append( strings[3] );
		strbuffer.append( HostPeer.HOST_ID_MOST );
		strbuffer.append( strings[2] );
		strbuffer.append( HOST_ID_MOST );
		strbuffer.append( strings[1] );
		strbuffer.append( HostPeer.HOST_ID_LEAST );
		strbuffer.append( strings[2] );
		strbuffer.append( HOST_ID_LEAST );
		strbuffer.append( strings[1] );
		strbuffer.append( VolumePeer.VOLUME_ID_MOST );
		strbuffer.append( strings[2] );
		strbuffer.append( HostPeer.VOLUME_ID_MOST );
		strbuffer.append( strings[1] );
		strbuffer.append( VolumePeer.VOLUME_ID_LEAST );
		strbuffer.append( strings[2] );
		strbuffer.append( HostPeer.VOLUME_ID_LEAST );

		strbuffer.append( "" );

		return strbuffer.toString();
	}

	/**
	 * Reads SELECT_PK_WHERE_CLAUSE, so it must run after initSelectPKWhereClause has set it.
	 */
	protected static String initSelectPKStatement()
	{
		StringBuffer strbuffer = new StringBuffer( SELECT_STATEMENT );
		strbuffer.append( " " );
		strbuffer.append( SELECT_PK_WHERE_CLAUSE );

		return strbuffer.toString();
	}

	/*
		Returns a new Partition object
	*/
	@Override
	protected BaseObject newObject()
	{
		// doGetByPKPS passes its primaryKey to this constructor; here null is passed and rs2Obj
		// sets the device path from the row afterwards.
		return new Partition( null );
	}

	/*
		Fills the parameters of the PreparedStatement from the
		object passed as an argument
	*/
	@Override
	protected void obj2Statement( BaseObject object, PreparedStatement statement )
	throws SQLException
	{
		// Bindings must follow INSERT_STATEMENT's column list. The cast throws ClassCastException
		// for an object that is not a BasePartition.
		BasePartition partition = ( BasePartition ) object;
	
		statement.setInt( 1, partition.getDeviceType() );
		statement.setInt( 2, partition.getFlags() );
		statement.setInt( 3, partition.getFSType() );
		statement.setLong( 4, partition.getSize() );
		
		// A null parent path or mount point is bound as SQL NULL of type VARCHAR rather than
		// passed to setString.
		if ( partition.getParentDevicePath() != null )
		{
			statement.setString( 5, partition.getParentDevicePath() );
		}
		else
		{
			statement.setNull( 5, Types.VARCHAR );
		}

		if ( partition.getDeviceMountPoint() != null )
		{
			statement.setString( 6, partition.getDeviceMountPoint() );
		}
		else
		{
			statement.setNull( 6, Types.VARCHAR );
		}

		// Device path and host are bound without null checks; a partition whose getHost returns
		// null throws NullPointerException on the next line.
		statement.setString( 7, partition.getDevicePath() );
		
		// The host ID is stored as two long columns holding its most and least significant halves.
		statement.setLong( 8, partition.getHost().getHostID().getMostSignificantBits() );
		statement.setLong( 9, partition.getHost().getHostID().getLeastSignificantBits() );
	}

	/*
		object is filled from the ResultSet passed as an argument
	*/
	@Override
	protected void rs2Obj( BaseObject object, ResultSet resultSet )
	throws OMException, SQLException
	{
		// Columns are read by unqualified name, so the executed select must expose them under
		// these names.
		BasePartition partition = ( BasePartition ) object;

		// Starts from a Host with a fresh ID; the host's own peer then overwrites it from the same
		// row, so no separate host query is run.
		Host host = new Host( new UUID() );


		partition.setDevicePath( resultSet.getString( DEVICE_PATH_COL ) );
		partition.setFlags( resultSet.getInt( DEVICE_FLAGS_COL ) );
		partition.setFSType( resultSet.getInt( FS_TYPE_COL ) );
		partition.setDeviceType( resultSet.getInt( DEVICE_TYPE_COL ) );
		partition.setSize( resultSet.getLong( DEVICE_SIZE_COL ) );
		partition.setParentDevicePath( resultSet.getString( PARENT_DEVICE_PATH_COL ) );
		partition.setDeviceMountPoint( resultSet.getString( DEVICE_MOUNT_POINT_COL ) );

		host.getPeer().rs2Obj( host, resultSet );

		partition.setHost( host );

		// Marks the object as saved through the inherited method after every field is set.
		markObjectSaved( object );
	}

	/*
		List of column names
	*/
	@Override
	protected String [] getCOLUMNS()
	{
		// These getters hand the statics built by setup to the inherited peer code.
		return COLUMNS;
	}

	@Override
	protected String getINSERT_STATEMENT()
	{
		return INSERT_STATEMENT;
	}

	@Override
	protected String getWHERE_CLAUSE()
	{
		return WHERE_CLAUSE;
	}

	@Override
	protected int getNumColumns()
	{
		return numColumns;
	}

	@Override
	protected String getUPDATE_STATEMENT()
	{
		return UPDATE_STATEMENT;
	}

	// static doGet methods
	private static Partition doGetByPKPS( String primaryKey, Host host,
	                                      PreparedStatement preparedStatement )
	throws OMException, OMNotFoundException
	{
		// The bean starts with primaryKey as its key; _doSelect fills it from the executed
		// statement.
		Partition bean = new Partition( primaryKey );

		// The isDebugEnabled check skips building the message when debug logging is off.
		if ( logger.isDebugEnabled() )
		{
			logger.debug( strings[12] + primaryKey +
			               strings[14] + host.getHostID().toString() + "" );
		}

		try
		{
			// Binds path and host ID halves in the order SELECT_PK_WHERE_CLAUSE names them.
			preparedStatement.setString( 1, primaryKey );
			preparedStatement.setLong( 2, host.getHostID().getMostSignificantBits() );
			preparedStatement.setLong( 3, host.getHostID().getLeastSignificantBits() );

			_doSelect( bean, preparedStatement );

		}
		catch ( SQLException e )
		{
			// SQL failures are wrapped in OMException with the original exception kept as cause.
			throw new OMException( strings[13], e );
		}

		return bean;
	}

	/**
	 * Opens an embedded connection, delegates to the connection overload and closes it in finally,
	 * even when the lookup throws. Only SQLException is caught and wrapped; OMException from the
	 * delegate propagates unchanged.
	 */
	public static Partition doGetByPK( String primaryKey, Host host )
	throws OMException, OMNotFoundException
	{
		Connection connection = null;

		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetByPK( primaryKey, host, connection );
		}
		catch ( SQLException ex )
		{
			throw new OMException( strings[4], ex );
		}
		finally
		{
			closeConnection( connection );
		}
	}

	/**
	 * Uses the caller's connection and leaves it open; only the prepared statement is closed here.
	 */
	public static Partition doGetByPK( String primaryKey, Host host,
	                                   Connection connection )
	throws OMException, OMNotFoundException
	{
		PreparedStatement preparedStatement = null;
		Partition object = null;

		try
		{
			// prepare the select statement
			preparedStatement = Peer.prepareSelectStatement( connection, SELECT_PK_STATEMENT );

			object = doGetByPKPS( primaryKey, host, preparedStatement );
		}
		catch ( SQLException e )
		{
			throw new OMException( strings[28], e );
		}
		finally
		{
			closePreparedStmt( preparedStatement );
		}

		return object;
	}

	/**
	 * Same connection handling as doGetByPK(String, Host).
	 */
	public static Records doGetAllDisk( Disk disk, int startIndex, int limit ) 
	throws OMException, OMNotFoundException
	{
		Connection connection = null;
		
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllDisk( disk, connection, startIndex, limit );
		}
		catch ( SQLException ex )
		{
			throw new OMException( strings[4], ex );
		}
		finally
		{
			closeConnection( connection );
		}
	}
	
	/**
	 * Lists partitions whose parent device path equals the disk's path on the disk's host, paged
	 * through _doMultipleSelect by startIndex and limit.
	 */
	public static Records doGetAllDisk( Disk disk, Connection connection, int startIndex, int limit ) 
	throws OMException, OMNotFoundException
	{
		PreparedStatement statement = null;
		PartitionPeer peer = null;
		Records records = null;
		
		try
		{
			statement = 
				Peer.prepareSelectStatement( connection, SELECT_ALL_PARENT_DEVICE_STATEMENT );
			
			statement.setString( 1, disk.getDevicePath() );
			statement.setLong( 2, disk.getHost().getHostID().getMostSignificantBits() );
			statement.setLong( 3, disk.getHost().getHostID().getLeastSignificantBits() );
			
			peer = new PartitionPeer();
			
			records = _doMultipleSelect( peer, statement, startIndex, limit );
			
			return records;
		}
		catch ( SQLException ex )
		{
			throw new OMException( strings[27], ex );
		}
		finally
		{
			closePreparedStmt( statement );
		}
	}
	
	/**
	 * Same connection handling as doGetByPK(String, Host).
	 */
	public static Records doGetAllHost( Host host, int startIndex, int limit )
	throws OMException, OMNotFoundException
	{
		Connection connection = null;

		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllHost( host, connection, startIndex, limit );
		}
		catch ( SQLException ex )
		{
			throw new OMException( strings[4], ex );
		}
		finally
		{
			closeConnection( connection );
		}
	}

	/**
	 * Device type is fixed at 1 inside the statement text, so only the host ID halves are bound.
	 */
	public static Records doGetAllHost( Host host, Connection connection, int startIndex, int limit )
	throws OMException, OMNotFoundException
	{
		PreparedStatement preparedStatement = null;
		PartitionPeer peer = null;
		Records records = null;

		try
		{
			preparedStatement = Peer.prepareSelectStatement( connection, SELECT_ALL_HOST_ID_STATEMENT );
			preparedStatement.setLong( 1, host.getHostID().getMostSignificantBits() );
			preparedStatement.setLong( 2, host.getHostID().getLeastSignificantBits() );

			peer = new PartitionPeer();
			records = _doMultipleSelect( peer, preparedStatement, startIndex, limit );

			return records;
		}
		catch ( SQLException e )
		{
			throw new OMException( strings[6], e );
		}
		finally
		{
			closePreparedStmt( preparedStatement );
		}
	}
	
	/**
	 * Same connection handling as doGetByPK(String, Host), but declares only OMException.
	 */
	public static Records doGetAllPathsByHostEnabled( Host host, int startIndex, int limit )
	throws OMException
	{
		Connection connection = null;
		
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			
			return doGetAllPathsByHostEnabled( host, connection, startIndex, limit ); 
		}
		catch ( SQLException ex )
		{
			throw new OMException( strings[4], ex );
		}
		finally
		{
			closeConnection( connection );
		}
	}
	
	/**
	 * Returns device path strings rather than Partition objects and pages the rows itself instead
	 * of using _doMultipleSelect. Records is created up front, so no matching rows still yields an
	 * empty, non-null Records.
	 */
	public static Records doGetAllPathsByHostEnabled( Host host, 
			Connection connection, 
			int startIndex, 
			int limit )
	throws OMException
	{
		PreparedStatement preparedStatement = null;
		Records records = null;
		
		records = new Records();
		
		try
		{
			preparedStatement = Peer.prepareSelectStatement( connection, SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT );
			
			// Binds 1 to both flag placeholders, then the host ID halves as 3 and 4.
			preparedStatement.setInt( 1, 1 );
			preparedStatement.setInt( 2, 1 );
			preparedStatement.setLong( 3, host.getHostID().getMostSignificantBits() );
			preparedStatement.setLong( 4, host.getHostID().getLeastSignificantBits() );
			
			// absolute and last need a scrollable ResultSet; on a forward-only one they throw
			// SQLException, which is wrapped below.
			ResultSet resultSet = preparedStatement.executeQuery();
			
			// JDBC numbers rows from 1, so startIndex 0 moves to row 1. If startIndex is at or
			// past the row count, absolute returns false and nothing is added.
			if ( resultSet.absolute( startIndex + 1 ) )
			{
				do	// goto the starting index
				{
					// The size check comes before the add, so limit 0 adds nothing and a negative
					// limit never matches and reads to the end. Example: startIndex 10 and limit 5
					// over 30 rows reads rows 11 to 15, then stops at this check on row 16.
					if ( records.size() == limit )
					{
						break;	// all done
					}
	
					records.add( resultSet.getString( DEVICE_PATH_COL ) );
	
				} while ( resultSet.next() );
			}
			
			// The total is the last row's number, 30 in that example; when no row was added it is
			// left unset.
			if ( records.size() > 0 )
			{	
				resultSet.last();
				records.setTotalRecordsAvailable( resultSet.getRow() );
			}
		}
		catch ( SQLException ex )
		{
			throw new OMException( strings[26], ex );
		}
		finally
		{
			closePreparedStmt( preparedStatement );
		}
		
		return records;
	}
	
	/**
	 * Same connection handling as doGetByPK(String, Host).
	 */
	public static Records doGetAllHostEnabled( Host host, int startIndex, int limit )
	throws OMException, OMNotFoundException
	{
		Connection connection = null;

		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllHostEnabled( host, connection, startIndex, limit );
		}
		catch ( SQLException ex )
		{
			throw new OMException( strings[4], ex );
		}
		finally
		{
			closeConnection( connection );
		}
	}

	/**
	 * Binds 1 to both flag placeholders, then the host ID halves as 3 and 4.
	 */
	public static Records doGetAllHostEnabled( Host host, Connection connection, int startIndex, int limit )
	throws OMException, OMNotFoundException
	{
		PreparedStatement preparedStatement = null;
		PartitionPeer peer = null;
		Records records = null;

		try
		{
			preparedStatement = Peer.prepareSelectStatement( connection, SELECT_ALL_HOST_ID_FLAGS_STATEMENT );
			preparedStatement.setInt( 1, 1 );
			preparedStatement.setInt( 2, 1 );
			preparedStatement.setLong( 3, host.getHostID().getMostSignificantBits() );
			preparedStatement.setLong( 4, host.getHostID().getLeastSignificantBits() );

			peer = new PartitionPeer();
			records = _doMultipleSelect( peer, preparedStatement, startIndex, limit );

			return records;
		}
		catch ( SQLException e )
		{
			throw new OMException( strings[29], e );
		}
		finally
		{
			closePreparedStmt( preparedStatement );
		}
	}

	/**
	 * Same connection handling as doGetByPK(String, Host).
	 */
	public static Records doGetAllHostEnabledType( Host host, int deviceType,
	int startIndex, int limit )
	throws OMException, OMNotFoundException
	{
		Connection connection = null;

		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllHostEnabledType( host, deviceType, connection,
			                      startIndex, limit );
		}
		catch ( SQLException ex )
		{
			throw new OMException( strings[4], ex );
		}
		finally
		{
			closeConnection( connection );
		}
	}

	/**
	 * Five parameters: flag value 1 twice, then deviceType at the FS_TYPE position, then the host
	 * ID halves.
	 */
	public static Records doGetAllHostEnabledType( Host host, int deviceType,
	Connection connection, int startIndex, int limit )
	throws OMException, OMNotFoundException
	{
		PreparedStatement preparedStatement = null;
		PartitionPeer peer = null;
		Records records = null;

		try
		{
			preparedStatement =
				Peer.prepareSelectStatement( connection,
				SELECT_ALL_HOST_ID_FLAGS_TYPE_STATEMENT );
			preparedStatement.setInt( 1, 1 );
			preparedStatement.setInt( 2, 1 );
			// deviceType fills the FS_TYPE placeholder; the device-type test in the text keeps its
			// literal 1.
			preparedStatement.setInt( 3, deviceType );
			preparedStatement.setLong( 4,
			                  host.getHostID().getMostSignificantBits() );
			preparedStatement.setLong( 5,
			                  host.getHostID().getLeastSignificantBits() );

			peer = new PartitionPeer();
			records = _doMultipleSelect( peer, preparedStatement, startIndex,
			                             limit );

			return records;
		}
		catch ( SQLException e )
		{
			throw new OMException( strings[5], e );
		}
		finally
		{
			closePreparedStmt( preparedStatement );
		}
	}

	/**
	 * Same connection handling as doGetByPK(String, Host).
	 */
	public static Records doGetAllHostEnabledNotType( Host host, int deviceType,
	int startIndex, int limit )
	throws OMException, OMNotFoundException
	{
		Connection connection = null;

		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllHostEnabledNotType( host, deviceType, connection,
			                      startIndex, limit );
		}
		catch ( SQLException ex )
		{
			throw new OMException( strings[4], ex );
		}
		finally
		{
			closeConnection( connection );
		}
	}

	/**
	 * Bindings match doGetAllHostEnabledType; the statement differs just in the fragment after
	 * FS_TYPE.
	 */
	public static Records doGetAllHostEnabledNotType( Host host, int deviceType,
	Connection connection, int startIndex, int limit )
	throws OMException, OMNotFoundException
	{
		PreparedStatement preparedStatement = null;
		PartitionPeer peer = null;
		Records records = null;

		try
		{
			preparedStatement =
				Peer.prepareSelectStatement( connection,
				SELECT_ALL_HOST_ID_FLAGS_NOT_TYPE_STATEMENT );
			preparedStatement.setInt( 1, 1 );
			preparedStatement.setInt( 2, 1 );
			preparedStatement.setInt( 3, deviceType );
			preparedStatement.setLong( 4,
			                  host.getHostID().getMostSignificantBits() );
			preparedStatement.setLong( 5,
			                  host.getHostID().getLeastSignificantBits() );

			peer = new PartitionPeer();
			records = _doMultipleSelect( peer, preparedStatement, startIndex,
			                             limit );

			return records;
		}
		catch ( SQLException e )
		{
			throw new OMException( strings[5], e );
		}
		finally
		{
			closePreparedStmt( preparedStatement );
		}
	}

	/**
	 *	Get all Partition having the given flags.
	 */
	public static Records doGetByFlags( int flags, int startIndex, int limit )
	throws OMException, OMNotFoundException
	{
		// Same connection handling as doGetByPK(String, Host).
		Connection connection = null;

		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetByFlags( flags, connection, startIndex, limit );
		}
		catch ( SQLException ex )
		{
			throw new OMException( strings[4], ex );
		}
		finally
		{
			closeConnection( connection );
		}
	}

	/**
	 *	Get all Partition having the given flags.
	 */
	public static Records doGetByFlags( int flags, Connection connection,
	int startIndex, int limit )
	throws OMException, OMNotFoundException
	{
		PreparedStatement preparedStatement = null;
		PartitionPeer peer = null;
		Records records = null;

		try
		{
			// The statement has no host ID filter, so matches can come from more than one host.
			preparedStatement =
				Peer.prepareSelectStatement( connection,
				SELECT_ALL_BY_FLAGS_STATEMENT );

			// Parameter metadata is requested from the driver only when debug logging is enabled.
			if ( logger.isDebugEnabled() )
			{
				logger.debug( strings[30]
				               + SELECT_ALL_BY_FLAGS_STATEMENT );
				logger.debug( strings[31]
				               + preparedStatement.getParameterMetaData().getParameterCount() );
			}

			// The same flags value fills both placeholders of the flags expression.
			preparedStatement.setInt( 1, flags );
			preparedStatement.setInt( 2, flags );

			peer = new PartitionPeer();
			records = _doMultipleSelect( peer, preparedStatement, startIndex,
			                             limit );

			return records;
		}
		catch ( SQLException e )
		{
			throw new OMException( strings[32], e );
		}
		finally
		{
			closePreparedStmt( preparedStatement );
		}
	}
	
	/**
	 * match all the CP user dirs with the partition device path
	 * 
	 */
	public static Records doGetByCPUser( CPUser cpUser, Host host, int startIndex, int limit )
	throws OMException, OMNotFoundException
	{
		// Same connection handling as doGetByPK(String, Host).
		Connection connection = null;
		
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			
			return doGetByCPUser( cpUser, host, connection, startIndex, limit );
		}
		catch ( SQLException ex )
		{
			throw new OMException( strings[4], ex );
		}
		finally
		{
			closeConnection( connection );
		}
	}
	
	/**
	 * Builds its SQL on each call because the placeholder count depends on how many directories
	 * the user has, so the full text cannot be prebuilt in setup.
	 */
	public static Records doGetByCPUser( CPUser cpUser, Host host, Connection connection, int startIndex, int limit )
	throws OMException, OMNotFoundException
	{
		PreparedStatement preparedStatement = null;
		
		// The suffix starts with its own fragment, then holds one entry per user directory.
		StringBuffer strBuffer = new StringBuffer( strings[10] );
		
		CPUserDir [] userDirs = cpUser.getUserDirs();
		
		// With no directories there is nothing to match; the exception from Peer.getOMNFE is
		// thrown before any statement is prepared, and a caller-supplied connection is left open.
		if ( userDirs == null || userDirs.length == 0 )
		{
			throw Peer.getOMNFE();
		}
		
		// one entry per user dir
		for ( int i = 0; i < userDirs.length; i++ )
		{
			// strings[8] goes between entries, so n directories give n entries and n - 1
			// separators.
			if ( i != 0 )
			{
				strBuffer.append( strings[8] );
			}
			
			strBuffer.append( "" );
		}
		
		// Ends with the same DEVICE_PATH tail as the prebuilt selects.
		strBuffer.append( strings[7] );
		strBuffer.append( DEVICE_PATH );
		strBuffer.append( strings[11] );
		
		try
		{
			// The static prefix and this call's suffix are joined just before preparing.
			preparedStatement = 
				Peer.prepareSelectStatement( connection, SELECT_ALL_BY_CP_USER_STATEMENT + strBuffer.toString() );
			preparedStatement.setLong( 1, host.getHostID().getMostSignificantBits() );
			preparedStatement.setLong( 2, host.getHostID().getLeastSignificantBits() );
			
			// Directory devices follow the host ID halves in array order: with three directories
			// they bind parameters 3, 4 and 5.
			for ( int i = 0; i < userDirs.length; i++ )
			{	
				preparedStatement.setString( 3+i, userDirs[i].getDevice() );
			}
		
			return _doMultipleSelect( new PartitionPeer(), preparedStatement, startIndex, limit );
		}
		catch ( SQLException ex )
		{
			throw new OMException( strings[9], ex );
		}
		finally
		{
			closePreparedStmt( preparedStatement );
		}
	}	
	/*
	 * These two methods decode the obfuscated string constants.
	 */
	private static String xorToString(char[] chars) {
		// XORs each char in place with one of five fixed values chosen by i % 5, so the pattern
		// repeats every five positions; index 7 gets the same value as index 2.
		for (int i = 0; i < chars.length; i++) {
			switch(i % 5) {
			case 0:
				chars[i] = (char)(chars[i] ^ 0x0C);
				break;
			case 1:
				chars[i] = (char)(chars[i] ^ 0x32);
				break;
			case 2:
				chars[i] = (char)(chars[i] ^ 0x6B);
				break;
			case 3:
				chars[i] = (char)(chars[i] ^ 0x6E);
				break;
			default:
				chars[i] = (char)(chars[i] ^ 0x55);
				break;
			}
		}
		// intern returns the pooled instance, so equal results share one String object.
		return new String(chars).intern();
	}

	private static char[] toXoredChars(String str) {

		// toCharArray returns a new array, so xorToString's in-place changes leave the input
		// String untouched.
		char[] chars = str.toCharArray();

		// Inputs shorter than two chars get an extra XOR with one fixed value, while longer ones
		// come back unchanged; a one-char input is thus XORed twice, here and again by
		// xorToString's position-0 value.
		if (chars.length < 2) {
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char)(chars[i] ^ 0x55);
			}

		}
		return chars;
	}
}

/*
 * Maps scheduled task objects to and from one database table through the Peer base class, using
 * SQL text that is assembled once when the class is initialized. The static block fills a string
 * table and the table and column names, then calls setup(), which combines them into the
 * statements that the methods read later. Writes go through obj2Statement, which serializes the
 * task and its recurrence into binary columns. Reads go through rs2Obj, which rebuilds the
 * recurrence and loads the host through HostPeer, while the task object is read separately by
 * doGetTaskForScheduledTask. Most public finders come in pairs: one opens an embedded connection
 * and closes it, and the other does the work on a connection the caller supplies.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import edu.columbia.cpl.Recurrence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

public class ScheduledTaskPeer extends Peer
{
    private static final long serialVersionUID = 1;
	private static Logger logger = Logger.getLogger(ScheduledTaskPeer.class.getName());

    // these are the columns in the table
    protected static String TABLE_NAME;
    /**
     * Bare column names, used when reading from a ResultSet by name in rs2Obj and
     * doGetTaskForScheduledTask.
     */
    protected static String SCHEDULED_TASK_NAME_COL;
    protected static String TASK_ID_MOST_COL;
    protected static String TASK_ID_LEAST_COL;
    protected static String HOST_ID_MOST_COL;
    protected static String HOST_ID_LEAST_COL;
    protected static String TASK_COL;
    protected static String CRONTAB_ENTRY_COL;
    protected static String FLAGS_COL;
    protected static String CREATED_BY_COL;
    protected static String LAST_EDITED_BY_COL;
    protected static String TASK_TYPE_COL;
    protected static String RECURRENCE_TYPE_COL;
    
    /**
     * Names built by joining TABLE_NAME and a bare column name; used for building SQL text and for
     * the COLUMNS array.
     */
    protected static String SCHEDULED_TASK_NAME;
    protected static String TASK_ID_MOST;
    protected static String TASK_ID_LEAST;  
    protected static String HOST_ID_MOST;
    protected static String HOST_ID_LEAST;
    protected static String TASK;
    protected static String CRONTAB_ENTRY;
    protected static String FLAGS;
    protected static String CREATED_BY;
    protected static String LAST_EDITED_BY;
    protected static String TASK_TYPE;
    protected static String RECURRENCE_TYPE;

    /**
     * Counts only the non-key columns held in COLUMNS; the two task ID halves are added to the
     * insert separately, so the insert has twelve placeholders.
     */
    protected static int numColumns = 10;
    protected static String[] COLUMNS = null; // Initialized by the setup() method
    protected static String WHERE_CLAUSE = null; // Initialized by the setup() method
    protected static String SELECT_PK_WHERE_CLAUSE = null; // Initialized by the setup() method

    private static String INSERT_STATEMENT = null; // Initialized by the setup() method
    protected static String UPDATE_STATEMENT = null; // Initialized by the setup() method
    protected static String DELETE_STATEMENT = null; // Initialized by the setup() method
    protected static String SELECT_STATEMENT = null; // Initialized by the setup() method
    protected static String SELECT_PK_STATEMENT = null; // Initialized by the setup() method
    protected static String SELECT_ALL_HOST_ID_STATEMENT = null;

    protected static String SELECT_ALL_HOST_ID_TASK_TYPE_STATEMENT = null;
    
    protected static String DELETE_ALL_HOST_ID_STATEMENT = null;
    protected static String SELECT_ALL_BY_FLAGS_STATEMENT = null;

    /**
     * Selects the single serialized task column by scheduled task ID; it uses the bare TASK_COL,
     * because doGetTaskForScheduledTask reads the column back under that name.
     */
    protected static String SELECT_TASK_BY_SCHEDULED_TASK_ID_STATEMENT = null;

    
    protected static String UPDATE_LAST_RUN_FIELDS_STATEMENT = null;

   
    /**
     * Builds an empty ScheduledTask carrying the key, binds the key's two 64-bit halves as
     * parameters 1 and 2, and lets _doSelect fill the object from the statement's result.
     */
    private static ScheduledTask doGetByPKPS(UUID objUUID, PreparedStatement ps) 
        throws OMException, OMNotFoundException
    {
        ScheduledTask scheduledTask;

        scheduledTask = new ScheduledTask(objUUID);

        if (logger.isDebugEnabled())
        {
            logger.debug(lookupStrings[38] + objUUID.toString() + "");
        }

        try
        {
            ps.setLong(1, objUUID.getMostSignificantBits());
            ps.setLong(2, objUUID.getLeastSignificantBits());

            _doSelect(scheduledTask, ps);
        }
        catch (SQLException e)
        {
            throw new OMException(lookupStrings[37], e);
        }

        return scheduledTask;
    }

    
    /**
     * Indexed table of text used both as SQL fragments in setup() and as log and exception
     * messages; each index has one fixed use throughout the class.
     */
    private static final String[] lookupStrings;
	
    /**
     * Runs in a fixed order: the string table and the bare names must exist before the qualified
     * names are joined from them, and all of them must exist before setup() reads them.
     */
    static
	{
        // Decode the encoded string table
        String[] encoded =
        {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            // Each entry goes through both decoding steps, toXoredChars first and then
            // xorToString, and the same pair is used for the names below.
            decoded[i] = xorToString(toXoredChars(encoded[i]));
        }
        lookupStrings = decoded;

        TABLE_NAME = xorToString(toXoredChars(""));
        SCHEDULED_TASK_NAME_COL = xorToString(toXoredChars(""));
        TASK_ID_MOST_COL = xorToString(toXoredChars(""));
        TASK_ID_LEAST_COL = xorToString(toXoredChars(""));
        HOST_ID_MOST_COL = xorToString(toXoredChars(""));
        HOST_ID_LEAST_COL = xorToString(toXoredChars(""));
        TASK_COL = xorToString(toXoredChars(""));
        CRONTAB_ENTRY_COL = xorToString(toXoredChars(""));
        FLAGS_COL = xorToString(toXoredChars(""));
        CREATED_BY_COL = xorToString(toXoredChars(""));
        LAST_EDITED_BY_COL = xorToString(toXoredChars(""));
        TASK_TYPE_COL = xorToString(toXoredChars(""));
        RECURRENCE_TYPE_COL = xorToString(toXoredChars(""));

        // Each qualified name depends on TABLE_NAME, so these assignments must stay after the
        // table name is set.
        SCHEDULED_TASK_NAME = TABLE_NAME + "" + SCHEDULED_TASK_NAME_COL;
        TASK_ID_MOST = TABLE_NAME + "" + TASK_ID_MOST_COL;
        TASK_ID_LEAST = TABLE_NAME + "" + TASK_ID_LEAST_COL;
        HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
        HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
        TASK = TABLE_NAME + "" + TASK_COL;
        CRONTAB_ENTRY = TABLE_NAME + "" + CRONTAB_ENTRY_COL;
        FLAGS = TABLE_NAME + "" + FLAGS_COL;
        CREATED_BY = TABLE_NAME + "" + CREATED_BY_COL;
        LAST_EDITED_BY = TABLE_NAME + "" + LAST_EDITED_BY_COL;
        TASK_TYPE = TABLE_NAME + "" + TASK_TYPE_COL;
        RECURRENCE_TYPE = TABLE_NAME + "" + RECURRENCE_TYPE_COL;

        numColumns = 10;

        // Initialize the statements to be NULL in the static block
        COLUMNS = null;
        // Clears every derived statement so that setup(), called next, is the only place that
        // gives them values.
        WHERE_CLAUSE = null;
        SELECT_PK_WHERE_CLAUSE = null;

        INSERT_STATEMENT = null;
        UPDATE_STATEMENT = null;
        DELETE_STATEMENT = null;
        SELECT_STATEMENT = null;
        SELECT_PK_STATEMENT = null;
        SELECT_ALL_HOST_ID_STATEMENT = null;
        SELECT_ALL_HOST_ID_TASK_TYPE_STATEMENT = null;

        DELETE_ALL_HOST_ID_STATEMENT = null;
        SELECT_ALL_BY_FLAGS_STATEMENT = null;

        SELECT_TASK_BY_SCHEDULED_TASK_ID_STATEMENT = null;
        UPDATE_LAST_RUN_FIELDS_STATEMENT = null;

        // Initialize the statements
        setup();
	}
    
	/**
	 * Initialize the class by building the various statements to be used with it
	 */
    protected static void setup()
    {
    	// A throwaway peer instance is passed to the inherited init*Statement helpers, which build
    	// SQL that depends on this subclass.
    	ScheduledTaskPeer sTP = new ScheduledTaskPeer();
        StringBuffer      sQLS; // Temporary variable used to construct the statements

        // The order here must match the order obj2Statement binds parameters 1 to 10, because the
        // update statement is built from this array.
        COLUMNS = new String[numColumns];
        COLUMNS[0] = SCHEDULED_TASK_NAME;
        COLUMNS[1] = TASK;
        COLUMNS[2] = CRONTAB_ENTRY;
        COLUMNS[3] = FLAGS;
        COLUMNS[4] = CREATED_BY;
        COLUMNS[5] = LAST_EDITED_BY;
        COLUMNS[6] = HOST_ID_MOST;
        COLUMNS[7] = HOST_ID_LEAST;
        COLUMNS[8] = TASK_TYPE;
        COLUMNS[9] = RECURRENCE_TYPE;

        // The where clauses must be built before the update, delete and primary-key select
        // statements that are built right after them.
        WHERE_CLAUSE = initWhereClause();
        SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
        UPDATE_STATEMENT = initUpdateStatement(sTP);
        DELETE_STATEMENT = initDeleteStatement(sTP);
        SELECT_STATEMENT = lookupStrings[26] + TABLE_NAME;

        // Column order is name, task, crontab entry, flags, creator, last editor, host ID halves,
        // task type, recurrence type, then the task ID halves, matching parameters 1 to 12 in
        // obj2Statement.
        INSERT_STATEMENT = lookupStrings[32] + TABLE_NAME + lookupStrings[27] + SCHEDULED_TASK_NAME
                + lookupStrings[35] + TASK + lookupStrings[35] + CRONTAB_ENTRY
                + lookupStrings[35] + FLAGS + lookupStrings[35] + CREATED_BY + lookupStrings[35]
                + LAST_EDITED_BY + lookupStrings[35] + HOST_ID_MOST + lookupStrings[35] + HOST_ID_LEAST
                + lookupStrings[35] + TASK_TYPE + lookupStrings[35] + RECURRENCE_TYPE + lookupStrings[35]
                + TASK_ID_MOST + lookupStrings[35] + TASK_ID_LEAST + lookupStrings[33];

        SELECT_PK_STATEMENT = initSelectPKStatement(sTP);

        // Host select: two placeholders for the host ID halves, bound in that order by
        // doGetAllHost, followed by the scheduled task name column.
        sQLS = new StringBuffer(SELECT_STATEMENT);
        sQLS.append(" ");
        sQLS.append(lookupStrings[10]);
        sQLS.append(HOST_ID_MOST);
        sQLS.append(lookupStrings[12]);
        sQLS.append(HOST_ID_LEAST);
        sQLS.append(lookupStrings[11]);
        sQLS.append("");
        sQLS.append(lookupStrings[24]);
        sQLS.append(SCHEDULED_TASK_NAME);
        SELECT_ALL_HOST_ID_STATEMENT = sQLS.toString();

        
        // Same as the host select, with a third placeholder for the task type, bound by
        // doGetAllHostTaskType as parameter 3.
        sQLS = new StringBuffer(SELECT_STATEMENT);
        sQLS.append(" ");
        sQLS.append(lookupStrings[10]);
        sQLS.append(HOST_ID_MOST);
        sQLS.append(lookupStrings[12]);
        sQLS.append(HOST_ID_LEAST);
        sQLS.append(lookupStrings[11]);
        sQLS.append(lookupStrings[30]);
        sQLS.append(TASK_TYPE);
        sQLS.append(lookupStrings[11]);
        sQLS.append("");
        sQLS.append(lookupStrings[24]);
        sQLS.append(SCHEDULED_TASK_NAME);
        
        SELECT_ALL_HOST_ID_TASK_TYPE_STATEMENT = sQLS.toString();
        
        
        // Delete by host: the two placeholders take the host ID halves, bound by
        // doDeleteAllByHost(UUID, Connection).
        sQLS = new StringBuffer(lookupStrings[28]);
        sQLS.append(TABLE_NAME);
        sQLS.append(lookupStrings[36]);
        sQLS.append(HOST_ID_MOST);
        sQLS.append(lookupStrings[12]);
        sQLS.append(HOST_ID_LEAST);
        sQLS.append(lookupStrings[31]);
        DELETE_ALL_HOST_ID_STATEMENT = sQLS.toString();

        // Flags select: the fragment around FLAGS has to hold two placeholders, because
        // doGetByFlags binds the same flags value as parameters 1 and 2.
        sQLS = new StringBuffer(SELECT_STATEMENT);
        sQLS.append(" ");
        sQLS.append(lookupStrings[10]);
        sQLS.append(lookupStrings[34] + FLAGS + lookupStrings[23]);
        sQLS.append(lookupStrings[11]);
        sQLS.append("");
        sQLS.append(lookupStrings[24]);
        sQLS.append(SCHEDULED_TASK_NAME);
        SELECT_ALL_BY_FLAGS_STATEMENT = sQLS.toString();

        // Select by task ID: parameters 1 and 2 are the task ID halves, bound by
        // doGetTaskForScheduledTask(UUID, Connection).
        SELECT_TASK_BY_SCHEDULED_TASK_ID_STATEMENT = lookupStrings[29] + TASK_COL + lookupStrings[25]
                + TABLE_NAME + lookupStrings[36] + TASK_ID_MOST + lookupStrings[12]
                + TASK_ID_LEAST + lookupStrings[20];
        
    }

    /**
	 * Builds the where clause used for primary key selects
     */
    protected static String initSelectPKWhereClause()
    {
        // Puts the most significant task ID column first, so callers bind the most significant
        // half as parameter 1 and the least significant half as parameter 2.
        StringBuffer buffer;

        buffer = new StringBuffer(lookupStrings[10]);

        buffer.append(TASK_ID_MOST);
        buffer.append(lookupStrings[12]);
        buffer.append(TASK_ID_LEAST);
        buffer.append(lookupStrings[11]);
        buffer.append("");
        
        return buffer.toString();
    }
    
    protected static String initWhereClause() {
    	 StringBuffer buffer;

         // Holds the same two task ID placeholders as the primary-key clause but a different
         // closing fragment; psSetPK binds them as parameters 1 and 2.
         buffer = new StringBuffer(lookupStrings[10]);

         buffer.append(TASK_ID_MOST);
         buffer.append(lookupStrings[12]);
         buffer.append(TASK_ID_LEAST);
         buffer.append(lookupStrings[20]);
         return buffer.toString();
    }
    
    @Override
	protected BaseObject newObject() {
		// Each new blank object gets a freshly generated UUID, which rs2Obj later replaces with
		// the stored task ID.
		return new ScheduledTask(new UUID());
	}

	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps)
			throws SQLException {
		// Binds parameters in the insert's column order, 1 to 12, with the task ID halves last as
		// 11 and 12, so the same method also fits the update statement built from COLUMNS plus the
		// where clause.
		BaseScheduledTask scheduledTask = (BaseScheduledTask)obj;
		
		ByteArrayInputStream taskBuf=null;
		ByteArrayInputStream crontabEntryBuf=null;
		
	    ps.setString(1, scheduledTask.getScheduledTaskName());
        try {
        	// The task is stored with Java serialization, so a task class that cannot be
        	// serialized fails here and is reported as an SQLException.
        	ByteArrayOutputStream bout = new ByteArrayOutputStream();
        	ObjectOutputStream oout = new ObjectOutputStream(bout);
        	oout.writeObject(scheduledTask.getTask());
        	taskBuf = new ByteArrayInputStream(bout.toByteArray());
        }catch(Exception e) {
        	logger.error(lookupStrings[22], e);
        	// The new SQLException carries only the message; the cause is kept only in the error
        	// log just above.
        	throw new SQLException(lookupStrings[22]);
        }
		// For a ByteArrayInputStream, available() is the full serialized length, which JDBC needs
		// as the stream length.
		ps.setBinaryStream(2, taskBuf, taskBuf.available());
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream oout = new ObjectOutputStream(bout);
			// The recurrence is serialized into the crontab entry column, and rs2Obj reads it back
			// the same way.
			oout.writeObject(scheduledTask.getRecurrence());
			crontabEntryBuf = new ByteArrayInputStream(bout.toByteArray());
			
		}catch(Exception e) {
			logger.error(lookupStrings[21], e);
			throw new SQLException(lookupStrings[21]);
		}
		ps.setBinaryStream(3, crontabEntryBuf, crontabEntryBuf.available());
        ps.setInt(4, scheduledTask.getFlags());
        ps.setString(5, scheduledTask.getCreatedBy());
        ps.setString(6, scheduledTask.getLastEditedBy());
        
        // A task without a host stores SQL NULL in both host ID columns, and rs2Obj turns that
        // back into a null host.
        if (scheduledTask.getHost() != null) {
            ps.setLong(7, scheduledTask.getHost().getHostID().getMostSignificantBits());
            ps.setLong(8, scheduledTask.getHost().getHostID().getLeastSignificantBits());
        } else {
            ps.setNull(7, Types.BIGINT);
            ps.setNull(8, Types.BIGINT);
        }
        ps.setString(9, scheduledTask.getTaskType());
        ps.setInt(10, scheduledTask.getRecurrenceType());
        // Primary key last, matching the insert's column order and the where clause that follows
        // the COLUMNS list in updates.
        ps.setLong(11, scheduledTask.getScheduledTaskID().getMostSignificantBits());
        ps.setLong(12, scheduledTask.getScheduledTaskID().getLeastSignificantBits());        
	}
	
	
	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		 // Fills the object from the current row by bare column name; the serialized task column
		 // is not read here, so the task has to be fetched with doGetTaskForScheduledTask.
		 BaseScheduledTask scheduledTask = (BaseScheduledTask)obj;
		 
		 InputStream tmpInputStream = null;
	        
	        scheduledTask.setScheduledTaskName(rs.getString(SCHEDULED_TASK_NAME_COL));
	        scheduledTask.setScheduledTaskID(new UUID(rs.getLong(TASK_ID_MOST_COL), rs.getLong(TASK_ID_LEAST_COL)));

	        tmpInputStream = rs.getBinaryStream(CRONTAB_ENTRY_COL);

				Recurrence rec;
				try {
					// Any failure to deserialize, including a stored object that is not a
					// Recurrence, becomes an SQLException, and the cause goes only to the log.
					rec = (Recurrence)new ObjectInputStream(tmpInputStream).readObject();
					if (logger.isDebugEnabled()) {
							logger.debug(lookupStrings[5] + rec);
					}
				}catch(Exception e) {
					logger.error(lookupStrings[3], e);
		            throw new SQLException(lookupStrings[3]);
				}  
			    scheduledTask.setRecurrence(rec);
			    
	        scheduledTask.setFlags(rs.getInt(FLAGS_COL));
	        scheduledTask.setCreatedBy(rs.getString(CREATED_BY_COL));
	        scheduledTask.setLastEditedBy(rs.getString(LAST_EDITED_BY_COL));
	        // Clears any earlier host first, so a host from an earlier row cannot remain on a
	        // reused object.
	        scheduledTask.setHost(null);

	        
	        // wasNull() refers only to the last getter call, so each check has to follow its own
	        // getLong directly; 0 cannot be used to detect NULL.
	        long hostIDMost = rs.getLong(HOST_ID_MOST_COL);
	        boolean nullHostIDMost = rs.wasNull();
	        long hostIDLeast = rs.getLong(HOST_ID_LEAST_COL);
	        boolean nullHostIDLeast = rs.wasNull();
	        
	        // A host is loaded only when both halves are present; if either half is NULL, the host
	        // stays null.
	        if (!nullHostIDMost && !nullHostIDLeast) {
	            try {
	                // Deleted hosts are included, so tasks whose host was removed still load; a
	                // key with no host row at all raises OMException.
	                scheduledTask.setHost(HostPeer.doGetByPKIncludeDeleted(new UUID(hostIDMost,hostIDLeast)));
	            }
	            catch (OMNotFoundException e) {
	                throw new OMException(lookupStrings[4], e);
	            }
	        } else {
	            scheduledTask.setHost(null);
	        }
	        
	        scheduledTask.setTaskType(rs.getString(TASK_TYPE_COL));
	        scheduledTask.setRecurrenceType(rs.getInt(RECURRENCE_TYPE_COL));
	        
	        // A NULL recurrence type reads as 0 from getInt, so it is replaced by -1 to keep it
	        // apart from a stored 0.
	        if (rs.wasNull()) {
	            scheduledTask.setRecurrenceType(-1);
	        }

	        // Called last, so the object is marked saved only if every column above was read
	        // without an error.
	        markObjectSaved(obj);
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps)
			throws SQLException {
		BaseScheduledTask scheduledTask = (BaseScheduledTask)obj;
		
		// Binds the two halves of the task ID as parameters 1 and 2, matching the order of
		// WHERE_CLAUSE.
		ps.setLong(1, scheduledTask.getScheduledTaskID().getMostSignificantBits());
        ps.setLong(2, scheduledTask.getScheduledTaskID().getLeastSignificantBits());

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

	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps)
			throws OMException {
		ResultSet generatedKeys = null;
        BaseScheduledTask scheduledTask = (BaseScheduledTask)obj;

        try {
            // Binds all twelve insert parameters, then executes once; any SQL failure becomes an
            // OMException.
            obj2Statement(scheduledTask, ps);
            ps.executeUpdate();
        }
        catch (SQLException e) {
            throw new OMException(lookupStrings[2], e);
        }
        finally {
            try {
                if (generatedKeys != null) {
                    generatedKeys.close();
                }
            }
            catch (SQLException e) {
                
            }
        }
        
        // Reached only when the insert succeeded, because every failure above throws before this
        // line.
        markObjectSaved(scheduledTask);
		
	}
	
	
	
	/**
	 * Gets an embedded connection and releases it in finally, whether the lookup succeeds, fails
	 * or finds nothing.
	 */
	public static ScheduledTask doGetByPK(UUID objUUID) throws OMException, OMNotFoundException {
        Connection connection = null;

        try {
            connection = DataEngine.getEmbeddedConnection();

            return doGetByPK(objUUID, connection);
        }
        catch (SQLException e) {
            throw new OMException(lookupStrings[1], e);
        }
        finally {
            closeConnection(connection);
        }
    }

    /**
     * What it does
     *    Tries to find a specific object indexed by the PRIMARKEY and returns the object instance
     */
	public static ScheduledTask doGetByPK(UUID objUUID, Connection connection)
	        throws OMException, OMNotFoundException {
	        PreparedStatement ps = null;

	        try {
	            // The statement is closed in finally after doGetByPKPS has finished with it, so it
	            // does not depend on whether the lookup found a row.
	            ps = prepareSelectStatement(connection, SELECT_PK_STATEMENT);
	            return doGetByPKPS(objUUID, ps);
	        }
	        catch (SQLException e) {
	            throw new OMException(lookupStrings[13], e);
	        }
	        finally {
	            closePreparedStmt(ps);
	        }
	    }


    /**
     * For a specific host return all scheduled tasks for the host passed in
     */
    public static Records doGetAllHost(Host host, int start, int qty)
        throws OMException, OMNotFoundException
    {
        Connection cm = null;
        
        try {
            cm = DataEngine.getEmbeddedConnection();
            
            return( doGetAllHost(host, cm, start, qty) );
        }
        catch (SQLException e) {
            throw new OMException(lookupStrings[1], e);
        }
        finally {
            closeConnection(cm);
        }
    }
    
    /**
     * For a specific host return all scheduled tasks for the host passed in
     */
    public static Records doGetAllHost(Host host, Connection cm, int start, int qty)
        throws OMException, OMNotFoundException
    {
        // start and qty are passed straight to _doMultipleSelect together with a fresh peer, which
        // supplies newObject and rs2Obj for each row.
        PreparedStatement ps = null;
    
        try {
            ps = prepareSelectStatement(cm, SELECT_ALL_HOST_ID_STATEMENT);
            
            // host must not be null, and its ID halves fill the two placeholders of
            // SELECT_ALL_HOST_ID_STATEMENT in order.
            ps.setLong(1, host.getHostID().getMostSignificantBits());
            ps.setLong(2, host.getHostID().getLeastSignificantBits());
            
        	return( _doMultipleSelect(new ScheduledTaskPeer(), ps, start, qty) );

        }
        catch (SQLException e) {
            throw new OMException(lookupStrings[0], e);
        }
        finally {
            closePreparedStmt(ps);
        }
    }
    
    
    /**
     * Opens an embedded connection for the connection-taking overload and closes it afterwards;
     * SQL errors from getting the connection become OMException.
     */
    public static Records doGetAllHostTaskType(Host host, String taskTypeName, int start, int qty)
    throws OMException, OMNotFoundException
    {
	    Connection cm = null;
	    
	    try {
	        cm = DataEngine.getEmbeddedConnection();
	        
	        return( doGetAllHostTaskType(host, taskTypeName, cm, start, qty) );
	    }
	    catch (SQLException e) {
	        throw new OMException(lookupStrings[1], e);
	    }
	    finally {
	        closeConnection(cm);
	    }
   }
    
    
    
    /**
     * For a specific host return all scheduled tasks of the given task type
     */
    public static Records doGetAllHostTaskType(Host host, String taskTypeName, Connection cm, int start, int qty)
        throws OMException, OMNotFoundException
    {
        // Parameters are the host ID halves followed by taskTypeName, in the placeholder order set
        // up by setup().
        PreparedStatement ps = null;
    
        try {
            ps = prepareSelectStatement(cm, SELECT_ALL_HOST_ID_TASK_TYPE_STATEMENT);
            
            ps.setLong(1, host.getHostID().getMostSignificantBits());
            ps.setLong(2, host.getHostID().getLeastSignificantBits());
            ps.setString(3, taskTypeName);
            
        	return( _doMultipleSelect(new ScheduledTaskPeer(), ps, start, qty) );

        }
        catch (SQLException e) {
            throw new OMException(lookupStrings[15], e);
        }
        finally {
            closePreparedStmt(ps);
        }
    }
    
    
    /**
     * As request return all records for scheduled tasks
     */
    public static Records doGetAll(int start, int qty)
        throws OMException, OMNotFoundException
    {
        // Reads every row with the plain select, paged by start and qty, on a connection opened
        // and closed here.
        Connection cm = null;
        
        try {
            cm = DataEngine.getEmbeddedConnection();
            
            return( doGetAll(cm, start, qty) );
        }
        catch (SQLException e) {
            throw new OMException(lookupStrings[1], e);
        }
        finally {
            closeConnection(cm);
        }
    }

    /**
     * As requested return all records for scheduled tasks
     */
    public static Records doGetAll(Connection cm, int start, int qty)
        throws OMException, OMNotFoundException
    {
        PreparedStatement ps = null;
        
        try {
            // Uses SELECT_STATEMENT with no where clause, so no parameters are bound.
            ps = prepareSelectStatement(cm, SELECT_STATEMENT);
            
        	return( _doMultipleSelect(new ScheduledTaskPeer(), ps, start, qty) );

        }
        catch (SQLException e) {
            throw new OMException(lookupStrings[17], e);
        }
        finally {
            closePreparedStmt(ps);
        }
    }
    
    /**
	 *  Return the list of enabled scheduled tasks
     */
    public static Records doGetAllEnabled(int start, int qty)
		throws OMException, OMNotFoundException
	{
		// Passes flags value 1 to doGetByFlags, so "enabled" here means the rows matched by the
		// flags statement for that value.
		Connection cm = null;
		
		try
		{
			cm = DataEngine.getEmbeddedConnection();
			
			return( doGetByFlags(1, cm, start, qty) );
		}
		catch (SQLException e)
		{
			throw new OMException(lookupStrings[1], e);
		}
		finally
		{
			closeConnection(cm);
		}
	}
	
    
    /**
     * For a specific set of flags determine if the bit is set.
     * 
     */
	public static Records doGetByFlags(int flags, int start, int qty)
		throws OMException, OMNotFoundException
	{
		// Opens an embedded connection, runs the connection-taking version with the same flags and
		// paging values, then closes the connection.
		Connection cm = null;
		
		try
		{
			cm = DataEngine.getEmbeddedConnection();
			
			return( doGetByFlags(flags, cm, start, qty) );
		}
		catch (SQLException e)
		{
			throw new OMException(lookupStrings[1], e);
		}
		finally
		{
			closeConnection(cm);
		}
	}

    /**
     * For a specific set of flags determine if the bit is set.
     */
	public static Records doGetByFlags(int flags, Connection cm, int start, int qty)
		throws OMException, OMNotFoundException
	{
		// The debug lines print the statement and its parameter count, which should be 2 to match
		// the two setInt calls below.
		PreparedStatement ps = null;
	
		try
		{
			ps = prepareSelectStatement(cm, SELECT_ALL_BY_FLAGS_STATEMENT);
            
            if( logger.isDebugEnabled() )
            {
                logger.debug(lookupStrings[9]
                        + SELECT_ALL_BY_FLAGS_STATEMENT);
                logger.debug(lookupStrings[7]
                        + ps.getParameterMetaData().getParameterCount());
            }
            
			// The same flags value fills both placeholders; for example, doGetAllEnabled passes 1
			// to both.
			ps.setInt(1, flags);
			ps.setInt(2, flags);

        	return( _doMultipleSelect(new ScheduledTaskPeer(), ps, start, qty) );
		}
		catch (SQLException e)
		{
			throw new OMException(lookupStrings[8], e);
		}
		finally
		{
			closePreparedStmt(ps);
		}
	}

    /**
     * Delete all scheduled tasks for the specific host in the system
     */
    public static int doDeleteAllByHost(Host host) 
    	throws OMException
    {
    	// host must not be null; only its ID is used.
    	return doDeleteAllByHost(host.getHostID());
    }
    
    /**
     * Delete all scheduled tasks for the specific host in the system
     */
    public static int doDeleteAllByHost(UUID hostID) 
        throws OMException
    {
    	// Unlike the read methods, this commits before closing, so the delete is only kept through
    	// commitAndCloseConnection.
    	Connection cm = null;
            
        try {
            cm = DataEngine.getEmbeddedConnection();
            
        	return( doDeleteAllByHost(hostID, cm) );
        }
        catch (SQLException e) {
            throw new OMException(lookupStrings[6], e);
        }
        finally {
        	commitAndCloseConnection(cm);
        }
    }
    
    /**
     * Delete all scheduled tasks for the specific host in the system
     */
    public static int doDeleteAllByHost(UUID hostID, Connection cm) 
        throws OMException
    {
        // Returns the driver's count of rows deleted, which is 0 when the host had no scheduled
        // tasks.
        PreparedStatement ps = null;
    
        try {
            ps = prepareSelectStatement(cm, DELETE_ALL_HOST_ID_STATEMENT);
            
            ps.setLong(1, hostID.getMostSignificantBits());
            ps.setLong(2, hostID.getLeastSignificantBits());
            
        	return( ps.executeUpdate() );

        }
        catch (SQLException e) {
            throw new OMException(lookupStrings[16], e);
        }
        finally {
            closePreparedStmt(ps);
        }
    }
    
    /**
     * For a specific ScheduledTask return the Task bean
     */
    public static Task doGetTaskForScheduledTask(BaseScheduledTask schedTask) 
        throws OMException, OMNotFoundException
    {
    	// Only the scheduled task's ID is used; the task is read fresh from the database, not
    	// taken from the object.
    	return doGetTaskForScheduledTask(schedTask.getScheduledTaskID());
    }
    
    
    /**
     * For a specific ScheduledTask get the task for it
     */
    public static Task doGetTaskForScheduledTask(UUID schedTaskId) 
        throws OMException, OMNotFoundException
    {
    	// The connection is committed and then closed even though this path only reads.
    	Connection cm = null;
        
        try {
            cm = DataEngine.getEmbeddedConnection();
            
        	return( doGetTaskForScheduledTask(schedTaskId, cm) );
        }
        catch (SQLException e) {
            throw new OMException(lookupStrings[14], e);
        }
        finally {
        	commitAndCloseConnection(cm);
        }
    }
    
    /**
     * For a specific ScheduledTask return the Task bean
     */
    public static Task doGetTaskForScheduledTask(UUID schedTaskId, Connection cm) 
        throws OMException, OMNotFoundException
    {
        // Reads only the serialized task column for one scheduled task, deserializes it and runs
        // its init() before returning it.
        PreparedStatement ps = null;
        ResultSet         rs = null;
        InputStream       tmpIS = null;
        Task              task = null;

        
        try {
            ps = prepareSelectStatement(cm, SELECT_TASK_BY_SCHEDULED_TASK_ID_STATEMENT);
            
            ps.setLong(1, schedTaskId.getMostSignificantBits());
            ps.setLong(2, schedTaskId.getLeastSignificantBits());

            rs = ps.executeQuery();
            // Only the first row is used; no row at all raises the not-found exception from
            // getOMNFE.
            if (rs.next() == false) {
                throw getOMNFE();
            }
            
            tmpIS = rs.getBinaryStream(TASK_COL);
            
            try {
            	// A class or stream error while deserializing becomes an OMException that keeps
            	// the cause.
            	task = (Task)new ObjectInputStream(tmpIS).readObject();
            	
            }catch(Exception e) {
            	throw new OMException(lookupStrings[18], e);
            }
            
            // init() runs on every deserialized task before it is returned, so callers never
            // receive one that has not been initialized.
            task.init();
            
        	return( task );

        }
        catch (SQLException e) {
            throw new OMException(lookupStrings[19], e);
        }
        finally {
        	closeResultSet(rs);
            closePreparedStmt(ps);
        }
    }
    
    
	/**
	 * First decoding step: a single-character string has its character xored
	 */
	private static char[] toXoredChars(final String s)
	{
	    // Only a string of exactly one character is changed, by xoring that character with 0x4d;
	    // longer and empty strings pass through unchanged.
	    char[] chars = s.toCharArray();
		if (chars.length == 1)
		    chars[0] ^= 0x4d;
		return chars;
	}
	
	/**
	 * Second decoding step: xors each character with a key cycling over five values
	 */
	private static String xorToString(char[] chars)
	{
	    // The key depends only on the index mod 5: 0 uses 0x20, 1 and 2 use 0x1f, 3 uses 0x72, 4
	    // uses 0x4d; for example, index 7 gives 7 mod 5 = 2, so 0x1f.
	    for (int j = 0, m = chars.length; j < m; j++)
	    {
	        switch (j % 5)
	        {
	            case 0: chars[j] ^= 0x20; break;
	            case 1:
	            case 2: chars[j] ^= 0x1f; break;
	            case 3: chars[j] ^= 0x72; break;
	            default: chars[j] ^= 0x4d; break;
	        }
	    }
	    // The result is interned, so equal decoded strings share one instance.
	    return new String(chars).intern();
	}

}

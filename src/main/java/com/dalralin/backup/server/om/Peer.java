/*
 * Provides a base for per-table persistence helpers that run JDBC statements for objects reached
 * through BaseObject. Subclasses supply the SQL text, column list and parameter-binding methods,
 * and the static helpers here prepare, bind, execute and close statements, turning each
 * SQLException into an OMException. doSave chooses between insert and update from the object's new
 * and modified flags. The overloads that take no connection open an embedded one from DataEngine,
 * commit and close it, while the others leave commit to the caller. Every static helper depends on
 * the static block having filled strings, logger and FAST_OMNFE first.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ExceptionTraceFlags;
import com.dalralin.util.om.Records;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Instances serve as per-table strategy objects reached through BaseObject.getPeer(). The static
 * helpers dispatch through the object's own peer, so one call on Peer works for any mapped table.
 */
public abstract class Peer
    implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * These static fields live on Peer itself, so all subclasses share one copy. The helpers in
	 * this class never read them: they go through the abstract getters, and the parameters of
	 * _doUpdate and _doInsert shadow the statement fields.
	 */
	protected static String DATABASE_NAME;
    
    protected static String TABLE_NAME;
    protected static int numColumns;
    protected static String[] COLUMNS;
    protected static String WHERE_CLAUSE;
    protected static String SELECT_PK_WHERE_CLAUSE;
    protected static String PRIMARYKEY; 

    protected static String INSERT_STATEMENT;
    protected static String UPDATE_STATEMENT;
    protected static String DELETE_STATEMENT;
    protected static String SELECT_STATEMENT;
    protected static String SELECT_PK_STATEMENT;
    
    /**
     * Assigned in the static block, which the JVM runs before any static method here can be
     * called, so the debug and error paths can use it without a null check.
     */
    private static Logger logger;
    /**
     * A shared exception handed out by getOMNFE when tracing is off, so its stack trace is the one
     * captured during class initialization, not the throw site.
     */
    private static OMNotFoundException FAST_OMNFE;
    
    
    /**
     * Used by _doMultipleSelect to create one fresh object per row before rs2Obj fills it.
     */
    protected abstract BaseObject newObject();
            
    /**
     * Sets values in a PreparedStatement for inserts and updates to a table
     *
     * <pre>
     * public void obj2Statement(BaseObject obj,PreparedStatement stmt) throws SQLException {
     *      stmt.setInt(1,obj.getId());
     *      stmt.setString(2,obj.getName());
     * }
     * </pre>
     *
     * @param obj object which is being inserted or updated
     * @param stmt the statement which is being set
     * @throws SQLException if the statement can't be set
     */
    protected abstract void obj2Statement(BaseObject obj,PreparedStatement stmt)
        throws SQLException;

    /**
     * Sets values in the object retrieved from a database
     * <pre>
     * public void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
     *      Employee emp = (Employee)obj;
     *      emp.employeeID = rs.getInt(1);
     *      emp.taxID = rs.getString(2);
     * }
     * </pre>
     * 
     * @param obj The object which needs to be updated
     * @param rs The ResultSet to get the values from
     * @throws OMException when something fails, or a connection problem occurs
     * @throws SQLException if there is an exception with the query or ResultSet
     */
    protected abstract void rs2Obj(BaseObject obj, ResultSet rs) 
        throws OMException, SQLException;

    /**
     * Sets the object's primary key values in a PreparedStatement
     */
    protected abstract void psSetPK(BaseObject obj, PreparedStatement ps) 
        throws SQLException;
    
    /**
     * Returns the COLUMNS for the table
     */
    protected abstract String[] getCOLUMNS();

    /**
     * Returns the DATABASE name that the table is in
     */
    protected abstract String getDATABASE_NAME();
    
    /**
     * Returns the delete statement
     */
    protected abstract String getDELETE_STATEMENT();
    
    /**
     * Returns the insert statement
     */
    protected abstract String getINSERT_STATEMENT();

    /**
     * Returns the number of fields in the table
     */
    protected abstract int getNumColumns();
    
    /**
     * Returns the primary key 
     */
    protected abstract String getPRIMARYKEY();
       
    /**
     * Returns a SELECT statement for retriving an object by primary key
     */
    protected abstract String getSELECT_PK_STATEMENT();
    
    /**
     * Returns a SELECT statement for retriving an object
     */
    protected abstract String getSELECT_STATEMENT();
    
    /**
     * Returns the table that the object is in
     */
    protected abstract String getTABLE_NAME();

    /**
     * Returns a default UPDATE statement
     */
    protected abstract String getUPDATE_STATEMENT();

    /**
     * initUpdateStatement and initDeleteStatement append this after a single space, following
     * their generated text.
     */
    protected abstract String getWHERE_CLAUSE();
    
    /**
     * initSelectPKStatement appends this after a single space to getSELECT_STATEMENT().
     */
    protected abstract String getSELECT_PK_WHERE_CLAUSE();

    /**
     * The statement arrives prepared with RETURN_GENERATED_KEYS, so generated keys can be read
     * from ps here. _doInsert closes ps as soon as this returns, so an implementation must not
     * keep it.
     */
    protected abstract void _doInsertPS(BaseObject object, PreparedStatement ps)
        throws OMException;

    /**
     * Runs on the caller's connection and never commits. The statement is closed in finally
     * whether binding or execution fails.
     */
    private static void _doDelete(BaseObject object, Connection conn)
        throws OMException
    {
    	PreparedStatement ps = null;
    	if(logger.isDebugEnabled())
    	{
    		logger.debug(strings[5] + (object.getPeer()).getDELETE_STATEMENT());
    	}
    	
        try {
            ps = Peer.prepareStatement(conn,(object.getPeer()).getDELETE_STATEMENT());
            (object.getPeer())._doDeletePS(object,ps);
        } catch (SQLException e) {
            throw new OMException(strings[2], e);
        } finally {
            closePreparedStmt(ps);
        }
    }        
    
    /**
     * Only psSetPK binds parameters here, so the delete statement's placeholders must be exactly
     * the key columns that psSetPK sets, in the same order.
     */
    private void _doDeletePS(BaseObject obj, PreparedStatement ps)
        throws OMException
    {
        try {
        	obj.getPeer().psSetPK(obj,ps);
            ps.executeUpdate(); 
        } catch (SQLException e) {
            throw new OMException(strings[2], e);
        }
    }
    
    /**
     * The SQL is passed in rather than read from the peer, so doUpdate decides which text is run.
     * Debug output is written both before and after the statement is prepared.
     */
    private static void _doUpdate(BaseObject object, Connection conn, String UPDATE_STATEMENT)
        throws OMException
    {
        PreparedStatement ps = null;
        /**
         * Set the Statement based on the statement passed into the method
         */
        if(logger.isDebugEnabled())
    	{
    		logger.debug(strings[11] + UPDATE_STATEMENT);
    	}
        
        try {
            ps = Peer.prepareStatement(conn,UPDATE_STATEMENT);
            if(logger.isDebugEnabled())
        	{
        		logger.debug(strings[9] + UPDATE_STATEMENT);
        	}
            (object.getPeer())._doUpdatePS(object,ps);
        } catch (SQLException e) {
            throw new OMException(strings[10], e);
        } finally {
            closePreparedStmt(ps);
        }
    }
    
    /**
     * obj2Statement is the only binder, so it must set every placeholder in the update text,
     * including the key values in the WHERE clause.
     */
    private void _doUpdatePS(BaseObject obj, PreparedStatement ps) 
        throws OMException
    {
        try {
            obj2Statement(obj,ps);
            if(logger.isDebugEnabled())
        	{
        		logger.debug(strings[1] + obj.toString());
        	}
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new OMException(strings[0], e);
        }
        // Reached only when executeUpdate did not throw, so after a failed update the flags stay
        // set and a later doSave tries the update again.
        markObjectSaved(obj);
    }

    /**
     * Flags are not touched here. doSave clears isNew afterwards, and any change to isModified is
     * left to _doInsertPS.
     */
    private static void _doInsert(BaseObject object, Connection conn, String INSERT_STATEMENT)
        throws OMException
    {
        PreparedStatement ps = null;
        if(logger.isDebugEnabled())
    	{
    		logger.debug(strings[12] + INSERT_STATEMENT);
    	}
        /**
         * Set the Statement based on the statement passed into the method
         */
        try {
            ps = Peer.prepareInsertStatement(conn,INSERT_STATEMENT);
            (object.getPeer())._doInsertPS(object,ps);
        } catch (SQLException e) {
            throw new OMException(strings[13], e);
        } finally {
            closePreparedStmt(ps);
        }
    }

    /**
     * Builds a fresh exception with an accurate stack trace when trace flags or debug logging are
     * on. Otherwise it reuses the shared instance, so a not-found result does not build a new
     * stack trace each time.
     */
    public static OMNotFoundException getOMNFE() {
        if (ExceptionTraceFlags.isTraceEnabled() || logger.isDebugEnabled())
            return new OMNotFoundException();
        return FAST_OMNFE;
    }
    
    protected static PreparedStatement prepareInsertStatement(Connection conn, String stmt)
        throws SQLException
    {
        return conn.prepareStatement(stmt,Statement.RETURN_GENERATED_KEYS);
    }    

    protected static PreparedStatement prepareStatement(Connection conn, String stmt)
        throws SQLException
    {
        return conn.prepareStatement(stmt);
    }
    
    /**
     * A scroll-insensitive result set is needed because _doMultipleSelect calls absolute() and
     * last(). JDBC rejects those calls on a forward-only result set.
     */
    protected static PreparedStatement prepareSelectStatement(Connection conn, String stmt)
        throws SQLException 
    {
    	return conn.prepareStatement(stmt, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }
    
    /**
     * Starts at row offset 0, the first row of the result.
     */
    protected static Records 
        _doMultipleSelect(Peer peer, PreparedStatement ps, int recordsPerPage)
            throws OMException, OMNotFoundException
    {
        return _doMultipleSelect(peer, ps, 0, recordsPerPage);
    }

    /**
     * currentPage is used directly as a zero-based row offset: absolute(currentPage + 1) places
     * the cursor, so 0 starts at row 1 and 20 starts at row 21. The statement should come from
     * prepareSelectStatement so that the cursor can scroll.
     */
    protected static Records _doMultipleSelect(Peer peer, PreparedStatement ps, int currentPage,
            int recordsPerPage) throws OMException, OMNotFoundException {
        ResultSet rs = null;
        Records rtn = new Records(10);
        BaseObject obj = null;
        assert (currentPage >= 0);
        assert (recordsPerPage > 0);
        try {
            rs = ps.executeQuery();
            // absolute() returns false when the result is empty or the offset lies past the last
            // row, and both cases are reported as not found.
            if (!rs.absolute(currentPage + 1)) {
                throw getOMNFE();
            }
            // Each pass copies the current row and then advances, stopping when the page is full
            // or next() runs out. For example, with 25 rows, offset 20 and 10 per page, rows 21 to
            // 25 give 5 objects. A negative recordsPerPage never equals the size, so the loop
            // reads to the end.
            while (rtn.size() != recordsPerPage) {
                obj = peer.newObject();
                peer.rs2Obj(obj, rs);
                rtn.add(obj);
                if (!rs.next()) {
                    break;
                }
            }
            // After a successful absolute() the loop adds at least one row, unless recordsPerPage
            // is 0 with assertions disabled, in which case the loop never runs and this throws.
            if (rtn.size() == 0) {
                throw getOMNFE();
            }
            // last() followed by getRow() gives the row count of the whole query, not of the page,
            // so 25 in the example above. Callers can use it to work out how many pages exist.
            rs.last();
            int count = rs.getRow();
            rtn.setTotalRecordsAvailable(count);
        } catch (SQLException e) {
            throw new OMException(strings[20], e);
        } finally {
            closeResultSet(rs);
        }
        return rtn;
    }
    
    /**
     * Expects exactly one row. No row means not found, and a second row raises OMException even
     * though obj has already been filled from the first.
     */
    protected static void _doSelect(BaseObject obj, PreparedStatement ps)
        throws OMException, OMNotFoundException
    {
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            if(rs.next()==false) {
                throw getOMNFE();
            }
            (obj.getPeer()).rs2Obj(obj,rs);
            if(rs.next()==true) {
                throw new OMException(strings[8]);
            }
        } catch (SQLException e) {
            throw new OMException(strings[7], e);
        } finally {
            closeResultSet(rs);
        }
    }
    
    /**
     * Reads the first getNumColumns() entries of getCOLUMNS(), so the array must hold at least
     * that many or an ArrayIndexOutOfBoundsException follows. Columns are joined with strings[18]
     * after the table name and strings[16].
     */
    protected static String initInsertStatement(Peer peer) 
    {
        int i=0;
        StringBuffer INSERTSTRING = new StringBuffer(strings[17]);
        StringBuffer VALUESSTRING = new StringBuffer("");
        INSERTSTRING.append(peer.getTABLE_NAME()).append(strings[16]);
        
        int numColumns = peer.getNumColumns();
        String[] columns = peer.getCOLUMNS();
        
        for(i=0; i<numColumns; i++) {
            if(i>0) {
                INSERTSTRING.append(strings[18]);
                VALUESSTRING.append(strings[18]);
            }
            INSERTSTRING.append(columns[i]);
            VALUESSTRING.append("");
        }
        INSERTSTRING.append(strings[19]).append(VALUESSTRING).append("");
        return INSERTSTRING.toString();
    }

    /**
     * Each column is followed by strings[23], and columns are joined with strings[18], before a
     * space and the WHERE clause. The same precondition on the length of COLUMNS applies.
     */
    protected static String initUpdateStatement(Peer peer)
    {
        int i=0;
        StringBuffer UPDATESTRING = new StringBuffer(strings[22]);
        UPDATESTRING.append(peer.getTABLE_NAME()).append(strings[21]);
        int numColumns = peer.getNumColumns();
        String[] columns = peer.getCOLUMNS();
        
        for(i=0; i<numColumns; i++) {
            if(i>0) {
                UPDATESTRING.append(strings[18]);
            }
            UPDATESTRING.append(columns[i]).append(strings[23]);
        }
        UPDATESTRING.append(" ").append(peer.getWHERE_CLAUSE());

        return UPDATESTRING.toString();
    }
    
    /**
     * Builds strings[24], then the table name, a space and the WHERE clause, so the placeholders
     * come only from that clause.
     */
    protected static String initDeleteStatement(Peer peer) 
    {
        StringBuffer deleteString =
            new StringBuffer(strings[24]).append(peer.getTABLE_NAME());
        deleteString.append(" ").append(peer.getWHERE_CLAUSE());
        return deleteString.toString();
    }
    
    /**
     * Builds strings[4] followed by the table name, with no WHERE clause, so it matches the whole
     * table.
     */
    protected static String initSelectStatement(Peer peer)
    {
        StringBuffer selectString = new StringBuffer(strings[4]);
        selectString.append(peer.getTABLE_NAME());
        return selectString.toString();
    }

    /**
     * Appends the primary key WHERE clause to the end of SELECT_STATEMENT
     */
    protected static String initSelectPKStatement(Peer peer)
    {
        // Calls getSELECT_STATEMENT(), so a subclass must have its plain select text ready before
        // it builds the primary-key variant.
        StringBuffer selectPKString = new StringBuffer(peer.getSELECT_STATEMENT());
        selectPKString.append(" ").append(peer.getSELECT_PK_WHERE_CLAUSE());
        
        return selectPKString.toString();
    }

    /**
     * Clearing both flags makes doSave skip the object until something marks it modified again.
     */
    protected static void markObjectSaved(BaseObject object) {
        object.setNew(false);
        object.setModified(false);
    }
    
    public static void doInsert(BaseObject object, Connection conn) 
        throws OMException 
    {
        // The statement comes from the object's own peer, so the table follows the object's type.
        _doInsert(object,conn,(object.getPeer()).getINSERT_STATEMENT()); 
    }

    public static void doUpdate(BaseObject object, Connection conn)
        throws OMException 
    {
        _doUpdate(object,conn,(object.getPeer()).getUPDATE_STATEMENT());
    }

    /**
     * Opens its own embedded connection and commits only when the delete succeeds. The finally
     * block always closes the connection, and if closing fails, that OMException replaces any
     * earlier one.
     */
    public static void doDelete(BaseObject object) throws OMException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            doDelete(object,conn);
            conn.commit();
        } catch(SQLException e) {
            throw new OMException(strings[3], e);
        } finally {
            closeConnection(conn);
        }
    }
    
    public static void doDelete(BaseObject object, Connection conn) throws OMException 
    {
        _doDelete(object,conn);
    }
    
    /**
     * Same connection handling as doDelete, returning the same object it was given.
     */
    public static BaseObject doSave(BaseObject object) throws OMException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            doSave(object, conn);
            conn.commit();
        } catch (SQLException e) {
            throw new OMException(strings[6], e);
        } finally {
            closeConnection(conn);
        }
        return object;
    }


    /**
     * Decision table: an unmodified object is skipped even if it is new; a modified new object is
     * inserted; a modified existing object is updated, which clears both flags. The caller owns
     * the commit.
     */
    public static BaseObject doSave(BaseObject object, Connection conn) 
        throws OMException
    {
        if(object.isModified()) {
            if(object.isNew()) {
                doInsert(object, conn);
                // isModified is not cleared here, so unless _doInsertPS clears it, the next doSave
                // sees a modified, non-new object and runs an update.
                object.setNew(false);
             } else {
                doUpdate(object, conn);
            }
        }
        return object;
    }
 
    /**
     * Never throws, so it is safe to call in finally blocks. A failed close is logged, and a null
     * argument is logged with a synthetic NullPointerException to record the caller's stack.
     */
    public static void closeResultSet(ResultSet rs) {  
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                logger.error(strings[26], e);
            }
        } else {
            logger.error(strings[25], new NullPointerException());
        }
    }
    /**
     * Behaves like closeResultSet: failures and null arguments are only logged, never thrown.
     */
    public static void closePreparedStmt(PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
                logger.error(strings[29], e);
            }
        } else {
            logger.error(strings[28], new NullPointerException());
        }
    }
    /**
     * Unlike the other close helpers, a failed close is thrown as OMException. A null connection
     * is only logged.
     */
    public static void closeConnection(Connection conn) throws OMException 
    {
        if(conn!=null) {
            try {
                conn.close();
            } catch(SQLException e) {
                throw new OMException(strings[14], e);
            }
        } else {
            logger.error(strings[15],
                new NullPointerException());
        }
    }
    /**
     * just a call to conn.commit() and closeConnection(conn) chained as a set for convenience
     * .. no extra business logic
     * @param conn
     * @throws OMException if the commit or the close fails
     */
    public static void commitAndCloseConnection(Connection conn) throws OMException {
        // Commit runs in try and close in finally, so the connection is released even when commit
        // fails. If both fail, the exception from closing replaces the one from commit.
        if (conn != null) {
            try {
                conn.commit();
            } catch(SQLException e) {
                throw new OMException(strings[27], e);
            } finally {
                closeConnection(conn);
            }
        } else {
            logger.error(strings[15],
                new NullPointerException());
        }
    }
    
    
    @SuppressWarnings("boxing")
    private static final String[] strings = new String[]{"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	"",
    	""};
    /**
     * Runs once when the class loads, before any static method. The strings entries are
     * transformed first, then the logger and the shared not-found exception that the other statics
     * rely on are created.
     */
    static
    	{
    	// decode the message strings in place before anything else uses them
    	for (int i = 0; i < strings.length; i++)
    		strings[i] = xorToString(toXoredChars(strings[i]));
    	logger = Logger.getLogger(Peer.class.getName());
    	FAST_OMNFE = new OMNotFoundException();
    	// The shared table and SQL fields go through the same transform. COLUMNS gets an empty
    	// array to match numColumns of 0.
    	DATABASE_NAME = xorToString(toXoredChars(""));
        TABLE_NAME = xorToString(toXoredChars(""));
        numColumns = 0;
        COLUMNS = new String[0];
        WHERE_CLAUSE = xorToString(toXoredChars(""));
        SELECT_PK_WHERE_CLAUSE = xorToString(toXoredChars(""));
        PRIMARYKEY = xorToString(toXoredChars(""));
        INSERT_STATEMENT = xorToString(toXoredChars(""));
        UPDATE_STATEMENT = xorToString(toXoredChars(""));
        DELETE_STATEMENT = xorToString(toXoredChars(""));
        SELECT_STATEMENT = xorToString(toXoredChars(""));
        SELECT_PK_STATEMENT = xorToString(toXoredChars(""));
    	}
    // a single-character string also has its first character masked
    private static char[] toXoredChars(String value)
	    {
	    // Strings of length 0 or 2 and more come back unchanged. Only a one-character string has
	    // index 0 XORed with 'D' here, before xorToString XORs the same position again with its
	    // own constant.
	    char[] chars = value.toCharArray();
	    int length = chars.length;
	    if (length >= 2)
	      return chars;
	    if (length == 0)
	      return chars;
	    chars[0] ^= 'D';
	    return chars;
	    }
    // xors every character with a key that repeats every five positions
    private static String xorToString(char[] chars)
	    {
	    // Changes the array in place: the constant is chosen by i % 5, and since XOR undoes
	    // itself, running this twice restores the input. The result is interned, so equal outputs
	    // share one String instance.
	    for (int i = 0; i < chars.length; i++)
	        switch (i % 5)
	        {
	        case 0:
	          chars[i] = ((char)(chars[i] ^ 0x6));
	          break;
	        case 1:
	          chars[i] = ((char)(chars[i] ^ 'J'));
	          break;
	        case 2:
	          chars[i] = ((char)(chars[i] ^ 0xB));
	          break;
	        case 3:
	          chars[i] = ((char)(chars[i] ^ '%'));
	          break;
	        default:
	          chars[i] = ((char)(chars[i] ^ 'D'));
	        }
	    return new String(chars).intern();
	    }
}

/*
 * Builds, at class load, the SQL text for a table that links a user to an admin, with each side's
 * UUID stored as two long columns holding the most and least significant bits. The static
 * initializer fills the string table first, then the table and column names, then calls setup(),
 * which joins those names into the select, insert, delete and lookup statements. Each public
 * static lookup or delete has two overloads: one opens an embedded connection and closes it, and
 * one runs on a connection the caller supplies and leaves it open. The instance overrides bind row
 * values into statements, rebuild objects from result sets, and hand the static statements to the
 * inherited generic code.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UserUserPermissionsPeer
    extends Peer {

	private static final long serialVersionUID = 1L;
	/**
	 * Used only to debug-log the primary key lookup and its bound ids.
	 */
	private static Logger logger = Logger.getLogger(UserUserPermissionsPeer.class.getName());


    /**
     * Bare table and column names, set in the static block before setup() runs; every statement
     * below is built from them.
     */
    protected static String TABLE_NAME;
    protected static String USER_ID_MOST_COL;
    protected static String USER_ID_LEAST_COL;
    protected static String ADMIN_ID_MOST_COL;
    protected static String ADMIN_ID_LEAST_COL;
    /**
     * Column names joined to the table name, used in the SQL text; rs2Obj instead reads the result
     * set by the bare *_COL names.
     */
    protected static String USER_ID_MOST = null;
    protected static String USER_ID_LEAST = null;
    protected static String ADMIN_ID_MOST = null;
    protected static String ADMIN_ID_LEAST = null;
    /**
     * setup() sizes COLUMNS from this value, and nothing in this class sets it above 0.
     */
    protected static int numColumns = 0;
    protected static String[] COLUMNS = null;
    protected static String WHERE_CLAUSE = null;
    protected static String SELECT_PK_WHERE_CLAUSE = null;
    /**
     * Private, unlike the other statements; the inherited insert code reaches it through
     * getINSERT_STATEMENT().
     */
    private static String INSERT_STATEMENT = null;
  
    protected static String UPDATE_STATEMENT = null;
    protected static String DELETE_STATEMENT = null;
    protected static String SELECT_STATEMENT = null;
    protected static String SELECT_PK_STATEMENT = null;    
    /**
     * Each of these two statements takes two parameters, the most and then the least significant
     * bits of one UUID.
     */
    protected static String SELECT_ALL_BY_USER_ID_STATEMENT = null;
    protected static String SELECT_ALL_BY_ADMIN_ID_STATEMENT = null;
    protected static String SELECT_BY_USER_ADMIN_STATEMENT = null;
    /**
     * Takes four parameters: the user pair first, then the admin pair.
     */
    protected static String DELETE_ALL_BY_USER_OR_ADMIN_STATEMENT = null;
    protected static String DELETE_ALL_BY_USER_STATEMENT = null;
    protected static String DELETE_ALL_BY_ADMIN_STATEMENT = null;

    // SQL fragments and messages, stored masked and unmasked at class load
    private static final String[] decodedStrings = {
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars(""))
    };
    
    static {
        // The bare names must be set before the qualified names below, which are built from them.
        TABLE_NAME = decodeString(prepareChars(""));
        USER_ID_MOST_COL = decodeString(prepareChars(""));
        USER_ID_LEAST_COL = decodeString(prepareChars(""));
        ADMIN_ID_MOST_COL = decodeString(prepareChars(""));
        ADMIN_ID_LEAST_COL = decodeString(prepareChars(""));
                
        USER_ID_MOST = TABLE_NAME + "" + USER_ID_MOST_COL;

        USER_ID_LEAST = TABLE_NAME + "" + USER_ID_LEAST_COL;

        ADMIN_ID_MOST = TABLE_NAME + "" + ADMIN_ID_MOST_COL;

        ADMIN_ID_LEAST = TABLE_NAME + "" + ADMIN_ID_LEAST_COL;
            
        // Clears every derived field so that setup() always rebuilds them from the names just set.
        numColumns = 0;
        COLUMNS = null;
        WHERE_CLAUSE = null;
        SELECT_PK_WHERE_CLAUSE = null;
        INSERT_STATEMENT = null;
        UPDATE_STATEMENT = null;
        DELETE_STATEMENT = null;
        SELECT_STATEMENT = null;
        SELECT_PK_STATEMENT = null;
        SELECT_ALL_BY_USER_ID_STATEMENT = null;
        SELECT_ALL_BY_ADMIN_ID_STATEMENT = null;
        SELECT_BY_USER_ADMIN_STATEMENT = null;
        DELETE_ALL_BY_USER_OR_ADMIN_STATEMENT = null;
        DELETE_ALL_BY_USER_STATEMENT = null;
        DELETE_ALL_BY_ADMIN_STATEMENT = null;
        
        // Runs last because it reads every name above; decodedStrings is already filled at this
        // point because its initializer comes earlier in the text, and Java runs static
        // initializers in text order.
        setup();
    }
    
     
    /**
     * Rebuilds all statements from the current names; the order matters because the by-user and
     * by-admin selects start from SELECT_STATEMENT.
     */
    protected static void setup() {
        // An instance is passed to the inherited init helpers, which take a peer argument rather
        // than reading this class's statics directly.
        UserUserPermissionsPeer peer = new UserUserPermissionsPeer();
        COLUMNS = new String[numColumns];
        WHERE_CLAUSE = initWhereClause();
        SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
        UPDATE_STATEMENT = initUpdateStatement(peer);
        DELETE_STATEMENT = initDeleteStatement(peer);
        
        // Select prefix reused below as the start of both by-user and by-admin selects.
        SELECT_STATEMENT = decodedStrings[18] + TABLE_NAME + "";
        // Columns are listed user most, user least, admin most, admin least, the same order in
        // which obj2Statement binds parameters 1 to 4.
        INSERT_STATEMENT = decodedStrings[14] + TABLE_NAME + decodedStrings[13] + USER_ID_MOST +  decodedStrings[19] + USER_ID_LEAST + decodedStrings[19] + ADMIN_ID_MOST + decodedStrings[19] + ADMIN_ID_LEAST + decodedStrings[15]; 
        
        // Built by the inherited helper; doGetByPK binds four values into it through psSetPK, user
        // pair first.
        SELECT_PK_STATEMENT = initSelectPKStatement(peer);   
        
        // The buffer starts from the plain select, and the conditions on the user id pair are
        // appended to it.
        StringBuffer temp_stmt = new StringBuffer(SELECT_STATEMENT);
        
        // SELECT_ALL_BY_USER_ID_STATEMENT
        temp_stmt.append(decodedStrings[16]);
        // Each UUID is matched as two columns, most bits then least bits, so callers bind
        // parameter 1 to getMostSignificantBits and parameter 2 to getLeastSignificantBits.
        temp_stmt.append(decodedStrings[13]);
        temp_stmt.append(USER_ID_MOST);
        temp_stmt.append(decodedStrings[7]);
        
		temp_stmt.append(decodedStrings[20]);
        temp_stmt.append(USER_ID_LEAST);
        temp_stmt.append(decodedStrings[7]);
        
        temp_stmt.append(decodedStrings[17]);
        
        SELECT_ALL_BY_USER_ID_STATEMENT = temp_stmt.toString();
        
        
        // A new buffer, so the admin select does not carry the user conditions appended above.
        temp_stmt = new StringBuffer(SELECT_STATEMENT);
        
        // SELECT_ALL_BY_ADMIN_ID_STATEMENT
        temp_stmt.append(decodedStrings[16]);
        temp_stmt.append(decodedStrings[13]);
        temp_stmt.append(ADMIN_ID_MOST);
        temp_stmt.append(decodedStrings[7]);
		
        temp_stmt.append(decodedStrings[20]);
        temp_stmt.append(ADMIN_ID_LEAST);
        temp_stmt.append(decodedStrings[7]);
        temp_stmt.append(decodedStrings[17]);
        
        
        SELECT_ALL_BY_ADMIN_ID_STATEMENT = temp_stmt.toString();
        
        
        // The delete starts with fragment 11 and the table name, adds the user pair conditions,
        // then fragment 12 and the admin pair, giving parameters 1 and 2 for the user and 3 and 4
        // for the admin.
        temp_stmt = new StringBuffer(decodedStrings[11]);
        temp_stmt.append(TABLE_NAME);
        temp_stmt.append(decodedStrings[16]);
        temp_stmt.append(decodedStrings[13]);
        temp_stmt.append(USER_ID_MOST);
        temp_stmt.append(decodedStrings[7]);
        temp_stmt.append(decodedStrings[20]);
        temp_stmt.append(USER_ID_LEAST);
        temp_stmt.append(decodedStrings[7]);
        temp_stmt.append(decodedStrings[17]);
        temp_stmt.append(decodedStrings[12]);
        temp_stmt.append(ADMIN_ID_MOST);
        temp_stmt.append(decodedStrings[7]);
        temp_stmt.append(decodedStrings[20]);
        temp_stmt.append(ADMIN_ID_LEAST);
        temp_stmt.append(decodedStrings[7]);
        temp_stmt.append(decodedStrings[17]);
        
        DELETE_ALL_BY_USER_OR_ADMIN_STATEMENT = temp_stmt.toString();
        
        // Same conditions as the by-user select, with delete text in front instead of the select
        // prefix.
        temp_stmt = new StringBuffer(decodedStrings[11]);
        temp_stmt.append(TABLE_NAME);
        temp_stmt.append(decodedStrings[16]);
        temp_stmt.append(decodedStrings[13]);
        temp_stmt.append(USER_ID_MOST);
        temp_stmt.append(decodedStrings[7]);
        temp_stmt.append(decodedStrings[20]);
        temp_stmt.append(USER_ID_LEAST);
        temp_stmt.append(decodedStrings[7]);
        temp_stmt.append(decodedStrings[17]);
        DELETE_ALL_BY_USER_STATEMENT = temp_stmt.toString();
        
        
        // Same as the by-user delete, but matched on the admin id columns.
        temp_stmt = new StringBuffer(decodedStrings[11]);
        temp_stmt.append(TABLE_NAME);
        temp_stmt.append(decodedStrings[16]);
        temp_stmt.append(decodedStrings[13]);
        temp_stmt.append(ADMIN_ID_MOST);
        temp_stmt.append(decodedStrings[7]);
        temp_stmt.append(decodedStrings[20]);
        temp_stmt.append(ADMIN_ID_LEAST);
        temp_stmt.append(decodedStrings[7]);
        temp_stmt.append(decodedStrings[17]);
        DELETE_ALL_BY_ADMIN_STATEMENT = temp_stmt.toString();
    }

    /**
     * Generates the "WHERE" clause for this Object.  (Not the real
     * "WHERE" clause: just the primary key fields.)
     *
     * @return String a non-prepared statement "WHERE" clause string.
     */
    protected static String initSelectPKWhereClause() {
        // Lists the four key columns in the order user most, user least, admin most, admin least,
        // joined by fragment 5 and closed with fragment 7; psSetPK binds in the same order.
        StringBuffer results = new StringBuffer(decodedStrings[6]);
        results.append(USER_ID_MOST);
        results.append(decodedStrings[5]);
        results.append(USER_ID_LEAST);
        results.append(decodedStrings[5]);
        results.append(ADMIN_ID_MOST);
        results.append(decodedStrings[5]);
        results.append(ADMIN_ID_LEAST);
        results.append(decodedStrings[7]);
        results.append("");
        return results.toString();
    }

    /**
     * Generates the "WHERE" clause for this Object.  (Not the real
     * "WHERE" clause: just the primary key fields.)
     *
     * @return String a non-prepared statement "WHERE" clause string.
     */
    protected static String initWhereClause() {
        // Same column sequence as the primary key clause, but closed with fragment 10 instead of
        // fragment 7; the inherited code gets it through getWHERE_CLAUSE().
        StringBuffer results = new StringBuffer(decodedStrings[6]);
        results.append(USER_ID_MOST);
        results.append(decodedStrings[5]);
        results.append(USER_ID_LEAST);
        results.append(decodedStrings[5]);
        results.append(ADMIN_ID_MOST);
        results.append(decodedStrings[5]);
        results.append(ADMIN_ID_LEAST);
        results.append(decodedStrings[10]);
        return results.toString();
    }
    
    @Override
    protected BaseObject newObject() {
        // An empty target object with no users set; the users stay null until rs2Obj or a caller
        // sets them.
        return new UserUserPermissions((User)null,(User)null);
    }
    

    /**
     * Finds the UserUserPermissions records for a given user object.
     *
     * @param user the user whose permissions are looked up.
     * @param start the first record to return.
     * @param length the number of records to return.
     * @return Records the matching records.
     */
    public static Records doGetByUser(User user, int start, int length)
        throws OMException, OMNotFoundException {
        // A null user causes a NullPointerException here, before any connection is opened.
        return doGetByUser(user.getUserID(),start,length);
    }
    
    public static Records doGetByUser(UUID user_id, int start, int length)
    throws OMException, OMNotFoundException {
    // Opens the connection itself and closes it in the finally block on success and on failure
    // alike; reads are never committed.
    Connection connection = null;
    try {
        connection = DataEngine.getEmbeddedConnection();
        return doGetByUser(user_id,connection,start,length);
    } catch (SQLException sqe) {
        // Only a SQLException thrown while opening the connection lands here; OMException from the
        // delegate passes through unchanged.
        throw new OMException(decodedStrings[0],
                              sqe);
    } finally {
        closeConnection(connection);

    }
    }

    public static Records doGetByUser(UUID user_id, Connection connection, int start, int length)
    throws OMException, OMNotFoundException {
    	PreparedStatement ps = null;
        try {
            // The statement is closed in the finally block, but the caller's connection is left
            // open and uncommitted.
            ps = prepareSelectStatement(connection, SELECT_ALL_BY_USER_ID_STATEMENT);
            ps.setLong(1,user_id.getMostSignificantBits());
            ps.setLong(2,user_id.getLeastSignificantBits());
            // A new peer instance maps each row; start and length are passed through unchanged to
            // _doMultipleSelect.
            return _doMultipleSelect(new UserUserPermissionsPeer(), ps,start,length);

        } catch (SQLException sqe) {
        	throw new OMException(decodedStrings[23],sqe);
        } finally {
            closePreparedStmt(ps);
        }
    }


    /**
     * Finds the UserUserPermissions records for a given admin object.
     *
     * @param admin the admin whose permissions are looked up.
     * @param start the first record to return.
     * @param length the number of records to return.
     * @return Records the matching records.
     */
    public static Records doGetByAdmin(User admin, int start, int length)
        throws OMException, OMNotFoundException {
        // Delegates by UUID, so a null admin throws a NullPointerException here.
        return doGetByAdmin(admin.getUserID(),start, length);
    }
    
    public static Records doGetByAdmin(UUID admin_id, int start, int length)
    throws OMException, OMNotFoundException {
    	Connection connection = null;
	    try {
	        connection = DataEngine.getEmbeddedConnection();
	        // Same open, delegate and close pattern as the by-user overload, with the same message
	        // for a failed connection.
	        return doGetByAdmin(admin_id,connection, start,length);
	    } catch (SQLException sqe) {
	        throw new OMException(decodedStrings[0],
	                              sqe);
	    } finally {
	        closeConnection(connection);

	    }
    }

    public static Records doGetByAdmin(UUID admin_id, Connection connection, int start, int length)
    throws OMException, OMNotFoundException {
    	PreparedStatement ps = null;
        try {
            // The admin id's most bits go into parameter 1 and its least bits into parameter 2,
            // matching the column order in SELECT_ALL_BY_ADMIN_ID_STATEMENT.
            ps = prepareSelectStatement(connection, SELECT_ALL_BY_ADMIN_ID_STATEMENT);
            ps.setLong(1,admin_id.getMostSignificantBits());
            ps.setLong(2,admin_id.getLeastSignificantBits());
            
            return _doMultipleSelect(new UserUserPermissionsPeer(), ps,start,length);

        } catch (SQLException sqe) {
        	throw new OMException(decodedStrings[2],sqe);
        } finally {
            closePreparedStmt(ps);
        }
    }


    /**
     * Finds and initializes an UserUserPermissions for a given user/admin object.
     *
     * @param user the user.
     * @param admin the admin.
     * @return UserUserPermissions the initialized object.
     */
    public static UserUserPermissions doGetByUserAdmin(User user, User admin)
        throws OMException, OMNotFoundException {
        // The user id must come first and the admin id second, because the key binds the user pair
        // before the admin pair.
        return doGetByPK(user.getUserID(), admin.getUserID());
    }
    
    public static UserUserPermissions doGetByPK(UUID user_id,UUID admin_id)
	    throws OMException, OMNotFoundException {
    	Connection connection = null;
	    try {
	        connection = DataEngine.getEmbeddedConnection();
	        // The connection is closed in the finally block after the delegate returns or throws.
	        return doGetByPK(user_id,admin_id,connection);
	    } catch (SQLException sqe) {
	        throw new OMException(decodedStrings[0],
	                              sqe);
	    } finally {
	        closeConnection(connection);

	    }
    }

    
    
    /**
     * Finds and initializes an UserUserPermissions for a given user/admin id pair.
     *
     * @param user_id the user id.
     * @param admin_id the admin id.
     * @param connection the connection to execute on.
     * @return UserUserPermissions the initialized object.
     */
    public static UserUserPermissions doGetByPK(UUID user_id,UUID admin_id,
                                                       Connection connection)
        throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            if (logger.isDebugEnabled()) { logger.debug(decodedStrings[25] +
                                                       SELECT_PK_STATEMENT); }
            // The statement is closed in the finally block once doGetByPKPS returns, so the row
            // must be fully read inside that call.
            ps = prepareSelectStatement(connection, SELECT_PK_STATEMENT);
            return doGetByPKPS(user_id,admin_id, ps);
        } catch (SQLException sqe) {
            throw new OMException(decodedStrings[26],
                                  sqe);
        } finally {
            closePreparedStmt(ps);
        }
    }
    
    private static UserUserPermissions doGetByPKPS(UUID user_id, UUID admin_id, PreparedStatement ps) throws OMException, OMNotFoundException {
    	// Stub Users that carry only the ids, so that psSetPK can read them when binding the four
    	// key parameters.
    	UserUserPermissions userPerm = new UserUserPermissions(new User(user_id),new User(admin_id));
    	if (logger.isDebugEnabled()) { logger.debug(decodedStrings[28] + user_id.toString() +
                decodedStrings[29] + admin_id.toString() + ""); }
		try {
			// Binds through the object's own peer, in the same user-then-admin order as the key
			// clause.
			userPerm.getPeer().psSetPK(userPerm, ps);
			// Only SQLException is caught here; any OMException or OMNotFoundException from this
			// call passes to the caller unchanged.
			_doSelect(userPerm, ps);
		}catch (SQLException sqe) {
			throw new OMException(decodedStrings[27],
					sqe);
		}
		return userPerm;
    }
     
    /**
     * Runs the delete on a fresh embedded connection and returns its row count.
     */
    public static int doDeleteAllByUserOrAdmin(UUID id) throws OMException {
    	Connection connection = null;
	    try {
	        connection = DataEngine.getEmbeddedConnection();
	        return doDeleteAllByUserOrAdmin(id,connection);
	    } catch (SQLException sqe) {
	        throw new OMException(decodedStrings[22],
	                              sqe);
	    } finally {
	    	// Sits in the finally block, so it is reached whether or not the delete threw.
	    	commitAndCloseConnection(connection);
	    }
    }
    
    
    /**
     * Deletes all UserUserPermissions where the given id is the user or the admin.
     *
     * @param id the user or admin id.
     * @param connection the connection to execute on.
     * @return int the number of deleted rows.
     * @exception OMException on a database error.
     */
    public static int doDeleteAllByUserOrAdmin(UUID id, Connection connection) throws OMException {
    	PreparedStatement ps = null;
    	// Stays 0 unless executeUpdate returns, and it is returned only on success, because every
    	// failure throws.
    	int affectedRows = 0;
        try {
            // The delete text is prepared through the same helper as the selects but run with
            // executeUpdate.
            ps = prepareSelectStatement(connection, DELETE_ALL_BY_USER_OR_ADMIN_STATEMENT);
            // The one id is bound to both column pairs: parameters 1 and 2 go to the user columns,
            // and 3 and 4 go to the admin columns.
            ps.setLong(1,id.getMostSignificantBits());
            ps.setLong(2,id.getLeastSignificantBits());
            ps.setLong(3,id.getMostSignificantBits());
            ps.setLong(4,id.getLeastSignificantBits());
            
            affectedRows = ps.executeUpdate();
            
        } catch (SQLException sqe) {
            throw new OMException(decodedStrings[21],
                                  sqe);
        } finally {
        	closePreparedStmt(ps);
        }
        return affectedRows;
    }
    
    
    public static int doDeleteAllByUser(UUID id) throws OMException {
    	Connection connection = null;
	    try {
	        connection = DataEngine.getEmbeddedConnection();
	        return doDeleteAllByUser(id,connection);
	    } catch (SQLException sqe) {
	        throw new OMException(decodedStrings[4],
	                              sqe);
	    } finally {
	    	// As with the combined delete, the commit-and-close step runs in finally on both the
	    	// success and the failure path.
	    	commitAndCloseConnection(connection);
	    }
    }
    
    
    /**
     * Deletes all UserUserPermissions of the given user.
     *
     * @param id the user id.
     * @param connection the connection to execute on.
     * @return int the number of deleted rows.
     * @exception OMException on a database error.
     */
    public static int doDeleteAllByUser(UUID id, Connection connection) throws OMException {
    	PreparedStatement ps = null;
    	int affectedRows = 0;
        try {
            // Two parameters only: the user id's most bits and then its least bits.
            ps = prepareSelectStatement(connection, DELETE_ALL_BY_USER_STATEMENT);
            ps.setLong(1,id.getMostSignificantBits());
            ps.setLong(2,id.getLeastSignificantBits());
            
            affectedRows = ps.executeUpdate();
            
        } catch (SQLException sqe) {
            throw new OMException(decodedStrings[3],
                                  sqe);
        } finally {
        	closePreparedStmt(ps);
        }
        return affectedRows;
    }
    
    
    public static int doDeleteAllByAdmin(UUID id) throws OMException {
    	Connection connection = null;
	    try {
	        connection = DataEngine.getEmbeddedConnection();
	        return doDeleteAllByAdmin(id,connection);
	    } catch (SQLException sqe) {
	        throw new OMException(decodedStrings[24],
	                              sqe);
	    } finally {
	    	// Runs in finally, so it is reached after a failed admin delete as well.
	    	commitAndCloseConnection(connection);
	    }
    }
    
    
    /**
     * Deletes all UserUserPermissions of the given admin.
     *
     * @param id the admin id.
     * @param connection the connection to execute on.
     * @return int the number of deleted rows.
     * @exception OMException on a database error.
     */
    public static int doDeleteAllByAdmin(UUID id, Connection connection) throws OMException {
    	PreparedStatement ps = null;
    	int affectedRows = 0;
        try {
            // Matches on the admin id pair only; rows where the id appears as the user are kept.
            ps = prepareSelectStatement(connection, DELETE_ALL_BY_ADMIN_STATEMENT);
            ps.setLong(1,id.getMostSignificantBits());
            ps.setLong(2,id.getLeastSignificantBits());
            
            affectedRows = ps.executeUpdate();
            
        } catch (SQLException sqe) {
            throw new OMException(decodedStrings[8],
                                  sqe);
        } finally {
        	closePreparedStmt(ps);
        }
        return affectedRows;
    }

    
	@Override
    protected void obj2Statement(BaseObject obj, PreparedStatement ps)
        throws SQLException {
        // A ClassCastException results if the object is not a BaseUserUserPermissions; both users
        // must be set, or getUserID() fails on null.
        BaseUserUserPermissions bao = (BaseUserUserPermissions)obj;
        ps.setLong(1, bao.getUser().getUserID().getMostSignificantBits());
        ps.setLong(2, bao.getUser().getUserID().getLeastSignificantBits());

        // The admin pair goes into parameters 3 and 4, after the user pair, matching the INSERT
        // column list.
        ps.setLong(3, bao.getAdmin().getUserID().getMostSignificantBits());
        ps.setLong(4, bao.getAdmin().getUserID().getLeastSignificantBits());
    }

	@Override
    protected void rs2Obj(BaseObject obj, ResultSet rs)
        throws OMException, SQLException {
        BaseUserUserPermissions bao = (BaseUserUserPermissions)obj;

        User user = new User(new UUID());
        User admin = new User(new UUID());
        
        // Columns are read by bare name, although the statements refer to them by their qualified
        // names.
        long user_id_most = rs.getLong(USER_ID_MOST_COL);
        long user_id_least = rs.getLong(USER_ID_LEAST_COL);
        UUID user_id = new UUID(user_id_most,user_id_least);
        
        try{
        	// Each row costs a full lookup of the user and, below, of the admin; a missing user is
        	// rethrown as OMException, so the whole read fails instead of skipping the row.
        	user = UserPeer.doGetByPK(user_id);
        } catch (OMNotFoundException e) {
        	throw new OMException(decodedStrings[9],e);
        }
        bao.setUser(user);
        
        long admin_id_most = rs.getLong(ADMIN_ID_MOST_COL);
        long admin_id_least = rs.getLong(ADMIN_ID_LEAST_COL);
        UUID admin_id = new UUID(admin_id_most,admin_id_least);
        try{
        	admin = UserPeer.doGetByPK(admin_id);
        } catch (OMNotFoundException e) {
        	throw new OMException(decodedStrings[9],e);
        }
        bao.setAdmin(admin);
        
        // Marks the rebuilt object as matching its stored row.
        markObjectSaved(bao);
    }

	
	@Override
    protected void psSetPK(BaseObject object, PreparedStatement ps)
        throws SQLException {
        // Binds the same four values in the same order as obj2Statement, matching the column order
        // of the primary key where clause.
        BaseUserUserPermissions bao = (BaseUserUserPermissions)object;
        ps.setLong(1, bao.getUser().getUserID().getMostSignificantBits());
        ps.setLong(2, bao.getUser().getUserID().getLeastSignificantBits());
        ps.setLong(3, bao.getAdmin().getUserID().getMostSignificantBits());
        ps.setLong(4, bao.getAdmin().getUserID().getLeastSignificantBits());
    }

	@Override
	protected String[] getCOLUMNS() {
		// These getters let the inherited generic code use this class's static statements, since
		// static fields cannot be overridden.
		return COLUMNS;
	}

	@Override
	protected String getDATABASE_NAME() {
		// Returns a field this class does not declare, so its value comes from the inherited side.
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
		// Also not declared here; the value comes from the inherited side.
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
        // The insert always binds all four id parts through obj2Statement before executing.
        BaseUserUserPermissions bao = (BaseUserUserPermissions)obj;
        try {
            obj2Statement(bao, ps);
            ps.executeUpdate();
        } catch (SQLException sqe) {
            throw new OMException(decodedStrings[1],
                                  sqe);
        }
        // Reached only after executeUpdate succeeds; on a SQLException the object is not marked
        // saved.
        markObjectSaved(obj);
    }

    // First unmasking step: a single-character string gets its character flipped.
    private static char[] prepareChars(String s) {
        // toCharArray returns a new array, so changing it leaves the caller's string untouched.
        char[] chars = s.toCharArray();
        // Only a one-character input is altered, XORed with 0x7d before decodeString also XORs it
        // with 122; longer inputs pass through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x7d;
        }
        return chars;
    }

    // Second unmasking step: XOR each character with a five-value rotating key.
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the position: for example, index 7 gives 7 % 5 = 2 and key 10,
            // and index 5 gives 0 and key 122; XOR with the same key a second time restores the
            // character.
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern() returns the canonical instance, so equal results share one String object.
        return new String(chars).intern();
    }

}

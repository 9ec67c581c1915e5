/*
 * Maps rows of a user-to-host permissions table to UserHostPermissions objects and runs the SQL
 * for them on behalf of the Peer base class. The static initializer first fills a string table,
 * then the table and column names, and then calls setup(), which assembles every SQL text from
 * those pieces. The lookup and delete methods each come in up to three layers: an entry taking a
 * User or Host, a UUID entry that opens and closes its own embedded connection, and a worker that
 * runs on a caller-supplied connection. Every UUID is stored as two long columns, most significant
 * bits then least significant bits, and each statement binds them in that order.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UserHostPermissionsPeer extends Peer
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all instances; debug output is built only when debug logging is enabled, so the
	 * string concatenation is skipped otherwise.
	 */
	private static Logger logger = Logger.getLogger(UserHostPermissionsPeer.class.getName());
	
	/**
	 * Bare column names such as this are what rs2Obj reads from a result set; the table-qualified
	 * names below are what the SQL texts use.
	 */
	protected static String TABLE_NAME = null;
	protected static String USER_ID_MOST_COL = null;
	protected static String USER_ID_LEAST_COL = null;
	protected static String HOST_ID_MOST_COL = null;
	protected static String HOST_ID_LEAST_COL = null;
	protected static String PERMISSIONS_COL = null;
	
	/**
	 * Each of these is built in the static initializer by joining TABLE_NAME, a literal and the
	 * matching bare column name.
	 */
	protected static String USER_ID_MOST =null;
	protected static String USER_ID_LEAST = null;
	protected static String HOST_ID_MOST = null;
	protected static String HOST_ID_LEAST = null;
	protected static String PERMISSIONS = null;
	
	
	/**
	 * Only the permissions value counts as a non-key column; the four UUID halves together form
	 * the key and are handled separately by psSetPK.
	 */
	protected static int numColumns = 1;
	
	protected static String COLUMNS[] = null;
	protected static String WHERE_CLAUSE = null;
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	private static String INSERT_STATEMENT = null;
	protected static String UPDATE_STATEMENT = null;
	protected static String DELETE_STATEMENT = null; 
	protected static String SELECT_STATEMENT = null;
	protected static String SELECT_PK_STATEMENT = null;
	protected static String SELECT_ALL_BY_USER_ID_STATEMENT = null;
	protected static String SELECT_ALL_BY_HOST_ID_STATEMENT = null;
	protected static String DELETE_ALL_BY_USER_ID_STATEMENT = null;
	protected static String DELETE_ALL_BY_HOST_ID_STATEMENT = null;
	protected static String SELECT_BY_USER_HOST_STATEMENT = null;
	
	//string table, decoded when the class is loaded
	private static final String[] STRINGS;
	
	static {
		// This table must be filled before setup() runs, because setup() and the init methods
		// index into it; moving the setup() call above this assignment would fail on a null array.
		STRINGS = new String[] {
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars(""))
		};
		TABLE_NAME=decodeChars(prepareChars(""));
		USER_ID_MOST_COL=decodeChars(prepareChars(""));
		USER_ID_LEAST_COL=decodeChars(prepareChars(""));
		HOST_ID_MOST_COL=decodeChars(prepareChars(""));
		HOST_ID_LEAST_COL=decodeChars(prepareChars(""));
		PERMISSIONS_COL=decodeChars(prepareChars(""));
		// The qualified names depend on TABLE_NAME and the bare column names, so these lines must
		// stay after the five assignments above.
		USER_ID_MOST = TABLE_NAME+""+USER_ID_MOST_COL;
		USER_ID_LEAST=TABLE_NAME+""+USER_ID_LEAST_COL;
		HOST_ID_MOST = TABLE_NAME+""+HOST_ID_MOST_COL;
		HOST_ID_LEAST=TABLE_NAME+""+HOST_ID_LEAST_COL;
		PERMISSIONS=TABLE_NAME+""+PERMISSIONS_COL;
		// These resets run after the field initializers above and leave every statement empty
		// until setup() fills it in the next step.
		numColumns = 1;
		COLUMNS = null;
		WHERE_CLAUSE=null;
		SELECT_PK_WHERE_CLAUSE=null;
		INSERT_STATEMENT=null;
		UPDATE_STATEMENT=null;
		DELETE_STATEMENT=null;
		SELECT_STATEMENT=null;
		SELECT_PK_STATEMENT=null;
		SELECT_ALL_BY_USER_ID_STATEMENT=null;
		SELECT_ALL_BY_HOST_ID_STATEMENT=null;
		DELETE_ALL_BY_USER_ID_STATEMENT=null;
		DELETE_ALL_BY_HOST_ID_STATEMENT=null;
		SELECT_BY_USER_HOST_STATEMENT=null;		
		setup();
	}
	
	/**
	 * A throwaway instance is passed to the inherited init helpers so they can reach the
	 * overridden getters of this class.
	 */
	protected static void setup() {
		UserHostPermissionsPeer pr = new UserHostPermissionsPeer();
		COLUMNS  = new String[numColumns];
		// Permissions is the only entry because numColumns is 1; raising numColumns without
		// filling the new slots would leave nulls in COLUMNS.
		COLUMNS[0] = PERMISSIONS;
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(pr);
		DELETE_STATEMENT = initDeleteStatement(pr);
		
		SELECT_STATEMENT= STRINGS[12]+TABLE_NAME+"";
		// Parameter order here is permissions, then user most, user least, host most, host least,
		// and obj2Statement binds indexes 1 to 5 in exactly that order; reordering either one
		// alone would store values in the wrong columns.
		INSERT_STATEMENT =STRINGS[3]+TABLE_NAME+STRINGS[5]+PERMISSIONS +
				STRINGS[8] + USER_ID_MOST+STRINGS[8]+USER_ID_LEAST+
				STRINGS[8]+HOST_ID_MOST+STRINGS[8]+HOST_ID_LEAST+STRINGS[4];
		SELECT_PK_STATEMENT = initSelectPKStatement(pr);
		// The by-host query appends HOST_ID_MOST before HOST_ID_LEAST, matching doGetByHost, which
		// binds the most significant bits as parameter 1 and the least significant as parameter 2.
		StringBuffer buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(STRINGS[9]);
		buf.append(STRINGS[5]);
		buf.append(HOST_ID_MOST);
		buf.append(STRINGS[10]);
		buf.append(STRINGS[6]);
		buf.append(HOST_ID_LEAST);
		buf.append(STRINGS[10]);
		buf.append(STRINGS[7]);
		SELECT_ALL_BY_HOST_ID_STATEMENT = buf.toString();
		
		buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(STRINGS[9]);
		buf.append(STRINGS[5]);
		buf.append(USER_ID_MOST);
		buf.append(STRINGS[10]);
		buf.append(STRINGS[6]);
		buf.append(USER_ID_LEAST);
		buf.append(STRINGS[10]);
		buf.append(STRINGS[7]);
		SELECT_ALL_BY_USER_ID_STATEMENT = buf.toString();
		
		// The two delete-all statements reuse the same clause layout as the selects but start from
		// a different leading piece followed by TABLE_NAME.
		buf = new StringBuffer(STRINGS[11]);
		buf.append(TABLE_NAME);
		buf.append(STRINGS[9]);
		buf.append(STRINGS[5]);
		buf.append(USER_ID_MOST);
		buf.append(STRINGS[10]);
		buf.append(STRINGS[6]);
		buf.append(USER_ID_LEAST);
		buf.append(STRINGS[10]);
		buf.append(STRINGS[7]);
		DELETE_ALL_BY_USER_ID_STATEMENT = buf.toString();
		
		buf = new StringBuffer(STRINGS[11]);
		buf.append(TABLE_NAME);
		buf.append(STRINGS[9]);
		buf.append(STRINGS[5]);
		buf.append(HOST_ID_MOST);
		buf.append(STRINGS[10]);
		buf.append(STRINGS[6]);
		buf.append(HOST_ID_LEAST);
		buf.append(STRINGS[10]);
		buf.append(STRINGS[7]);
		DELETE_ALL_BY_HOST_ID_STATEMENT = buf.toString();
	}
	
	/**
	 * Names the four key columns in the order user most, user least, host most, host least, which
	 * is the order psSetPK binds as parameters 1 to 4.
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer buf = new StringBuffer(STRINGS[22]);
		buf.append(USER_ID_MOST);
		buf.append(STRINGS[20]);
		buf.append(USER_ID_LEAST);
		buf.append(STRINGS[20]);
		buf.append(HOST_ID_MOST);
		buf.append(STRINGS[20]);
		buf.append(HOST_ID_LEAST);
		buf.append(STRINGS[10]);
		buf.append("");
		return buf.toString();
	}
	
	/**
	 * Same four columns in the same order as initSelectPKWhereClause; the two differ only in the
	 * closing piece appended at the end.
	 */
	protected static String initWhereClause() {
		StringBuffer buf = new StringBuffer(STRINGS[22]);
		buf.append(USER_ID_MOST);
		buf.append(STRINGS[20]);
		buf.append(USER_ID_LEAST);
		buf.append(STRINGS[20]);
		buf.append(HOST_ID_MOST);
		buf.append(STRINGS[20]);
		buf.append(HOST_ID_LEAST);
		buf.append(STRINGS[21]);		
		return buf.toString();
	}
	
	//Instance Methods
	@Override
	protected BaseObject newObject() {
		// The user and host start as null and are filled in later by rs2Obj when a row is read.
		return new UserHostPermissions(null,null);
	}
	//Class Methods
	public static Records doGetByUser(User user, int startIdx,int count) throws OMException, OMNotFoundException {
		// Passing a null user throws a NullPointerException here, before any connection is opened.
		return doGetByUser(user.getUserID(),startIdx,count);
	}	
	
	public static Records doGetByUser(UUID user, int startIdx,int count) throws OMException, OMNotFoundException {
		java.sql.Connection conn = null;
		try {
			// A failure to obtain the connection is wrapped in OMException, and the finally block
			// closes the connection whether the query succeeded or not; reads do not commit.
			conn = DataEngine.getEmbeddedConnection();
			return doGetByUser(user,conn,startIdx,count);
		}catch(java.sql.SQLException e) {
			throw new OMException(STRINGS[2],e);
		}finally {  
			closeConnection(conn);
		}
		
	}
	
	/**
	 * The caller owns the connection and must close it; only the prepared statement is closed
	 * here. The startIdx and count values are handed unchanged to _doMultipleSelect.
	 */
	public static Records doGetByUser(UUID user, java.sql.Connection conn, int startIdx,int count) throws OMException, OMNotFoundException {
		java.sql.PreparedStatement pstmt = null;
		UserHostPermissions tr = null;
		try {
		    pstmt = prepareSelectStatement(conn,SELECT_ALL_BY_USER_ID_STATEMENT);
		    pstmt.setLong(1, user.getMostSignificantBits());
		    pstmt.setLong(2, user.getLeastSignificantBits());
		    // _doMultipleSelect uses this instance to create and fill each result object through
		    // newObject and rs2Obj.
		    UserHostPermissionsPeer pr = new UserHostPermissionsPeer();
			return _doMultipleSelect(pr,pstmt, startIdx,count);
		}catch(java.sql.SQLException e) {
			throw new OMException(STRINGS[23],e);
		}finally {
			closePreparedStmt(pstmt);
		}
	}	
	
	/**
	 * Mirror of doGetByUser, with a host filter; the same ownership and paging rules apply.
	 */
	public static Records doGetByHost(Host host, int startIdx,int count) throws OMException, OMNotFoundException {
		return doGetByHost(host.getHostID(),startIdx,count);
	}	
	
	public static Records doGetByHost(UUID host, int startIdx,int count) throws OMException, OMNotFoundException {
		java.sql.Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByHost(host,conn,startIdx,count);
		}catch(java.sql.SQLException e) {
			throw new OMException(STRINGS[2],e);
		}finally {  
			closeConnection(conn);
		}

	}	
	
	/**
	 * Same flow as the connection-taking doGetByUser, but it uses the by-host statement and binds
	 * the host's UUID halves.
	 */
	public static Records doGetByHost(UUID host,java.sql.Connection conn, int startIdx,int count) throws OMException, OMNotFoundException {
		java.sql.PreparedStatement pstmt = null;
		UserHostPermissions tr = null;
		try {
		    pstmt = prepareSelectStatement(conn,SELECT_ALL_BY_HOST_ID_STATEMENT);
		    pstmt.setLong(1, host.getMostSignificantBits());
		    pstmt.setLong(2, host.getLeastSignificantBits());
		    UserHostPermissionsPeer pr = new UserHostPermissionsPeer();
			return _doMultipleSelect(pr,pstmt, startIdx,count);
		}catch(java.sql.SQLException e) {
			throw new OMException(STRINGS[24],e);
		}finally {
			closePreparedStmt(pstmt);
		}
	}	
	
	
	public static UserHostPermissions doGetByUserHost(User user,Host host) throws OMException, OMNotFoundException {
		// A thin wrapper: the user and host are reduced to their IDs and looked up by the
		// composite key.
		return doGetByPK(user.getUserID(),host.getHostID());
	}
	
	public static UserHostPermissions doGetByPK(UUID userID,UUID hostID) throws OMException, OMNotFoundException {
		java.sql.Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(userID,hostID,conn);
		}catch(java.sql.SQLException e) {
			throw new OMException(STRINGS[2],e);
		} finally {
			closeConnection(conn);
		}	
	}
	
	/**
	 * Only the prepared statement is closed here; the connection stays open for the caller.
	 */
	public static UserHostPermissions doGetByPK(UUID userID,UUID hostID,java.sql.Connection conn) throws OMException, OMNotFoundException {
		java.sql.PreparedStatement pstmt = null;
		UserHostPermissions tr = null;
		try {
			if( logger.isDebugEnabled()) {
				logger.debug(STRINGS[17]+SELECT_PK_STATEMENT);
			}
		    pstmt = prepareSelectStatement(conn,SELECT_PK_STATEMENT);
			return doGetByPKPS(userID,hostID,pstmt);
		}catch(java.sql.SQLException e) {
			throw new OMException(STRINGS[16],e);
		}finally {
			closePreparedStmt(pstmt);
		}			
	}	
	
	
	
	/**
	 * The result object is created up front with User and Host wrappers around the given IDs, so
	 * psSetPK can read the key from it before _doSelect fills in the rest of the row.
	 */
	private static UserHostPermissions doGetByPKPS(UUID userID,UUID hostID,java.sql.PreparedStatement pstmt) throws OMException, OMNotFoundException {
		UserHostPermissions tr = new UserHostPermissions(new User(userID),new Host(hostID));
		if( logger.isDebugEnabled()) {
			logger.debug(STRINGS[27]+userID.toString()+STRINGS[26]+hostID.toString()+"");
		}
	 	try {
	 		// The key is bound through the object's own peer, so the bind order is the one defined
	 		// in psSetPK.
	 		tr.getPeer().psSetPK(tr, pstmt);
			_doSelect(tr, pstmt);
		}catch(java.sql.SQLException e) {
			throw new OMException(STRINGS[25],e);
		}
	    return tr;
	}
	
	/**
	 * Returns the number of rows removed, which is 0 when the host has no permission rows.
	 */
	public static int doDeleteAllByHost(Host host) throws OMException {
		return doDeleteAllByHost(host.getHostID());
	}
	
	public static int doDeleteAllByHost(UUID host) throws OMException {
		java.sql.Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doDeleteAllByHost(host,conn);
		}catch(java.sql.SQLException e) {
			throw new OMException(STRINGS[19],e);
		} finally {
			// Unlike the read methods, this commits before closing, so the delete is persisted
			// only when this variant opens the connection itself.
			commitAndCloseConnection(conn);
		}
	}
	
	/**
	 * On a caller-supplied connection nothing is committed here; committing or rolling back is
	 * left to the owner of the connection.
	 */
	public static int doDeleteAllByHost(UUID host,java.sql.Connection conn) throws OMException {
		java.sql.PreparedStatement pstmt = null;
		int rc = 0;
		try {
		    pstmt = prepareSelectStatement(conn,DELETE_ALL_BY_HOST_ID_STATEMENT);
		    pstmt.setLong(1, host.getMostSignificantBits());
		    pstmt.setLong(2, host.getLeastSignificantBits());
		    return  pstmt.executeUpdate();
		}catch(java.sql.SQLException e) {
			throw new OMException(STRINGS[13],e);
		}finally {
			closePreparedStmt(pstmt);
		}
	}	
	
	public static int doDeleteAllByUser(User user) throws OMException {
		return doDeleteAllByUser(user.getUserID());
	}
	
	/**
	 * Same commit-and-close handling as doDeleteAllByHost(UUID), but filtered by user.
	 */
	public static int doDeleteAllByUser(UUID userID) throws OMException {
		java.sql.Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doDeleteAllByUser(userID,conn);
		}catch(java.sql.SQLException e) {
			throw new OMException(STRINGS[15],e);
		}finally {  
			commitAndCloseConnection(conn);
		}
	}
	

	
	/**
	 * The result is the executeUpdate count, so a user with no permission rows yields 0 rather
	 * than an exception.
	 */
	public static int doDeleteAllByUser(UUID userID,java.sql.Connection conn) throws OMException {
		java.sql.PreparedStatement pstmt = null;
		int rc = 0;
		try {
		    pstmt = prepareSelectStatement(conn,DELETE_ALL_BY_USER_ID_STATEMENT);
		    pstmt.setLong(1, userID.getMostSignificantBits());
		    pstmt.setLong(2, userID.getLeastSignificantBits());
		    return  pstmt.executeUpdate();
		}catch(java.sql.SQLException e) {
			throw new OMException(STRINGS[18],e);
		}finally {
			closePreparedStmt(pstmt);
		}
	}	
	
	//convert from an object to a SQL Prepared Statement
	@Override
	protected void obj2Statement(BaseObject obj,
			PreparedStatement ps) throws java.sql.SQLException {
		// Reading the IDs through getUser() and getHost() requires both to be set; an object fresh
		// from newObject() would fail here with a NullPointerException.
		BaseUserHostPermissions tr = (BaseUserHostPermissions)obj;
		ps.setInt(1, tr.getPermissions());
		ps.setLong(2, tr.getUser().getUserID().getMostSignificantBits());
		ps.setLong(3, tr.getUser().getUserID().getLeastSignificantBits());
		ps.setLong(4, tr.getHost().getHostID().getMostSignificantBits());
		ps.setLong(5, tr.getHost().getHostID().getLeastSignificantBits());
	}

	//sets the values of an object from a result set
	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException,
			SQLException {
		// The placeholder User and Host built on the next two lines are replaced by the lookup
		// results below before they are used.
		BaseUserHostPermissions tr = (BaseUserHostPermissions) obj;
		User u = new User(new UUID());
		Host h = new Host(new UUID());
		
		// Columns are read by their bare names, not the table-qualified names used to build the
		// SQL.
		long userMost = rs.getLong(USER_ID_MOST_COL);
		long userLeast = rs.getLong(USER_ID_LEAST_COL);
		UUID user = new UUID(userMost,userLeast);
		try {
			// Every row triggers a separate user lookup, and a missing user becomes an
			// OMException, so callers never see OMNotFoundException from this step.
			u = UserPeer.doGetByPK(user);
		}catch(OMNotFoundException e) {
			throw new OMException(STRINGS[0],e);
		}
		tr.setUser(u);
		
		long hostMost = rs.getLong(HOST_ID_MOST_COL);
		long hostLeast = rs.getLong(HOST_ID_LEAST_COL);
		UUID host = new UUID(hostMost,hostLeast);
		try {
			// The host is resolved with doGetByPKIncludeDeleted rather than the plain lookup used
			// for the user; a missing host is converted to OMException in the same way.
			h = HostPeer.doGetByPKIncludeDeleted(host);
		}catch(OMNotFoundException e) {
			throw new OMException(STRINGS[1],e);
		}
		tr.setHost(h);
		tr.setPermissions(rs.getInt(PERMISSIONS_COL));
		
		// The object is marked as saved only after all three fields are set, so it matches the
		// stored row.
		markObjectSaved(obj);
	}
	
	//sets the primary key parameters of a prepared statement
	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps)
			throws SQLException {
		// Binds the key in the order user most, user least, host most, host least, the order of
		// the key columns in the two where clauses built above.
		BaseUserHostPermissions tr = (BaseUserHostPermissions) obj;
		ps.setLong(1, tr.getUser().getUserID().getMostSignificantBits());
		ps.setLong(2, tr.getUser().getUserID().getLeastSignificantBits());
		
		ps.setLong(3, tr.getHost().getHostID().getMostSignificantBits());
		ps.setLong(4, tr.getHost().getHostID().getLeastSignificantBits());
	}	
	
	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	@Override
	protected String getDATABASE_NAME() {
		// DATABASE_NAME and PRIMARYKEY are not declared in this class, so these two getters return
		// the inherited values.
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
	protected void _doInsertPS(BaseObject object, PreparedStatement ps)
			throws OMException {
		// The object is marked as saved only after executeUpdate returns; when the insert fails,
		// the SQLException is wrapped and the object stays unsaved.
		BaseUserHostPermissions tr = (BaseUserHostPermissions)object;
		try {
			obj2Statement(tr,ps);
			ps.executeUpdate();
		}catch(java.sql.SQLException e) {
			throw new OMException(STRINGS[14],e);
		}
		markObjectSaved(object);
	}

	//a single-character string gets its character masked first
	private static char[] prepareChars(String s) {
		// Empty input is returned at once. Only a one-character string is changed here, and
		// decodeChars then XORs that character again at index 0.
		char[] chars = s.toCharArray();
		if (chars.length == 0) return chars;
		if (chars.length < 2) {
			chars[0] ^= 0x69;
		}
		return chars;
	}

	//xor every character with a repeating five-value key
	private static String decodeChars(char[] chars) {
		// Works in place on the given array: each character is XORed with the key chosen by its
		// position modulo 5, so the key sequence repeats every five characters.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 2;
				break;
			case 1:
				key = 14;
				break;
			case 2:
				key = 10;
				break;
			case 3:
				key = 120;
				break;
			default:
				key = 105;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal results share one String instance across all uses.
		return new String(chars).intern();
	}

}

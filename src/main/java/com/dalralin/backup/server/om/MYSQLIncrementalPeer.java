/*
 * Maps the rows that link a MySQL instance to an incremental backup onto MYSQLIncremental objects.
 * The rows are keyed by instance ID, host ID, incremental ID, set ID and device path, and the
 * mapping runs through the inherited Peer machinery. A static initializer decodes a table of SQL
 * fragments and column names, and setup() then assembles the statement texts once into static
 * fields that every peer instance shares. Most public finders come in pairs: one borrows an
 * embedded connection from DataEngine and releases it, and the other takes the caller's
 * connection, prepares a statement, binds UUIDs as most/least-significant long pairs and passes
 * the statement to _doSelect, _doMultipleSelect or executeUpdate. The overridden hooks
 * obj2Statement, psSetPK and rs2Obj bind and read the same key columns, so their placeholder order
 * must follow the column order in the built statements.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class MYSQLIncrementalPeer extends Peer {
	private static final long serialVersionUID = 1L;
	/**
	 * Used only for debug output in the primary-key lookups, the incremental lookup and the delete
	 * path.
	 */
	private static Logger logger = Logger.getLogger(MYSQLIncrementalPeer.class.getName());
	
	/**
	 * Bare table and column names, decoded in the static initializer. rs2Obj reads result columns
	 * by these bare names, while SQL text uses the table-qualified forms below.
	 */
	protected static String TABLE_NAME;
    protected static String MYSQLINSTANCE_ID_MOST_COL;
    protected static String MYSQLINSTANCE_ID_LEAST_COL;
    protected static String HOST_ID_MOST_COL;
    protected static String HOST_ID_LEAST_COL;
    protected static String INCREMENTAL_ID_COL;
    protected static String SET_ID_COL;
    /**
     * Despite its name, this holds the device path column name; rs2Obj reads it with getString.
     */
    protected static String DEVICE_PATH_ID;
    
    protected static String FLAGS_COL;
    
    
    /**
     * Qualified column names built from TABLE_NAME and the bare names above. Every WHERE and
     * INSERT column list in setup() refers to columns through these.
     */
    protected static String MYSQLINSTANCE_ID_MOST;
    protected static String MYSQLINSTANCE_ID_LEAST;
    protected static String HOST_ID_MOST;
    protected static String HOST_ID_LEAST;
    protected static String INCREMENTAL_ID;
    protected static String SET_ID;
    protected static String DEVICE_PATH;
    
	
	protected static String FLAGS;
	
	
    /**
     * Sizes COLUMNS. It is set to 1, so COLUMNS holds only the qualified FLAGS name at index 0.
     */
    protected static int numColumns;


    /**
     * The statement texts below are all assigned null in the static block and then filled by
     * setup(). Their placeholders are bound by position in the methods further down.
     */
    protected static String[] COLUMNS;
    protected static String WHERE_CLAUSE;
    protected static String SELECT_PK_WHERE_CLAUSE;
    protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;
    
    protected static String DELETE_PK_WHERE_CLAUSE;
    /**
     * Private, so subclasses can reach the insert text only through getINSERT_STATEMENT.
     */
    private static String INSERT_STATEMENT;
    protected static String UPDATE_STATEMENT;
    protected static String DELETE_STATEMENT;
    protected static String DELETE_INCREMENTAL_STATEMENT;
    protected static String SELECT_STATEMENT;
    protected static String SELECT_COUNT_STATEMENT;
    protected static String SELECT_STATMENT_COUNT;
    protected static String SELECT_PK_STATEMENT;
    protected static String SELECT_ALL_BY_HOST_STATEMENT;
    protected static String SELECT_ALL_BY_INSTANCE_HOST_SET_STATEMENT;
    protected static String SELECT_COUNT_BY_INSTANCE_HOST_SET_STATEMENT;
    protected static String SET_DELETE_ALL_BY_INCRMENTAL;
    protected static String SELECT_COUNT_BY_HOST_STATEMENT;
    protected static String SELECT_ALL_BY_PARTITION_STATEMENT;
    protected static String SELECT_COUNT_BY_PARTITION_STATEMENT;
    protected static String SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL;
    
    protected static String SET_INCREMENTAL_FLAGS_STATEMENT;
    protected static String UNSET_INCREMENTAL_FLAGS_STATEMENT;
    protected static String SELECT_ALL_BY_HOST_DEVICE_SET_FLAGS_STATEMENT;
    protected static String SELECT_ALL_BY_INCRMENTAL;
    protected static String SELECT_ALL_BY_INSTANCE_INCRMENTAL;
    protected static String SELECT_ALL_BY_INSTANCE;
    protected static String SELECT_ALL_BY_HOST_SET;
    
    /**
     * Fragment table indexed by position throughout the class, for both SQL pieces and exception
     * and log messages. Reordering its source entries would change every statement and message
     * built from it.
     */
    private static final String[] strings;

    static {
    	// Each entry passes through toXoredChars and then xorToString. strings must be assigned
    	// before setup() runs, because setup() indexes into it.
    	String[] temp = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    	String[] decoded = new String[temp.length];
    	for(int i = 0; i < temp.length; i++)
    		decoded[i] = xorToString(toXoredChars(temp[i]));
    	strings = decoded;
    	// The bare names are decoded before the qualified names are built, because those
    	// concatenations read them.
    	TABLE_NAME = xorToString(toXoredChars(""));
    	MYSQLINSTANCE_ID_MOST_COL = xorToString(toXoredChars(""));
    	MYSQLINSTANCE_ID_LEAST_COL = xorToString(toXoredChars(""));
    	HOST_ID_MOST_COL = xorToString(toXoredChars(""));
    	HOST_ID_LEAST_COL = xorToString(toXoredChars(""));
    	INCREMENTAL_ID_COL = xorToString(toXoredChars(""));
    	SET_ID_COL = xorToString(toXoredChars(""));
    	DEVICE_PATH_ID = xorToString(toXoredChars(""));
    	FLAGS_COL = xorToString(toXoredChars(""));
    	
    	MYSQLINSTANCE_ID_MOST = TABLE_NAME + "" + MYSQLINSTANCE_ID_MOST_COL;
        MYSQLINSTANCE_ID_LEAST = TABLE_NAME + "" + MYSQLINSTANCE_ID_LEAST_COL;
        HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
        HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
        INCREMENTAL_ID = TABLE_NAME + "" + INCREMENTAL_ID_COL; 
        SET_ID = TABLE_NAME + "" + SET_ID_COL;
        DEVICE_PATH = TABLE_NAME + "" + DEVICE_PATH_ID;
        FLAGS = TABLE_NAME + "" + FLAGS_COL;
    	// Explicit defaults. setup() must stay the last step of this block, or these assignments
    	// would overwrite its results with null again.
    	numColumns=1;
    	COLUMNS=null;
    	WHERE_CLAUSE=null;
    	SELECT_PK_WHERE_CLAUSE=null;
    	SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE=null;
    	DELETE_PK_WHERE_CLAUSE = null;
    	INSERT_STATEMENT=null;
    	UPDATE_STATEMENT=null;
    	DELETE_STATEMENT=null;
    	DELETE_INCREMENTAL_STATEMENT = null;
    	SELECT_STATEMENT = null;
    	SELECT_COUNT_STATEMENT = null; 
    	SELECT_STATMENT_COUNT = null;
    	SELECT_PK_STATEMENT = null;
    	SELECT_ALL_BY_HOST_STATEMENT = null;
    	SELECT_ALL_BY_INSTANCE_HOST_SET_STATEMENT = null;
    	SELECT_COUNT_BY_INSTANCE_HOST_SET_STATEMENT = null;
    	SET_DELETE_ALL_BY_INCRMENTAL = null;
    	SELECT_COUNT_BY_HOST_STATEMENT = null;
    	SELECT_ALL_BY_PARTITION_STATEMENT = null;
    	SELECT_COUNT_BY_PARTITION_STATEMENT = null;
    	SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL = null;
    	SET_INCREMENTAL_FLAGS_STATEMENT = null;
    	UNSET_INCREMENTAL_FLAGS_STATEMENT = null;
    	SELECT_ALL_BY_HOST_DEVICE_SET_FLAGS_STATEMENT = null;
    	SELECT_ALL_BY_INCRMENTAL = null;
    	SELECT_ALL_BY_INSTANCE_INCRMENTAL = null;
    	SELECT_ALL_BY_INSTANCE = null;
    	SELECT_ALL_BY_HOST_SET = null;    
    	// Runs once during class initialization. An exception thrown here would surface as
    	// ExceptionInInitializerError and leave the class unusable.
    	setup();    
        };
        
        
        
    
    /**
     * Builds each statement text from the strings table and the qualified names. A throwaway peer
     * instance is passed to the inherited init helpers that produce the update, delete and
     * select-by-key texts.
     */
    protected static void setup() {
    	
    	MYSQLIncrementalPeer peer = new MYSQLIncrementalPeer();    	    
		
    	// COLUMNS has numColumns entries, so index 0 is the only valid slot.
    	MYSQLIncrementalPeer.COLUMNS = new String[numColumns];
    	MYSQLIncrementalPeer.COLUMNS[0] = FLAGS;
    	MYSQLIncrementalPeer.WHERE_CLAUSE = MYSQLIncrementalPeer.initWhereClause();
    	// This value is replaced later in setup() by initSelectPKWhereClause(), and the later
    	// value is the one kept.
    	MYSQLIncrementalPeer.SELECT_PK_WHERE_CLAUSE = MYSQLIncrementalPeer.initWhereClause();
    	MYSQLIncrementalPeer.UPDATE_STATEMENT = MYSQLIncrementalPeer.initUpdateStatement(peer);
    	MYSQLIncrementalPeer.DELETE_STATEMENT = MYSQLIncrementalPeer.initDeleteStatement(peer);
    	// Base SELECT, COUNT and DELETE heads. The buffers below start from these, so they must be
    	// set first.
    	MYSQLIncrementalPeer.SELECT_STATEMENT = strings[27] + TABLE_NAME + "";
    	MYSQLIncrementalPeer.SELECT_COUNT_STATEMENT = strings[37] + TABLE_NAME + "";
    	MYSQLIncrementalPeer.DELETE_INCREMENTAL_STATEMENT = strings[30] + TABLE_NAME + "";
    	// Lists instance most/least, host most/least, device path, incremental ID and set ID in
    	// that order. obj2Statement binds placeholders 1 to 7 in the same order.
    	MYSQLIncrementalPeer.INSERT_STATEMENT = strings[24] + TABLE_NAME + strings[26] + MYSQLINSTANCE_ID_MOST + "" + MYSQLINSTANCE_ID_LEAST + strings[35] + 
    		HOST_ID_MOST + strings[35] + HOST_ID_LEAST + strings[35] + DEVICE_PATH + strings[35] + INCREMENTAL_ID + strings[35] + SET_ID + strings[20];
    	 
    	 // Called after the base statements and columns are set, since it works from the peer
    	 // built above.
    	 MYSQLIncrementalPeer.SELECT_PK_STATEMENT = MYSQLIncrementalPeer.initSelectPKStatement(peer);
    	 MYSQLIncrementalPeer.SELECT_PK_WHERE_CLAUSE = MYSQLIncrementalPeer.initSelectPKWhereClause();
    	 StringBuffer buf = null;
    	 // Two placeholders, host most then host least, bound by doGetAllHost. INCREMENTAL_ID
    	 // appears only in the trailing fragments, not among the bound columns.
    	 buf = new StringBuffer(SELECT_STATEMENT);
    	 buf.append(" ");
    	 buf.append(strings[3]);
    	 buf.append(HOST_ID_MOST);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_LEAST);
    	 buf.append(strings[22]);
    	 buf.append(strings[25]);
    	 buf.append(INCREMENTAL_ID);
    	 buf.append(strings[36]);
    	 
    	 MYSQLIncrementalPeer.SELECT_ALL_BY_HOST_STATEMENT = buf.toString();
    	 // Five placeholders: instance most, instance least, host most, host least, set ID.
    	 // doGetAllByInstanceHostSet binds them in this order.
    	 buf = new StringBuffer(SELECT_STATEMENT);
    	 buf.append(" ");
    	 buf.append(strings[3]);
    	 buf.append(MYSQLINSTANCE_ID_MOST);
    	 buf.append(strings[1]);
    	 buf.append(MYSQLINSTANCE_ID_LEAST);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_MOST);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_LEAST);
    	 buf.append(strings[1]);
    	 buf.append(SET_ID);
    	 buf.append(strings[22]);
    	 buf.append(strings[25]);
    	 buf.append(INCREMENTAL_ID);
    	 buf.append(strings[34]);
    	 MYSQLIncrementalPeer.SELECT_ALL_BY_INSTANCE_HOST_SET_STATEMENT = buf.toString();
    	 
    	 // Same five key columns over the COUNT head, without the INCREMENTAL_ID tail, so
    	 // doGetCountByInstanceHostSet binds the same five values.
    	 buf = new StringBuffer(SELECT_COUNT_STATEMENT);
    	 buf.append(" ");
    	 buf.append(strings[3]);
    	 buf.append(MYSQLINSTANCE_ID_MOST);
    	 buf.append(strings[1]);
    	 buf.append(MYSQLINSTANCE_ID_LEAST);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_MOST);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_LEAST);
    	 buf.append(strings[1]);
    	 buf.append(SET_ID);
    	 buf.append(strings[22]);
    	 buf.append("");
    	 MYSQLIncrementalPeer.SELECT_COUNT_BY_INSTANCE_HOST_SET_STATEMENT = buf.toString();
    	 
    	 // Host most, host least, set ID and device path, followed by an expression over
    	 // FLAGS_COL. doGetAllByHostPartitionSetNotFlags binds six values against this text.
    	 buf = new StringBuffer(SELECT_STATEMENT);
    	 buf.append(" ");
    	 buf.append(strings[3]);
    	 buf.append(HOST_ID_MOST);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_LEAST);
    	 buf.append(strings[1]);
    	 buf.append(SET_ID);
    	 buf.append(strings[1]);
    	 buf.append(DEVICE_PATH);
    	 buf.append(strings[1]);
    	 buf.append(strings[18] + FLAGS_COL + strings[28]);
    	 buf.append(strings[19]);
    	 MYSQLIncrementalPeer.SELECT_ALL_BY_HOST_DEVICE_SET_FLAGS_STATEMENT = buf.toString();
    	 
    	 
    	 
    	    	 
    	 // Five placeholders: incremental ID, host most, host least, set ID, device path. No
    	 // instance ID is bound here.
    	 buf = new StringBuffer(DELETE_INCREMENTAL_STATEMENT);
    	 buf.append(" ");
    	 buf.append(strings[3]);
    	 buf.append(INCREMENTAL_ID);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_MOST);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_LEAST);
    	 buf.append(strings[1]);
    	 buf.append(SET_ID);
    	 buf.append(strings[1]);
    	 buf.append(DEVICE_PATH);
    	 buf.append(strings[33]);
    	 MYSQLIncrementalPeer.SET_DELETE_ALL_BY_INCRMENTAL = buf.toString();
    	 
    	 // Same key order as the delete above, but over SELECT. doGetAllByIncremental binds in
    	 // this order.
    	 buf = new StringBuffer(SELECT_STATEMENT);
    	 buf.append(" ");
    	 buf.append(strings[3]);
    	 buf.append(INCREMENTAL_ID);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_MOST);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_LEAST);
    	 buf.append(strings[1]);
    	 buf.append(SET_ID);
    	 buf.append(strings[1]);
    	 buf.append(DEVICE_PATH);
    	 buf.append(strings[33]);
    	 MYSQLIncrementalPeer.SELECT_ALL_BY_INCRMENTAL = buf.toString();
    	 
    	 // Three placeholders: host most, host least, set ID.
    	 buf = new StringBuffer(SELECT_STATEMENT);
    	 buf.append(" ");
    	 buf.append(strings[3]);
    	 buf.append(HOST_ID_MOST);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_LEAST);
    	 buf.append(strings[1]);
    	 buf.append(SET_ID);
    	 buf.append(strings[33]);
    	 MYSQLIncrementalPeer.SELECT_ALL_BY_HOST_SET = buf.toString();
    	 
    	 
    	 
    	 // Seven placeholders: instance most and least, then the five columns of
    	 // SELECT_ALL_BY_INCRMENTAL in the same order. doGetByInstanceIncremental follows this
    	 // layout.
    	 buf = new StringBuffer(SELECT_STATEMENT);
    	 buf.append(" ");
    	 buf.append(strings[3]);
    	 buf.append(MYSQLINSTANCE_ID_MOST);
    	 buf.append(strings[1]);
    	 buf.append(MYSQLINSTANCE_ID_LEAST);
    	 buf.append(strings[1]);
    	 
    	
    	 buf.append(INCREMENTAL_ID);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_MOST);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_LEAST);
    	 buf.append(strings[1]);
    	 buf.append(SET_ID);
    	 buf.append(strings[1]);
    	 buf.append(DEVICE_PATH);
    	 buf.append(strings[33]);
    	 MYSQLIncrementalPeer.SELECT_ALL_BY_INSTANCE_INCRMENTAL = buf.toString();
    	 
    	 // Two placeholders: instance most and instance least.
    	 buf = new StringBuffer(SELECT_STATEMENT);
    	 buf.append(" ");
    	 buf.append(strings[3]);
    	 buf.append(MYSQLINSTANCE_ID_MOST);
    	 buf.append(strings[1]);
    	 buf.append(MYSQLINSTANCE_ID_LEAST);
    	 buf.append(strings[33]);
    	 MYSQLIncrementalPeer.SELECT_ALL_BY_INSTANCE = buf.toString();
    	 
    	 
    	 
    	 // Update text: the head fragment, TABLE_NAME, then an expression over FLAGS_COL. The
    	 // seven key columns follow in the same order as initWhereClause, so a caller binds them
    	 // after whatever values the flags expression takes.
    	 buf = new StringBuffer(strings[32]);
    	 buf.append(TABLE_NAME);
    	 buf.append(strings[38]);
    	 buf.append(FLAGS_COL);
    	 buf.append(strings[31] + FLAGS_COL + strings[28]);
    	 buf.append(strings[21]);
    	 buf.append(MYSQLINSTANCE_ID_MOST);
    	 buf.append(strings[1]);
    	 buf.append(MYSQLINSTANCE_ID_LEAST);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_MOST);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_LEAST);
    	 buf.append(strings[1]);
    	 buf.append(INCREMENTAL_ID);
    	 buf.append(strings[1]);
    	 buf.append(SET_ID);
    	 buf.append(strings[1]);
    	 buf.append(DEVICE_PATH);
    	 buf.append(strings[2]);
    	 buf.append("");
    	 MYSQLIncrementalPeer.SET_INCREMENTAL_FLAGS_STATEMENT = buf.toString();
    	 
    	 // Counterpart of the statement above. It differs only in the fragments wrapped around
    	 // FLAGS_COL and in leaving out the fragment appended before the key columns.
    	 buf = new StringBuffer(strings[32]);
    	 buf.append(TABLE_NAME);
    	 buf.append(strings[38]);
    	 buf.append(FLAGS_COL);
    	 buf.append(strings[29] + FLAGS_COL + strings[23]);
    	 buf.append(MYSQLINSTANCE_ID_MOST);
    	 buf.append(strings[1]);
    	 buf.append(MYSQLINSTANCE_ID_LEAST);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_MOST);
    	 buf.append(strings[1]);
    	 buf.append(HOST_ID_LEAST);
    	 buf.append(strings[1]);
    	 buf.append(INCREMENTAL_ID);
    	 buf.append(strings[1]);
    	 buf.append(SET_ID);
    	 buf.append(strings[1]);
    	 buf.append(DEVICE_PATH);
    	 buf.append(strings[2]);
    	 buf.append("");
    	 MYSQLIncrementalPeer.UNSET_INCREMENTAL_FLAGS_STATEMENT = buf.toString();
    	 
    	 
    }
      
    
    
    /**
     * Seven-column key condition: instance most, instance least, host most, host least,
     * incremental ID, set ID, device path. psSetPK and doGetByPKPS bind exactly this order. Here
     * the device path comes last, whereas the INSERT column list has it fifth.
     */
    protected static String initSelectPKWhereClause() {
    	StringBuffer buf = new StringBuffer(strings[3]);
        buf.append(MYSQLINSTANCE_ID_MOST);
        buf.append(strings[1]);
        buf.append(MYSQLINSTANCE_ID_LEAST);
        buf.append(strings[1]);
        buf.append(HOST_ID_MOST);
        buf.append(strings[1]);
        buf.append(HOST_ID_LEAST);
        buf.append(strings[1]);
        buf.append(INCREMENTAL_ID);
        buf.append(strings[1]);
        buf.append(SET_ID);
        buf.append(strings[1]);
        buf.append(DEVICE_PATH);
        buf.append(strings[2]);
        buf.append("");
        return buf.toString();
    }
    /**
     * Produces the same column sequence and fragments as initSelectPKWhereClause. A change to
     * either one must be matched in psSetPK's binding order.
     */
    protected static String initWhereClause() {
    	StringBuffer buf = new StringBuffer(strings[3]);
        buf.append(MYSQLINSTANCE_ID_MOST);
        buf.append(strings[1]);
        buf.append(MYSQLINSTANCE_ID_LEAST);
        buf.append(strings[1]);
        buf.append(HOST_ID_MOST);
        buf.append(strings[1]);
        buf.append(HOST_ID_LEAST);
        buf.append(strings[1]);
        buf.append(INCREMENTAL_ID);
        buf.append(strings[1]);
        buf.append(SET_ID);
        buf.append(strings[1]);
        buf.append(DEVICE_PATH);
        buf.append(strings[2]);
        buf.append("");
        return buf.toString();
    	
    }


   

    /**
     * obj2Statement binds the values, and any SQLException from binding or execution is rethrown
     * as OMException. markObjectSaved is reached only after executeUpdate returns, so a failed
     * insert never marks the object saved.
     */
    @Override
    protected void _doInsertPS(BaseObject bo, PreparedStatement ps)
            throws OMException {
        BaseMYSQLIncremental obj = (BaseMYSQLIncremental) bo;
        try {
            obj2Statement(obj, ps);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new OMException(strings[5], e);
        }

        markObjectSaved(bo);
    }

    /**
     * These getters expose the static texts to Peer's instance-level code. Since the fields are
     * static, every peer instance returns the same values.
     */
    @Override
    protected String[] getCOLUMNS() {
        return MYSQLIncrementalPeer.COLUMNS;
    }

    /**
     * DATABASE_NAME is not declared in this class, so this resolves to the static field inherited
     * from Peer.
     */
    @Override
    protected String getDATABASE_NAME() {
        return MYSQLIncrementalPeer.DATABASE_NAME;
    }

    @Override
    protected String getDELETE_STATEMENT() {
        return DELETE_STATEMENT;
    }

    @Override
    protected String getINSERT_STATEMENT() {
        return MYSQLIncrementalPeer.INSERT_STATEMENT;
    }

    @Override
    protected int getNumColumns() {
        return numColumns;
    }

    /**
     * PRIMARYKEY is likewise not declared here and resolves to the inherited static field.
     */
    @Override
    protected String getPRIMARYKEY() {
        return MYSQLIncrementalPeer.PRIMARYKEY;
    }


    
    @Override
    protected String getSELECT_PK_STATEMENT() {
        return SELECT_PK_STATEMENT;
    }


    @Override
    protected String getSELECT_PK_WHERE_CLAUSE() {
        return SELECT_PK_WHERE_CLAUSE;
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

    /**
     * Factory for the object type this peer maps.
     */
    @Override
    protected BaseObject newObject() {
        return new MYSQLIncremental();
    }


    /**
     * Used for inserts only. An object that is not new is rejected with SQLException, which
     * _doInsertPS turns into OMException.
     */
    @Override
    protected void obj2Statement(BaseObject bo, PreparedStatement ps)
            throws SQLException {

        BaseMYSQLIncremental obj = (BaseMYSQLIncremental) bo;
        if (!obj.isNew())
            throw new SQLException(strings[17]);
        // A UUID is stored as two signed longs. For example, 00000000-0000-0001-0000-000000000002
        // binds most = 1 and least = 2.
        ps.setLong(1, obj.getMysqlInstance().getMysqlInstanceID().getMostSignificantBits());
        ps.setLong(2, obj.getMysqlInstance().getMysqlInstanceID().getLeastSignificantBits());
        ps.setLong(3, obj.getMysqlInstance().getHost().getHostID().getMostSignificantBits());
        ps.setLong(4, obj.getMysqlInstance().getHost().getHostID().getLeastSignificantBits());
        // The device path is bound fifth as a string, matching its position in the INSERT column
        // list.
        ps.setString(5, obj.getIncremental().getDevice().getDevicePath());
        ps.setLong(6, obj.getIncremental().getIncrementalID());
        ps.setLong(7, obj.getIncremental().getSet().getSetID());
        
        
        
    }
    /**
     * Binds the key in the WHERE-clause order, with the device path seventh, unlike obj2Statement.
     */
    @Override
	protected void psSetPK(BaseObject bo, PreparedStatement ps)
			throws SQLException {
    	
    	BaseMYSQLIncremental obj = (BaseMYSQLIncremental) bo;
    	ps.setLong(1, obj.getMysqlInstance().getMysqlInstanceID().getMostSignificantBits());
         ps.setLong(2, obj.getMysqlInstance().getMysqlInstanceID().getLeastSignificantBits());
         ps.setLong(3, obj.getMysqlInstance().getHost().getHostID().getMostSignificantBits());
         ps.setLong(4, obj.getMysqlInstance().getHost().getHostID().getLeastSignificantBits());
         ps.setLong(5, obj.getIncremental().getIncrementalID());
         ps.setLong(6, obj.getIncremental().getSet().getSetID());
         ps.setString(7, obj.getIncremental().getDevice().getDevicePath());
         
       
	}
    /**
     * Reads the instance UUID halves, incremental ID, set ID and device path by bare column name.
     * The host ID columns are not read; the host comes from the loaded instance. A not-found from
     * either lookup becomes a plain OMException naming the missing key, so callers see a dangling
     * reference as a general failure rather than OMNotFoundException.
     */
    @Override
    protected void rs2Obj(BaseObject bo, ResultSet rs) throws OMException,
            SQLException {
        BaseMYSQLIncremental obj = (BaseMYSQLIncremental) bo;
        MYSQLInstance mysqlInstance = null;
        Incremental incremental = null;
        UUID instanceID = null;
        long incID = -1;
        long setID = -1;
        String devicePath = null;
        
        // Rebuilds the UUID from its two halves, the reverse of the split in obj2Statement.
        instanceID = new UUID(rs.getLong(MYSQLINSTANCE_ID_MOST_COL), rs.getLong(MYSQLINSTANCE_ID_LEAST_COL));
        
        incID = rs.getLong(INCREMENTAL_ID_COL);
        setID = rs.getLong(SET_ID_COL);
        devicePath = rs.getString(DEVICE_PATH_ID);
        
        try {   
        	// One instance lookup is made for each row mapped.
        	mysqlInstance = MYSQLInstancePeer.doGetByPK(instanceID);
        } catch(OMNotFoundException e) {
        	throw new OMException(strings[42]+instanceID+strings[40]);
        }
        obj.setMysqlInstance(mysqlInstance);
        try {
        	// The host ID halves come from the instance just loaded, so the Incremental must exist
        	// under that instance's host.
        	incremental = IncrementalPeer.doGetByPK(incID, setID, devicePath, mysqlInstance.getHost().getHostID().getMostSignificantBits(), mysqlInstance.getHost().getHostID().getLeastSignificantBits());
        } catch(OMNotFoundException e) {
        	throw new OMException(strings[41]+incID+strings[40]);
        }
        obj.setIncremental(incremental);
        // The device path is also stored directly on the object, alongside the Incremental that
        // carries it.
        obj.setDevicePath(devicePath);

        // Reached only if both referenced objects resolved.
        markObjectSaved(obj);
    }
    


  
  
    /**
     * The inner overload declares no SQLException, so this catch only sees failures from
     * getEmbeddedConnection. The finally block closes the connection even when the lookup throws.
     */
    public static MYSQLIncremental doGetByPK(MYSQLInstance instance, Partition partition, Incremental incremental, Set set) throws OMException, OMNotFoundException {
    	Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            // In this path the host comes from the instance, and the device path from the
            // partition.
            return doGetByPK( instance, partition, incremental, set,conn);
        } catch (SQLException e) {
            throw new OMException(strings[0],e);
        }
        finally {
            Peer.closeConnection(conn);
        }
    }
    
    /**
     * Raw-key variant: the caller supplies the UUID halves directly.
     */
    public static MYSQLIncremental doGetByPK(long instanceIDIntMost, long instanceIDIntLeast, long hostIDMost, long hostIDLeast, String devicePath, long incrementalID, long setID) throws OMException, OMNotFoundException {
    	Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByPK( instanceIDIntMost,  instanceIDIntLeast,  hostIDMost,  hostIDLeast,  devicePath, incrementalID,  setID, conn);
        } catch (SQLException e) {
            throw new OMException(strings[0],e);
        }
        finally {
            Peer.closeConnection(conn);
        }
    } 
    
    /**
     * Logs the statement text when debug is enabled. The prepared statement is closed in finally,
     * after _doSelect has finished with it.
     */
    public static MYSQLIncremental doGetByPK(MYSQLInstance instance, Partition partition, Incremental incremental, Set set, Connection conn) throws OMException, OMNotFoundException {
    	PreparedStatement ps = null;
        try {
            if(logger.isDebugEnabled()) logger.debug(strings[14] +SELECT_PK_STATEMENT); 
            ps = Peer.prepareSelectStatement(conn,SELECT_PK_STATEMENT);
            return doGetByPKPS(instance, partition, incremental, set, ps);
        } catch(SQLException e) {
            throw new OMException(strings[15],e);
        } finally {
            Peer.closePreparedStmt(ps);
        }

        
    }
    public static MYSQLIncremental doGetByPK(long instanceIDIntMost, long instanceIDIntLeast, long hostIDMost, long hostIDLeast, String devicePath, long incrementalID, long setID, Connection conn) throws OMException, OMNotFoundException {
    	PreparedStatement ps = null;
        try {
            if(logger.isDebugEnabled()) logger.debug(strings[14] +SELECT_PK_STATEMENT); 
            ps = Peer.prepareSelectStatement(conn,SELECT_PK_STATEMENT);
            return doGetByPKPS( instanceIDIntMost,  instanceIDIntLeast,  hostIDMost,  hostIDLeast,  devicePath, incrementalID,  setID, ps);
        } catch(SQLException e) {
            throw new OMException(strings[15],e);
        } finally {
            Peer.closePreparedStmt(ps);
        }	

    }
    /**
     * Unpacks the objects into raw key values. For example, an instance ID with most = 1 and least
     * = 2 binds placeholders 1 and 2 with those values.
     */
    private static MYSQLIncremental doGetByPKPS(MYSQLInstance instance, Partition partition, Incremental incremental, Set set, PreparedStatement ps) throws OMException, OMNotFoundException {
    	return doGetByPKPS(instance.getMysqlInstanceID().getMostSignificantBits(),
    			instance.getMysqlInstanceID().getLeastSignificantBits(),
    			instance.getHost().getHostID().getMostSignificantBits(),
    			instance.getHost().getHostID().getLeastSignificantBits(),
    			partition.getDevicePath(),
    			incremental.getIncrementalID(),
    			set.getSetID(),
    			ps);
    }  
    /**
     * Binds in the order set by initSelectPKWhereClause and returns the fresh object as _doSelect
     * left it.
     */
    private static MYSQLIncremental doGetByPKPS(long instanceIDIntMost, long instanceIDIntLeast, long hostIDMost, long hostIDLeast, String devicePath, long incrementalID, long setID, PreparedStatement ps) throws OMException, OMNotFoundException {
        MYSQLIncremental obj = new MYSQLIncremental();
        try {
        	
        	ps.setLong(1, instanceIDIntMost);
        	ps.setLong(2, instanceIDIntLeast);
        	ps.setLong(3, hostIDMost);
        	ps.setLong(4, hostIDLeast);
        	ps.setLong(5, incrementalID);
        	ps.setLong(6, setID);
        	ps.setString(7, devicePath);
        	
            _doSelect(obj, ps);
        } catch(SQLException e) {
            throw new OMException(strings[12],e);
        }  
        return obj;
    }  
    
    /**
     * Borrows and releases an embedded connection around the connection-taking overload.
     */
    public static com.dalralin.util.om.Records doGetAllHost(Host Host,int offset, int limit) throws OMException, OMNotFoundException {
    	Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllHost( Host,conn,offset,limit);
        } catch(SQLException e) {
            throw new OMException(strings[0],e);
        }
        finally {
            Peer.closeConnection(conn);
        }
    }
    
    

    /**
     * The parameter named Host has the same name as its type; inside this method, Host refers to
     * the parameter.
     */
    public static com.dalralin.util.om.Records doGetAllHost(Host Host,Connection conn,int offset, int limit) throws OMException, OMNotFoundException {
    	PreparedStatement ps = null;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_HOST_STATEMENT);
            ps.setLong(1, Host.getHostID().getMostSignificantBits());
            ps.setLong(2, Host.getHostID().getLeastSignificantBits());
            // A new peer instance is passed so that _doMultipleSelect can use the overridden
            // hooks; offset and limit are forwarded unchanged.
            return _doMultipleSelect(new MYSQLIncrementalPeer(), ps, offset, limit);
        } catch(SQLException e) {
            throw new OMException(strings[4],e);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    } 
    /**
     * Connection-owning form that takes objects.
     */
    public static com.dalralin.util.om.Records doGetAllByInstanceHostSet(MYSQLInstance instance, Host host, Set set,int offset, int limit) throws OMException, OMNotFoundException {
    	Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllByInstanceHostSet( instance,  host,  set,conn,offset,limit);
        } catch(SQLException e) {
            throw new OMException(strings[0],e);
        }
        finally {
            Peer.closeConnection(conn);
        }
    }
    /**
     * Connection-owning form that takes raw keys.
     */
    public static com.dalralin.util.om.Records doGetAllByInstanceHostSet(long instanceIDIntMost, long instanceIDIntLeast, long hostIDMost, long hostIDLeast, long setID, int offset, int limit) throws OMException, OMNotFoundException {
    	Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllByInstanceHostSet( instanceIDIntMost,  instanceIDIntLeast,  hostIDMost,  hostIDLeast,  setID, conn, offset, limit);
        } catch(SQLException e) {
            throw new OMException(strings[0],e);
        }
        finally {
            Peer.closeConnection(conn);
        }
    }
    
    /**
     * Unpacks the objects and delegates to the raw-key form. The host is taken from the host
     * argument, not from the instance.
     */
    public static com.dalralin.util.om.Records doGetAllByInstanceHostSet(MYSQLInstance instance, Host host, Set set,Connection conn,int offset, int limit) throws OMException, OMNotFoundException {
    	return doGetAllByInstanceHostSet(instance.getMysqlInstanceID().getMostSignificantBits(),
    			instance.getMysqlInstanceID().getLeastSignificantBits(),
			    host.getHostID().getMostSignificantBits(),
			    host.getHostID().getLeastSignificantBits(),
			    set.getSetID(),
			    conn,
			    offset,
			    limit);
    }
    /**
     * Binds the five placeholders in the order SELECT_ALL_BY_INSTANCE_HOST_SET_STATEMENT lists
     * them.
     */
    public static com.dalralin.util.om.Records doGetAllByInstanceHostSet(long instanceIDIntMost, long instanceIDIntLeast, long hostIDMost, long hostIDLeast, long setID, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
    	PreparedStatement ps = null;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_INSTANCE_HOST_SET_STATEMENT);
            ps.setLong(1, instanceIDIntMost);
            ps.setLong(2, instanceIDIntLeast);
            ps.setLong(3, hostIDMost);
            ps.setLong(4, hostIDLeast);
            ps.setLong(5, setID);
            return _doMultipleSelect(new MYSQLIncrementalPeer(), ps, offset, limit);
        } catch(SQLException e) {
            throw new OMException(strings[7],e);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }
    /**
     * offset and limit are forwarded to the inner overload.
     */
    public static int doGetCountByInstanceHostSet(MYSQLInstance instance, Host host, Set set,int offset, int limit) throws OMException {
    	Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetCountByInstanceHostSet( instance,  host,  set,conn,offset,limit);
        } catch(SQLException e) {
            throw new OMException(strings[0],e);
        }
        finally {
            Peer.closeConnection(conn);
        }
    }
    /**
     * Returns 0 when the query yields no row. offset and limit are not bound to any placeholder.
     */
    public static int doGetCountByInstanceHostSet(MYSQLInstance instance, Host host, Set set,Connection conn,int offset, int limit) throws OMException {
    	PreparedStatement ps = null;
        ResultSet rs = null;
        int count = 0;
        
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_COUNT_BY_INSTANCE_HOST_SET_STATEMENT);
            ps.setLong(1, instance.getMysqlInstanceID().getMostSignificantBits());
            ps.setLong(2, instance.getMysqlInstanceID().getLeastSignificantBits());
            ps.setLong(3, host.getHostID().getMostSignificantBits());
            ps.setLong(4, host.getHostID().getLeastSignificantBits());
            ps.setLong(5, set.getSetID());
            rs = ps.executeQuery();
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch(SQLException e) {
            throw new OMException(strings[7],e);
        } finally {
            Peer.closePreparedStmt(ps);
        }
        return count;
    }
    /**
     * Borrows and releases an embedded connection around the query below.
     */
    public static Records doGetAllByHostPartitionSetNotFlags(Host host, Set set, Partition device, int flags, int offset, int limit) throws OMException, OMNotFoundException {
    	Connection conn = null;
    	try {
    		conn = DataEngine.getEmbeddedConnection();
    		return doGetAllByHostPartitionSetNotFlags(host,  set,  device,  flags, offset, limit, conn);
    	} catch(SQLException e) {
            throw new OMException(strings[0],e);
        }
        finally {
            Peer.closeConnection(conn);
        }
    }
    /**
     * Placeholders 1 to 4 are host most, host least, set ID and device path; 5 and 6 fall in the
     * FLAGS_COL expression.
     */
    public static Records doGetAllByHostPartitionSetNotFlags(Host host, Set set, Partition device, int flags, int offset, int limit, Connection conn) throws OMException, OMNotFoundException {
    	PreparedStatement ps = null;
        try {
        	ps = prepareSelectStatement(conn, SELECT_ALL_BY_HOST_DEVICE_SET_FLAGS_STATEMENT);
        	ps.setLong(1, host.getHostID().getMostSignificantBits());
        	ps.setLong(2, host.getHostID().getLeastSignificantBits());
        	ps.setLong(3, set.getSetID());
        	ps.setString(4, device.getDevicePath());
        	ps.setInt(5, flags);
        	// The sixth placeholder is bound to 0 on every call; only the fifth takes the caller's
        	// flags.
        	ps.setInt(6, 0);
        	
        	return _doMultipleSelect(new MYSQLIncrementalPeer(), ps, offset, limit);
        } catch(SQLException e) {
        	throw new OMException(strings[39], e);
        } finally {
        	closePreparedStmt(ps);
        }
    }
    /**
     * Logs at debug level before the connection is acquired. Releases the connection through
     * commitAndCloseConnection instead of closeConnection.
     */
    public static Records doGetAllByIncremental(Incremental incremental, int offset, int limit) throws OMException, OMNotFoundException {
    	Connection conn = null;
    	logger.debug(strings[43]);
    	try {
    		conn = DataEngine.getEmbeddedConnection();
    		return doGetAllByIncremental(incremental, offset, limit,conn);
    	} catch(SQLException e) {
            throw new OMException(strings[0],e);
        }
        finally {
            Peer.commitAndCloseConnection(conn);
        }
    }
    /**
     * The host, set and device path are all read from the Incremental itself.
     */
    public static Records doGetAllByIncremental(Incremental incremental, int offset, int limit, Connection conn) throws OMException, OMNotFoundException {
    	PreparedStatement ps = null;
        try {
        	ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_INCRMENTAL);
        	ps.setLong(1, incremental.getIncrementalID());
        	ps.setLong(2, incremental.getHost().getHostID().getMostSignificantBits());
        	ps.setLong(3, incremental.getHost().getHostID().getLeastSignificantBits());
        	ps.setLong(4, incremental.getSet().getSetID());
        	ps.setString(5, incremental.getDevice().getDevicePath());
        	return _doMultipleSelect(new MYSQLIncrementalPeer(), ps, offset, limit);
        } catch(SQLException e) {
			throw new OMException(strings[13], e);
		} finally {
			Peer.closePreparedStmt(ps);
		}
    	
    }
    /**
     * Returns the number of rows the delete reported, taken from executeUpdate.
     */
    public static int doDeleteAllByIncremental(Incremental incremental) throws OMException, OMNotFoundException {
    	Connection conn = null;
    	logger.debug(strings[16]);
    	try {
    		conn = DataEngine.getEmbeddedConnection();
    		return doDeleteAllByIncremental( incremental,conn);
    	} catch(SQLException e) {
            throw new OMException(strings[0],e);
        }
        finally {
            Peer.commitAndCloseConnection(conn);
        }
    }
    
    /**
     * The statement is prepared through prepareSelectStatement but run with executeUpdate. Before
     * binding, it logs the connection's auto-commit setting and the key values.
     */
    public static int doDeleteAllByIncremental(Incremental incremental, Connection conn) throws OMException, OMNotFoundException {
    	PreparedStatement ps = null;
    	try {
        	ps = Peer.prepareSelectStatement(conn, SET_DELETE_ALL_BY_INCRMENTAL);
        	logger.debug(strings[9]+conn.getAutoCommit()+strings[8]);
        	logger.debug(strings[11]+
        			incremental.getIncrementalID()+strings[10] +
        			incremental.getHost().getHostID().getMostSignificantBits()+strings[10]+
        			incremental.getHost().getHostID().getLeastSignificantBits()+strings[10]+
        			incremental.getSet().getSetID()+strings[10]+
        			incremental.getDevice().getDevicePath()+strings[8]);
        	ps.setLong(1, incremental.getIncrementalID());
        	ps.setLong(2, incremental.getHost().getHostID().getMostSignificantBits());
        	ps.setLong(3, incremental.getHost().getHostID().getLeastSignificantBits());
        	ps.setLong(4, incremental.getSet().getSetID());
        	ps.setString(5, incremental.getDevice().getDevicePath());
			return ps.executeUpdate();
		} catch(SQLException e) {
			throw new OMException(strings[7], e);
		} finally {
			Peer.closePreparedStmt(ps);
		}
    }
    /**
     * Single-row lookup that releases its connection through commitAndCloseConnection.
     */
    public static MYSQLIncremental doGetByInstanceIncremental(MYSQLInstance instance, Incremental incremental) throws OMException, OMNotFoundException {
    	Connection conn = null;
    	try {
    		conn = DataEngine.getEmbeddedConnection();
    		return doGetByInstanceIncremental(instance, incremental,conn);
    	} catch(SQLException e) {
            throw new OMException(strings[0],e);
        }
        finally {
            Peer.commitAndCloseConnection(conn);
        }
    }
    /**
     * Seven binds: the instance halves first, then the incremental's key in the order of
     * SELECT_ALL_BY_INCRMENTAL. Returns the object as _doSelect left it.
     */
    public static MYSQLIncremental doGetByInstanceIncremental(MYSQLInstance instance, Incremental incremental, Connection conn) throws OMException, OMNotFoundException {
    	PreparedStatement ps = null;
    	MYSQLIncremental bo = new MYSQLIncremental();
    	try {
    		ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_INSTANCE_INCRMENTAL);
            ps.setLong(1, instance.getMysqlInstanceID().getMostSignificantBits());
            ps.setLong(2, instance.getMysqlInstanceID().getLeastSignificantBits());
            ps.setLong(3, incremental.getIncrementalID());
        	ps.setLong(4, incremental.getHost().getHostID().getMostSignificantBits());
        	ps.setLong(5, incremental.getHost().getHostID().getLeastSignificantBits());
        	ps.setLong(6, incremental.getSet().getSetID());
        	ps.setString(7, incremental.getDevice().getDevicePath());
        	_doSelect(bo, ps);
    	} catch(SQLException e) {
			throw new OMException(strings[13], e);
		} finally {
			Peer.closePreparedStmt(ps);
		}
    	return bo;
    }
    
    /**
     * Connection-owning form of the instance query below.
     */
    public static Records doGetAllByInstance(MYSQLInstance instance, int offset, int limit) throws OMException, OMNotFoundException {
    	Connection conn = null;
    	try {
    		conn = DataEngine.getEmbeddedConnection();
    		return doGetAllByInstance(instance, offset, limit,conn);
    	} catch(SQLException e) {
            throw new OMException(strings[0],e);
        }
        finally {
            Peer.commitAndCloseConnection(conn);
        }
    }
    /**
     * Only the instance ID halves are bound.
     */
    public static Records doGetAllByInstance(MYSQLInstance instance, int offset, int limit, Connection conn) throws OMException, OMNotFoundException {
    	PreparedStatement ps = null;
        try {
        	ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_INSTANCE);
        	ps.setLong(1, instance.getMysqlInstanceID().getMostSignificantBits());
        	ps.setLong(2, instance.getMysqlInstanceID().getLeastSignificantBits());
        	
        	return _doMultipleSelect(new MYSQLIncrementalPeer(), ps, offset, limit);
        } catch(SQLException e) {
        	throw new OMException(strings[6], e);
        } finally {
        	closePreparedStmt(ps);
        }
    	
    }
    /**
     * Connection-owning form of the host-and-set query below.
     */
    public static Records doGetAllByHostSet(Host host, Set set, int offset, int limit) throws OMException, OMNotFoundException {
    	Connection conn = null;
    	try {
    		conn = DataEngine.getEmbeddedConnection();
    		return doGetAllByHostSet(host, set, offset, limit,conn);
    	} catch(SQLException e) {
            throw new OMException(strings[0],e);
        }
        finally {
            Peer.commitAndCloseConnection(conn);
        }
    }
    /**
     * Binds host most, host least and set ID, with no device path or incremental.
     */
    public static Records doGetAllByHostSet(Host host, Set set, int offset, int limit, Connection conn) throws OMException, OMNotFoundException {
    	PreparedStatement ps = null;
        try {
        	ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_HOST_SET);
        	ps.setLong(1, host.getHostID().getMostSignificantBits());
        	ps.setLong(2, host.getHostID().getLeastSignificantBits());
        	ps.setLong(3, set.getSetID());
        	return _doMultipleSelect(new MYSQLIncrementalPeer(), ps, offset, limit);
        } catch(SQLException e) {
        	throw new OMException(strings[6], e);
        } finally {
        	closePreparedStmt(ps);
        }
    }
    
    // First decoding step of the masked string constants: only a one-char string gets its char masked.
    private static char[] toXoredChars(String s) {
		char[] chars = s.toCharArray();
		// An empty input is returned as is.
		if (chars.length == 0) return chars;
		int length;
		// Because the length is non-zero here, the loop body runs once. Two or more chars return
		// unchanged, so only a single char reaches the mask.
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		// A lone char is XORed with 0x7f before xorToString masks it again with 81 at index 0. The
		// combined mask is 0x7f ^ 81 = 46.
		chars[0] = (char)(chars[0] ^ 0x7f);
    	return chars;
    }
    
    // Second decoding step: each char is masked with a five-value rotating key.
    private static String xorToString(char[] chars) {
    	// An empty array yields an empty string without entering the loop.
    	if (chars.length == 0) return "";
    	int i = 0;
    	do {
    		int key;
    		// The key cycles by index: 0→81, 1→83, 2→29, 3→84, 4→127, then 5→81 again. A char at
    		// index 7 uses 7 % 5 = 2, so its key is 29.
    		switch (i % 5) {
    			case 0:
    				key = 81;
    				break;
    			case 1:
    				key = 83;
    				break;
    			case 2:
    				key = 29;
    				break;
    			case 3:
    				key = 84;
    				break;
    			default:
    				key = 127;
    				break;
    		}
    		// XOR is its own inverse, so applying the same key at the same index restores the
    		// input char.
    		chars[i] = (char)(chars[i] ^ key);
    		i++;
    	} while (i < chars.length);
    	// Interning returns one shared instance for each distinct decoded value.
    	return new String(chars).intern();
    }
    
}

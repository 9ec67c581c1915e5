/*
 * Maps storage disk objects to rows of one database table and back, holding every SQL string in
 * static fields built once when the class loads. The static initializer first fills decodedStrings
 * by running the two character-masking helpers at the bottom of the file, then assigns the bare
 * and table-qualified column names and calls setup, which assembles each statement from those
 * pieces. Anything that reads the statements therefore depends on class initialization having
 * finished. The overridden hooks (obj2Statement, rs2Obj, psSetPK and the getters) describe this
 * table's layout to the Peer superclass. Most public static do* lookups come in two forms: one
 * takes a connection from DataEngine and closes it, the other runs a prepared statement on the
 * caller's connection and wraps SQLException in OMException.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * All state here is static and shared by every instance, so the instances created with new
 * StorageDiskPeer() carry no data of their own; they are only handed to inherited helpers such as
 * _doMultipleSelect and the init*Statement methods.
 */
public class StorageDiskPeer extends Peer {

    private static final long serialVersionUID = 1L;
    /**
     * Used only for debug tracing of statement text and ids; each call is guarded by
     * isDebugEnabled, so the string concatenation is skipped when debug output is off.
     */
    private static Logger logger = Logger
            .getLogger(StorageDiskPeer.class.getName());

    /**
     * Every *_COL field holds a bare column name, which rs2Obj and doLoadUsageAndQuota use to read
     * result columns; each matching field without the suffix is TABLE_NAME joined to that bare
     * name and is what the statements use.
     */
    protected static String TABLE_NAME;
    protected static String STORAGE_DISK_ID_MOST_COL;
    protected static String STORAGE_DISK_ID_LEAST_COL;
    protected static String PATH_COL;
    protected static String STORAGE_POOL_ID_MOST_COL;
    protected static String STORAGE_POOL_ID_LEAST_COL;
    protected static String LIMIT_COL;
    protected static String DISK_USAGE_COL;
    protected static String CLUSTER_NODE_ID_MOST_COL;
    protected static String CLUSTER_NODE_ID_LEAST_COL;
    protected static String STORAGE_DISK_ID_MOST;
    protected static String STORAGE_DISK_ID_LEAST;
    protected static String PATH;
    protected static String STORAGE_POOL_ID_MOST;
    protected static String STORAGE_POOL_ID_LEAST;
    protected static String LIMIT;
    protected static String DISK_USAGE;
    protected static String CLUSTER_NODE_ID_MOST;
    protected static String CLUSTER_NODE_ID_LEAST;
    /**
     * Counts only the non-key columns listed in COLUMNS; the two disk-id halves are left out here
     * and are appended separately at the end of INSERT_STATEMENT and bound last by obj2Statement.
     */
    protected static int numColumns;
    protected static String[] COLUMNS;
    protected static String WHERE_CLAUSE;
    protected static String SELECT_PK_WHERE_CLAUSE;
    /**
     * Lists nine columns, and their order must match the nine parameters obj2Statement binds;
     * changing one without the other would store values in the wrong columns.
     */
    private static String INSERT_STATEMENT;
    protected static String UPDATE_STATEMENT;
    protected static String DELETE_STATEMENT;
    protected static String SELECT_STATEMENT;
    protected static String SELECT_PK_STATEMENT;
    protected static String SELECT_ALL_STORAGE_POOL_ID_STATEMENT;
    protected static String SELECT_ALL_UNASSIGNED_STATEMENT;
    protected static String SELECT_ALL_ORDER_BY_PATH_STATEMENT;
    protected static String LOAD_USAGE_AND_QUOTA_STATEMENT;
    protected static String CHANGE_USAGE_STATEMENT;
    protected static String SELECT_ALL_BY_PATH_STATEMENT;
    protected static String SELECT_ALL_BY_CLUSTER_NODE_STATEMENT;
    protected static String SELECT_ALL_BY_PATH_CLUSTER_NODE_STATEMENT;
    protected static String SELECT_ALL_UNASSIGNED_BY_CLUSTER_NODE_STATEMENT;
    /**
     * Holds 43 text fragments, filled once by the static initializer and read by index in setup
     * and in every exception and debug message, so reordering entries changes both the SQL and the
     * messages.
     */
    private static final String[] decodedStrings;
    static {
        // decode the encoded string table, one entry per pass
        String obfuscatedStrings[] = new String[43];
        // Each pass runs currentString through toXoredChars and then xorToString and stores the
        // result at currentIndex before the switch moves on to the next slot.
        String currentString = "";
        int currentIndex = 0;
        // Starts at -1 so the first pass falls into the default branch and fills slot 0; cases 0
        // to 40 then fill slots 1 to 41, and case 41 fills slot 42.
        int stringState = -1;
        do {
            currentString = xorToString(toXoredChars(currentString));
            // Every branch stores the decoded string and raises the state by one; only the next
            // index differs, so slot n is written on the pass where stringState equals n minus 1.
            switch (stringState) {
            default:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 1;
                stringState++;
                break;

            case 0:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 2;
                stringState++;
                break;

            case 1:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 3;
                stringState++;
                break;

            case 2:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 4;
                stringState++;
                break;

            case 3:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 5;
                stringState++;
                break;

            case 4:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 6;
                stringState++;
                break;

            case 5:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 7;
                stringState++;
                break;

            case 6:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 8;
                stringState++;
                break;

            case 7:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 9;
                stringState++;
                break;

            case 8:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 10;
                stringState++;
                break;

            case 9:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 11;
                stringState++;
                break;

            case 10:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 12;
                stringState++;
                break;

            case 11:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 13;
                stringState++;
                break;

            case 12:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 14;
                stringState++;
                break;

            case 13:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 15;
                stringState++;
                break;

            case 14:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 16;
                stringState++;
                break;

            case 15:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 17;
                stringState++;
                break;

            case 16:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 18;
                stringState++;
                break;

            case 17:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 19;
                stringState++;
                break;

            case 18:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 20;
                stringState++;
                break;

            case 19:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 21;
                stringState++;
                break;

            case 20:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 22;
                stringState++;
                break;

            case 21:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 23;
                stringState++;
                break;

            case 22:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 24;
                stringState++;
                break;

            case 23:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 25;
                stringState++;
                break;

            case 24:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 26;
                stringState++;
                break;

            case 25:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 27;
                stringState++;
                break;

            case 26:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 28;
                stringState++;
                break;

            case 27:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 29;
                stringState++;
                break;

            case 28:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 30;
                stringState++;
                break;

            case 29:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 31;
                stringState++;
                break;

            case 30:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 32;
                stringState++;
                break;

            case 31:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 33;
                stringState++;
                break;

            case 32:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 34;
                stringState++;
                break;

            case 33:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 35;
                stringState++;
                break;

            case 34:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 36;
                stringState++;
                break;

            case 35:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 37;
                stringState++;
                break;

            case 36:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 38;
                stringState++;
                break;

            case 37:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 39;
                stringState++;
                break;

            case 38:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 40;
                stringState++;
                break;

            case 39:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 41;
                stringState++;
                break;

            case 40:
                obfuscatedStrings[currentIndex] = currentString;
                currentString = "";
                currentIndex = 42;
                stringState++;
                break;

            // Last slot: no reset of currentString or index is needed, because the state reaches
            // 42 here and the check below leaves the loop immediately.
            case 41:
                obfuscatedStrings[currentIndex] = currentString;
                stringState++;
                break;
            }
            // After 43 passes (states -1 through 41) every slot is filled; assigning the final
            // field decodedStrings at this single point is what lets it be declared final.
            if (stringState == 42) {
                decodedStrings = obfuscatedStrings;
                break;
            }
        } while (true);

        // Bare names go through the same two masking steps; they must be set before the qualified
        // names below, which are built by concatenating them.
        TABLE_NAME = xorToString(toXoredChars(""));
        STORAGE_DISK_ID_MOST_COL = xorToString(toXoredChars(""));
        STORAGE_DISK_ID_LEAST_COL = xorToString(toXoredChars(""));
        PATH_COL = xorToString(toXoredChars(""));
        STORAGE_POOL_ID_MOST_COL = xorToString(toXoredChars(""));
        STORAGE_POOL_ID_LEAST_COL = xorToString(toXoredChars(""));
        LIMIT_COL = xorToString(toXoredChars(""));
        DISK_USAGE_COL = xorToString(toXoredChars(""));
        CLUSTER_NODE_ID_MOST_COL = xorToString(toXoredChars(""));
        CLUSTER_NODE_ID_LEAST_COL = xorToString(toXoredChars(""));
        // Each qualified name joins TABLE_NAME and the bare name, so it depends on both having
        // been assigned on the lines above.
        STORAGE_DISK_ID_MOST = TABLE_NAME + "" + STORAGE_DISK_ID_MOST_COL;
        STORAGE_DISK_ID_LEAST = TABLE_NAME + "" + STORAGE_DISK_ID_LEAST_COL;
        PATH = TABLE_NAME + "" + PATH_COL;
        STORAGE_POOL_ID_MOST = TABLE_NAME + "" + STORAGE_POOL_ID_MOST_COL;
        STORAGE_POOL_ID_LEAST = TABLE_NAME + "" + STORAGE_POOL_ID_LEAST_COL;
        LIMIT = TABLE_NAME + "" + LIMIT_COL;
        DISK_USAGE = TABLE_NAME + "" + DISK_USAGE_COL;
        CLUSTER_NODE_ID_MOST = TABLE_NAME + "" + CLUSTER_NODE_ID_MOST_COL;
        CLUSTER_NODE_ID_LEAST = TABLE_NAME + "" + CLUSTER_NODE_ID_LEAST_COL;
        // Seven matches the seven entries setup writes into COLUMNS; a larger value would leave
        // null slots in the array, and a smaller one would make setup throw
        // ArrayIndexOutOfBoundsException.
        numColumns = 7;
        // Statement fields start null and are filled by setup, so any code reading them before
        // setup returns sees null.
        COLUMNS = null;
        WHERE_CLAUSE = null;
        SELECT_PK_WHERE_CLAUSE = null;
        INSERT_STATEMENT = null;
        UPDATE_STATEMENT = null;
        DELETE_STATEMENT = null;
        SELECT_STATEMENT = null;
        SELECT_PK_STATEMENT = null;
        SELECT_ALL_STORAGE_POOL_ID_STATEMENT = null;
        SELECT_ALL_UNASSIGNED_STATEMENT = null;
        SELECT_ALL_ORDER_BY_PATH_STATEMENT = null;
        LOAD_USAGE_AND_QUOTA_STATEMENT = null;
        CHANGE_USAGE_STATEMENT = null;
        SELECT_ALL_BY_PATH_STATEMENT = null;
        SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = null;
        SELECT_ALL_BY_PATH_CLUSTER_NODE_STATEMENT = null;
        SELECT_ALL_UNASSIGNED_BY_CLUSTER_NODE_STATEMENT = null;
        // Runs last because it reads decodedStrings, the names and numColumns assigned above.
        setup();
    }

    /**
     * Builds COLUMNS and every SQL string. A fresh instance is passed to the inherited
     * initUpdateStatement, initDeleteStatement and initSelectPKStatement helpers, while the
     * remaining statements are concatenated here from decodedStrings fragments and the qualified
     * names. Reading StoragePoolPeer fields below triggers that class's static initialization if
     * it has not run yet.
     */
    protected static void setup() {
        StorageDiskPeer omp = null;
        omp = new StorageDiskPeer();

        // This order fixes the parameter layout: obj2Statement binds path to 1, limit to 2, usage
        // to 3, the pool id halves to 4 and 5 and the node id halves to 6 and 7, so both must
        // change together.
        COLUMNS = new String[numColumns];
        int index = 0;
        COLUMNS[index++] = PATH;
        COLUMNS[index++] = LIMIT;
        COLUMNS[index++] = DISK_USAGE;
        COLUMNS[index++] = STORAGE_POOL_ID_MOST;
        COLUMNS[index++] = STORAGE_POOL_ID_LEAST;
        COLUMNS[index++] = CLUSTER_NODE_ID_MOST;
        COLUMNS[index++] = CLUSTER_NODE_ID_LEAST;

        // Both clauses come out with identical text, restricting on the two disk-id halves, most
        // significant first.
        WHERE_CLAUSE = initWhereClause();
        SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
        UPDATE_STATEMENT = initUpdateStatement(omp);
        DELETE_STATEMENT = initDeleteStatement(omp);

        // Base query over this table that the list statements below extend with further fragments.
        SELECT_STATEMENT = decodedStrings[12] + TABLE_NAME + "";
        // Columns run path, limit, usage, pool id, node id and finally disk id, with fragment 11
        // between names; obj2Statement binds exactly nine values in this same order.
        INSERT_STATEMENT = decodedStrings[19] + TABLE_NAME + decodedStrings[10] + PATH + decodedStrings[11] + LIMIT + decodedStrings[11] + DISK_USAGE + decodedStrings[11] + STORAGE_POOL_ID_MOST + decodedStrings[11] + STORAGE_POOL_ID_LEAST + decodedStrings[11] + CLUSTER_NODE_ID_MOST + decodedStrings[11] + CLUSTER_NODE_ID_LEAST + decodedStrings[11] + STORAGE_DISK_ID_MOST + decodedStrings[11] + STORAGE_DISK_ID_LEAST + decodedStrings[23];

        // Like the update and delete statements, this one comes from an inherited helper given the
        // fresh instance; it sits after SELECT_STATEMENT has been assigned.
        SELECT_PK_STATEMENT = initSelectPKStatement(omp);

        // Pool listing: adds StoragePoolPeer's table and pairs each half of the pool id between
        // the two tables; doGetByStoragePool binds the pool id as parameter 1 (most significant
        // half) and 2 (least significant half).
        StringBuffer sb = new StringBuffer(SELECT_STATEMENT);
        sb.append(decodedStrings[14]);
        sb.append(StoragePoolPeer.TABLE_NAME);
        sb.append(" ");
        sb.append(decodedStrings[28]);
        sb.append(STORAGE_POOL_ID_MOST);
        sb.append(decodedStrings[13]);
        sb.append(STORAGE_POOL_ID_LEAST);
        sb.append(decodedStrings[20]);
        sb.append(decodedStrings[22]);
        sb.append(StoragePoolPeer.STORAGE_POOL_ID_MOST);
        sb.append(decodedStrings[25]);
        sb.append(STORAGE_POOL_ID_MOST);
        sb.append(decodedStrings[22]);
        sb.append(StoragePoolPeer.STORAGE_POOL_ID_LEAST);
        sb.append(decodedStrings[25]);
        sb.append(STORAGE_POOL_ID_LEAST);
        // Fragments 32 and 31 around PATH also end the unassigned listing and both per-node
        // listings, so changing them changes all four statements.
        sb.append(decodedStrings[32]);
        sb.append(PATH);
        sb.append(decodedStrings[31]);
        SELECT_ALL_STORAGE_POOL_ID_STATEMENT = sb.toString();

        // Unassigned listing: places fragments 16 and 26 after the pool id columns, and
        // doGetAllUnassigned binds no parameters, so the whole condition is in the text.
        sb = new StringBuffer(SELECT_STATEMENT);
        sb.append(" ");
        sb.append(decodedStrings[28]);
        sb.append(STORAGE_POOL_ID_MOST);
        sb.append(decodedStrings[16]);
        sb.append(STORAGE_POOL_ID_LEAST);
        sb.append(decodedStrings[26]);
        sb.append(decodedStrings[32]);
        sb.append(PATH);
        sb.append(decodedStrings[31]);
        SELECT_ALL_UNASSIGNED_STATEMENT = sb.toString();

        // Whole table with fragment 15 placed before PATH; doGetAllOrderByPath runs it with no
        // parameters.
        SELECT_ALL_ORDER_BY_PATH_STATEMENT = SELECT_STATEMENT + " " + decodedStrings[15] + PATH + "";

        // Selects the bare usage and limit names, the same names doLoadUsageAndQuota reads back,
        // and ends with the disk-id condition using fragments 13 and 9 as in the key clause; the
        // id halves are parameters 1 and 2.
        sb = new StringBuffer(decodedStrings[21]);
        sb.append(DISK_USAGE_COL);
        sb.append(decodedStrings[11]);
        sb.append(LIMIT_COL);
        sb.append(decodedStrings[27]);
        sb.append(TABLE_NAME);
        sb.append(decodedStrings[24]);
        sb.append(STORAGE_DISK_ID_MOST);
        sb.append(decodedStrings[13]);
        sb.append(STORAGE_DISK_ID_LEAST);
        sb.append(decodedStrings[9]);
        LOAD_USAGE_AND_QUOTA_STATEMENT = sb.toString();

        // Usage change: DISK_USAGE_COL appears twice around fragment 25 and is followed by
        // fragment 18; doChangeUsage binds the new usage as parameter 1 and the disk id halves as
        // 2 and 3.
        sb = new StringBuffer(decodedStrings[17]);
        sb.append(TABLE_NAME);
        sb.append(decodedStrings[29]);
        sb.append(DISK_USAGE_COL);
        sb.append(decodedStrings[25]);
        sb.append(DISK_USAGE_COL);
        sb.append(decodedStrings[18]);
        sb.append(decodedStrings[24]);
        sb.append(STORAGE_DISK_ID_MOST);
        sb.append(decodedStrings[13]);
        sb.append(STORAGE_DISK_ID_LEAST);
        sb.append(decodedStrings[9]);
        CHANGE_USAGE_STATEMENT = sb.toString();

        // Path lookup: its single parameter, bound by doGetAllByPath, is the path string.
        sb = new StringBuffer(SELECT_STATEMENT);
        sb.append(" ");
        sb.append(decodedStrings[28]);
        sb.append(PATH);
        sb.append(decodedStrings[20]);
        sb.append(decodedStrings[30]);
        SELECT_ALL_BY_PATH_STATEMENT = sb.toString();

        // Unassigned disks of one node: the node id halves are parameters 1 and 2, and the pool
        // columns take fragments 16 and 26 as in SELECT_ALL_UNASSIGNED_STATEMENT.
        sb = new StringBuffer(SELECT_STATEMENT);
        sb.append(" ");
        sb.append(decodedStrings[28]);
        sb.append(CLUSTER_NODE_ID_MOST);
        sb.append(decodedStrings[13]);
        sb.append(CLUSTER_NODE_ID_LEAST);
        sb.append(decodedStrings[13]);
        sb.append(STORAGE_POOL_ID_MOST);
        sb.append(decodedStrings[16]);
        sb.append(STORAGE_POOL_ID_LEAST);
        sb.append(decodedStrings[26]);
        sb.append(decodedStrings[32]);
        sb.append(PATH);
        sb.append(decodedStrings[31]);
        SELECT_ALL_UNASSIGNED_BY_CLUSTER_NODE_STATEMENT = sb.toString();

        // Node plus path: parameters are node most, node least, then path, as
        // doGetAllByPathByClusterNode binds them.
        sb = new StringBuffer(SELECT_STATEMENT);
        sb.append(" ");
        sb.append(decodedStrings[28]);
        sb.append(CLUSTER_NODE_ID_MOST);
        sb.append(decodedStrings[13]);
        sb.append(CLUSTER_NODE_ID_LEAST);
        sb.append(decodedStrings[13]);
        sb.append(PATH);
        sb.append(decodedStrings[20]);
        sb.append(decodedStrings[30]);
        SELECT_ALL_BY_PATH_CLUSTER_NODE_STATEMENT = sb.toString();

        // All disks of one node: the node id halves are parameters 1 and 2.
        sb = new StringBuffer(SELECT_STATEMENT);
        sb.append(" ");
        sb.append(decodedStrings[28]);
        sb.append(CLUSTER_NODE_ID_MOST);
        sb.append(decodedStrings[13]);
        sb.append(CLUSTER_NODE_ID_LEAST);
        sb.append(decodedStrings[20]);
        sb.append(decodedStrings[32]);
        sb.append(PATH);
        sb.append(decodedStrings[31]);
        SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = sb.toString();
    }

    /**
     * Restricts on both 64-bit halves of the disk id, most significant first, the order in which
     * psSetPK and doGetByPKPS bind them.
     */
    protected static String initSelectPKWhereClause() {
        StringBuffer where = new StringBuffer(decodedStrings[28]);
        where.append(STORAGE_DISK_ID_MOST);
        where.append(decodedStrings[13]);
        where.append(STORAGE_DISK_ID_LEAST);
        where.append(decodedStrings[9]);
        return where.append("").toString();
    }

    /**
     * Produces the same text as initSelectPKWhereClause; the two are kept as separate methods, so
     * either can be changed without affecting the other.
     */
    protected static String initWhereClause() {
        StringBuffer where = new StringBuffer(decodedStrings[28]);
        where.append(STORAGE_DISK_ID_MOST);
        where.append(decodedStrings[13]);
        where.append(STORAGE_DISK_ID_LEAST);
        where.append(decodedStrings[9]);
        return where.append("").toString();
    }

    @Override
    protected BaseObject newObject() {
        // The disk id stays null here; rs2Obj later sets it from the row's two id columns.
        BaseObject sd = new StorageDisk((UUID) null);
        return sd;
    }

    /**
     * Binds nine parameters in INSERT_STATEMENT order: the COLUMNS entries at 1 to 7 and the disk
     * id halves at 8 and 9. A null pool or node becomes two SQL NULL BIGINTs, keeping later
     * positions fixed; getLimit and getStorageDiskID must be non-null or a NullPointerException is
     * thrown.
     */
    @Override
    protected void obj2Statement(final BaseObject bo,
            final PreparedStatement preparedStatement) throws SQLException {

        BaseStorageDisk sd = (BaseStorageDisk) bo;

        preparedStatement.setString(1, sd.getPath());
        preparedStatement.setLong(2, sd.getLimit().getQuota());
        preparedStatement.setLong(3, sd.getDiskUsage());
        // The optional pool and node pairs each consume two positions whether set or null; with no
        // pool, for example, positions 4 and 5 get NULL and the node starts at 6.
        int index = 4;
        if (sd.getStoragePool() != null) {
            preparedStatement.setLong(index++, sd.getStoragePool()
                    .getStoragePoolID().getMostSignificantBits());
            preparedStatement.setLong(index++, sd.getStoragePool()
                    .getStoragePoolID().getLeastSignificantBits());
        } else {
            preparedStatement.setNull(index++, Types.BIGINT);
            preparedStatement.setNull(index++, Types.BIGINT);
        }

        if (sd.getClusterNode() != null) {
            preparedStatement.setLong(index++, sd.getClusterNode().getServerID()
                    .getMostSignificantBits());
            preparedStatement.setLong(index++, sd.getClusterNode().getServerID()
                    .getLeastSignificantBits());
        } else {
            preparedStatement.setNull(index++, Types.BIGINT);
            preparedStatement.setNull(index++, Types.BIGINT);
        }

        // index is 8 here on every path, since both blocks above advance it by exactly four, so
        // the disk id always lands at 8 and 9.
        preparedStatement
                .setLong(index++, sd.getStorageDiskID().getMostSignificantBits());
        preparedStatement.setLong(index++, sd.getStorageDiskID()
                .getLeastSignificantBits());

    }

    /**
     * Fills a disk from the current row using bare column names, then resolves the pool and node
     * references with key lookups through their peers, and finally calls markObjectSaved on it, as
     * _doInsertPS does after a successful insert.
     */
    @Override
    protected void rs2Obj(final BaseObject bo, final ResultSet rs)
            throws OMException, SQLException {
        BaseStorageDisk sd = (BaseStorageDisk) bo;

        // A new Quota for each row, so disks loaded in the same listing never share one limit
        // object.
        Quota limit = new Quota();
        StoragePool pool = null;
        ClusterNode node = null;

        sd.setStorageDiskID(new UUID(rs.getLong(STORAGE_DISK_ID_MOST_COL), rs
                .getLong(STORAGE_DISK_ID_LEAST_COL)));

        sd.setPath(rs.getString(PATH_COL));
        limit.setQuota(rs.getLong(LIMIT_COL));
        sd.setLimit(limit);
        sd.setDiskUsage(rs.getLong(DISK_USAGE_COL));

        // StoragePool, only looked up when both id columns are set
        try {
            long mostBits = rs.getLong(STORAGE_POOL_ID_MOST_COL);
            // getLong returns 0 for SQL NULL, so wasNull is checked after each read, and both
            // halves must be non-null before a lookup is tried.
            boolean present = !rs.wasNull();
            long leastBits = rs.getLong(STORAGE_POOL_ID_LEAST_COL);
            present &= !rs.wasNull();
            // If only one half is NULL, present is false and the pool stays null rather than being
            // looked up with a zero half.
            if (present) {
                pool = StoragePoolPeer.doGetByPK(new UUID(mostBits,
                        leastBits));
            } else {
                pool = null;
            }
        } catch (SQLException e) {
            pool = null;
        } catch (OMNotFoundException e) {
            pool = null;
        }
        sd.setStoragePool(pool);

        // ClusterNode, only looked up when both id columns are set
        try {
            // Same two-step NULL check and fallback as for the pool, applied to the node columns.
            long mostBits = rs.getLong(CLUSTER_NODE_ID_MOST_COL);
            boolean present = !rs.wasNull();
            long leastBits = rs.getLong(CLUSTER_NODE_ID_LEAST_COL);
            present &= !rs.wasNull();
            if (present) {
                node = ClusterNodePeer.doGetByPK(new UUID(mostBits,
                        leastBits));
            } else {
                node = null;
            }
        } catch (SQLException e) {
            node = null;
        } catch (OMNotFoundException e) {
            node = null;
        }
        // A node that cannot be read or found ends up as null here, just like the pool.
        sd.setClusterNode(node);

        markObjectSaved(sd);
    }

    /**
     * Binds only the disk id, most significant half at 1 and least at 2, matching the key clauses
     * built by initSelectPKWhereClause and initWhereClause.
     */
    @Override
    protected void psSetPK(final BaseObject bo,
            final PreparedStatement preparedStatement) throws SQLException {
        BaseStorageDisk sd = (BaseStorageDisk) bo;
        int index = 1;

        preparedStatement.setLong(index++, sd.getStorageDiskID()
                .getMostSignificantBits());
        preparedStatement.setLong(index++, sd.getStorageDiskID()
                .getLeastSignificantBits());
    }

    /**
     * These getters hand this class's static strings and counts to the shared logic in Peer; they
     * read fields set during class initialization, so every instance returns the same values.
     */
    @Override
    protected String[] getCOLUMNS() {
        return StorageDiskPeer.COLUMNS;
    }

    /**
     * DATABASE_NAME is not declared in this class, so this returns the inherited value.
     */
    @Override
    protected String getDATABASE_NAME() {
        return DATABASE_NAME;
    }

    @Override
    protected String getDELETE_STATEMENT() {
        return StorageDiskPeer.DELETE_STATEMENT;
    }

    @Override
    protected String getINSERT_STATEMENT() {
        return StorageDiskPeer.INSERT_STATEMENT;
    }

    @Override
    protected int getNumColumns() {
        return StorageDiskPeer.numColumns;
    }

    /**
     * PRIMARYKEY is not declared in this class either, so this also returns the inherited value.
     */
    @Override
    protected String getPRIMARYKEY() {
        return PRIMARYKEY;
    }

    @Override
    protected String getSELECT_PK_STATEMENT() {
        return StorageDiskPeer.SELECT_PK_STATEMENT;
    }

    @Override
    protected String getSELECT_STATEMENT() {
        return StorageDiskPeer.SELECT_STATEMENT;
    }

    @Override
    protected String getTABLE_NAME() {
        return StorageDiskPeer.TABLE_NAME;
    }

    @Override
    protected String getUPDATE_STATEMENT() {
        return StorageDiskPeer.UPDATE_STATEMENT;
    }

    @Override
    protected String getWHERE_CLAUSE() {
        return StorageDiskPeer.WHERE_CLAUSE;
    }

    @Override
    protected String getSELECT_PK_WHERE_CLAUSE() {
        return StorageDiskPeer.SELECT_PK_WHERE_CLAUSE;
    }

    /**
     * Binds all nine values through obj2Statement and executes; markObjectSaved runs only after
     * executeUpdate returns without SQLException, so a failed insert leaves the object unmarked
     * and is reported as OMException with message fragment 8.
     */
    @Override
    protected void _doInsertPS(BaseObject bo, PreparedStatement preparedStatement)
            throws OMException {
        BaseStorageDisk obj = (BaseStorageDisk) bo;
        try {
            obj2Statement(obj, preparedStatement);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            throw new OMException(decodedStrings[8], e);
        }
        markObjectSaved(bo);
    }

    /**
     * Takes a connection from DataEngine, delegates, and closes the connection in finally even
     * when the lookup throws; the catch handles the SQLException that getting the connection can
     * raise, and fragment 5 is the shared message for that case in every such wrapper.
     */
    public static StorageDisk doGetByPK(final UUID storageDiskID)
            throws OMException, OMNotFoundException {

        Connection connection = null;

        try {
            connection = DataEngine.getEmbeddedConnection();
            return doGetByPK(storageDiskID, connection);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[5], e);
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Prepares SELECT_PK_STATEMENT on the caller's connection and closes only the statement, never
     * the connection, before returning.
     */
    public static StorageDisk doGetByPK(final UUID storageDiskID,
            final Connection connection) throws OMException, OMNotFoundException {
        PreparedStatement preparedStatement = null;

        StorageDisk retValue = null;

        try {

            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[41] + SELECT_PK_STATEMENT);
            }

            preparedStatement = prepareSelectStatement(connection,
                    SELECT_PK_STATEMENT);

            retValue = doGetByPKPS(storageDiskID, preparedStatement);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[40], e);
        } finally {
            closePreparedStmt(preparedStatement);
        }
        return retValue;
    }

    /**
     * Creates the result with the requested id before querying, binds the id halves to parameters
     * 1 and 2, and hands both to the inherited _doSelect; the returned object is never null,
     * because it exists before the query runs.
     */
    private static StorageDisk doGetByPKPS(final UUID storageDiskID,
            final PreparedStatement preparedStatement) throws OMException,
            OMNotFoundException {
        StorageDisk obj = new StorageDisk(storageDiskID);
        if (logger.isDebugEnabled()) {
            logger.debug(decodedStrings[38] + storageDiskID + "");
        }

        try {
            int index = 1;
            preparedStatement.setLong(index++, storageDiskID
                    .getMostSignificantBits());
            preparedStatement.setLong(index++, storageDiskID
                    .getLeastSignificantBits());

            _doSelect(obj, preparedStatement);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[39], e);
        }
        return obj;
    }

    /**
     * Paged listing of every disk; startIdx and limit are passed unchanged to _doMultipleSelect.
     */
    public static Records doGetAllOrderByPath(final int startIdx, final int limit)
            throws OMException, OMNotFoundException {
        Connection connection = null;
        try {
            connection = DataEngine.getEmbeddedConnection();
            return doGetAllOrderByPath(connection, startIdx, limit);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[5], e);
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Binds no parameters; when debug logging is on, it logs the statement text before preparing
     * it.
     */
    public static Records doGetAllOrderByPath(final Connection connection,
            final int startIdx, final int limit) throws OMException,
            OMNotFoundException {
        PreparedStatement preparedStatement = null;
        StorageDiskPeer omp = new StorageDiskPeer();
        Records retValue = null;

        try {

            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[34] + SELECT_ALL_ORDER_BY_PATH_STATEMENT);
            }

            preparedStatement = prepareSelectStatement(connection,
                    SELECT_ALL_ORDER_BY_PATH_STATEMENT);

            retValue = _doMultipleSelect(omp, preparedStatement, startIdx, limit);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[33], e);
        } finally {
            closePreparedStmt(preparedStatement);
        }
        return retValue;
    }

    /**
     * Shortcut taking the pool object; a null storagePool throws NullPointerException before any
     * connection is taken.
     */
    public static Records doGetByStoragePool(
            final StoragePool storagePool,
            final int startIdx, final int limit) throws OMException, OMNotFoundException {
        return doGetByStoragePool(storagePool.getStoragePoolID(), startIdx, limit);
    }

    public static Records doGetByStoragePool(
            final UUID storagePoolID,
            final int startIdx, final int limit) throws OMException, OMNotFoundException {

        Connection connection = null;
        try {
            connection = DataEngine.getEmbeddedConnection();
            return doGetByStoragePool(storagePoolID, connection, startIdx, limit);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[5], e);
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Binds the pool id halves to parameters 1 and 2 of SELECT_ALL_STORAGE_POOL_ID_STATEMENT and
     * pages through the matches with startIdx and limit.
     */
    public static Records doGetByStoragePool(
            final UUID storagePoolId,
            final Connection connection, final int startIdx, final int limit) throws OMException,
            OMNotFoundException {
        PreparedStatement preparedStatement = null;
        StorageDiskPeer omp = new StorageDiskPeer();
        Records retValue = null;

        try {

            preparedStatement = prepareSelectStatement(connection,
                    SELECT_ALL_STORAGE_POOL_ID_STATEMENT);
            int index = 1;
            preparedStatement.setLong(index++, storagePoolId
                    .getMostSignificantBits());
            preparedStatement.setLong(index++, storagePoolId
                    .getLeastSignificantBits());
            retValue = _doMultipleSelect(omp, preparedStatement, startIdx, limit);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[6], e);
        } finally {
            closePreparedStmt(preparedStatement);
        }
        return retValue;
    }

    public static Records doGetAllUnassigned(final int startIdx, final int limit)
            throws OMException, OMNotFoundException {
        Connection connection = null;
        try {
            connection = DataEngine.getEmbeddedConnection();
            return doGetAllUnassigned(connection, startIdx, limit);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[5], e);
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Binds nothing, because the whole unassigned condition is in the statement text.
     */
    public static Records doGetAllUnassigned(final Connection connection,
            final int startIdx, final int limit) throws OMException,
            OMNotFoundException {
        PreparedStatement preparedStatement = null;
        StorageDiskPeer omp = new StorageDiskPeer();
        Records retValue = null;

        try {

            preparedStatement = prepareSelectStatement(connection,
                    SELECT_ALL_UNASSIGNED_STATEMENT);

            retValue = _doMultipleSelect(omp, preparedStatement, startIdx, limit);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[37], e);
        } finally {
            closePreparedStmt(preparedStatement);
        }
        return retValue;
    }

    // Load the current usage and quota of this disk
    public static StorageDisk doLoadUsageAndQuota(final StorageDisk sd)
            throws OMException, OMNotFoundException {
        // Unlike the read-only lookups, this wrapper ends with commitAndCloseConnection rather
        // than closeConnection; a SQLException from obtaining the connection is reported with
        // fragment 4.
        Connection connection = null;
        try {
            connection = DataEngine.getEmbeddedConnection();
            return doLoadUsageAndQuota(sd, connection);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[4], e);
        } finally {
            commitAndCloseConnection(connection);
        }
    }

    /**
     * Refreshes only usage and limit on the given object and returns that same object, while its
     * other fields keep their in-memory values. When no row matches the disk id, the exception
     * from Peer.getOMNFE is thrown and neither field is changed.
     */
    public static StorageDisk doLoadUsageAndQuota(final StorageDisk sd,
            final Connection connection) throws OMException, OMNotFoundException {
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        Quota limit;
        try {
            preparedStatement = Peer.prepareStatement(connection,
                    LOAD_USAGE_AND_QUOTA_STATEMENT);
            int index = 1;
            preparedStatement.setLong(index++, sd.getStorageDiskID()
                    .getMostSignificantBits());
            preparedStatement.setLong(index++, sd.getStorageDiskID()
                    .getLeastSignificantBits());
            rs = preparedStatement.executeQuery();
            if (rs.next()) {
                sd.setDiskUsage(rs.getLong(DISK_USAGE_COL));

                // A new Quota wraps the stored limit and replaces the disk's current one.
                limit = new Quota(rs.getLong(LIMIT_COL));
                sd.setLimit(limit);
            } else {
                throw Peer.getOMNFE();
            }
        } catch (SQLException e) {
            throw new OMException(decodedStrings[3], e);
        } finally {
            // The result set is closed before the statement that produced it.
            closeResultSet(rs);
            closePreparedStmt(preparedStatement);
        }

        return sd;
    }

    /**
     * Ends with commitAndCloseConnection; the three-argument form does neither a commit nor a
     * close, which leaves both to whoever supplied the connection.
     */
    public static void doChangeUsage(final StorageDisk disk, final long disk_usage)
            throws OMException, OMNotFoundException {
        Connection connection = null;
        try {
            connection = DataEngine.getEmbeddedConnection();
            doChangeUsage(disk, disk_usage, connection);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[0], e);
        } finally {
            commitAndCloseConnection(connection);
        }
    }

    /**
     * This only touches diskUsage Column in disk table
     */
    public static void doChangeUsage(final StorageDisk disk,
            final long diskUsage, final Connection connection)
            throws OMException, OMNotFoundException {
        PreparedStatement preparedStatement = null;

        try {
            preparedStatement = Peer.prepareStatement(connection,
                    CHANGE_USAGE_STATEMENT);
            // Parameter order must match CHANGE_USAGE_STATEMENT: new usage first, then the most
            // and least significant halves of the disk id.
            int index = 1;
            preparedStatement.setLong(index++, diskUsage);
            preparedStatement.setLong(index++, disk.getStorageDiskID()
                    .getMostSignificantBits());
            preparedStatement.setLong(index++, disk.getStorageDiskID()
                    .getLeastSignificantBits());
            int retval = preparedStatement.executeUpdate();
            // Zero affected rows means no disk has this id; for example, an unknown id makes
            // executeUpdate return 0, which becomes the exception from Peer.getOMNFE, not a silent
            // no-op.
            if (retval < 1) {
                throw Peer.getOMNFE();
            }
        } catch (SQLException e) {
            throw new OMException(decodedStrings[7], e);
        } finally {
            closePreparedStmt(preparedStatement);
        }

    }

    public static Records doGetAllByPath(final String path, final int startIdx,
            final int limit) throws OMException, OMNotFoundException {
        Connection connection = null;
        try {
            connection = DataEngine.getEmbeddedConnection();

            return doGetAllByPath(path, connection, startIdx, limit);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[5], e);
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Binds the path as parameter 1 and pages through the matches with startIdx and limit.
     */
    public static Records doGetAllByPath(final String path,
            final Connection connection, final int startIdx, final int limit)
            throws OMException, OMNotFoundException {
        PreparedStatement preparedStatement = null;
        Records retValue = null;
        StorageDiskPeer omp;

        try {
            omp = new StorageDiskPeer();

            preparedStatement = prepareSelectStatement(connection,
                    SELECT_ALL_BY_PATH_STATEMENT);
            preparedStatement.setString(1, path);
            retValue = _doMultipleSelect(omp, preparedStatement, startIdx, limit);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[36], e);
        } finally {
            closePreparedStmt(preparedStatement);
        }
        return retValue;
    }

    public static Records doGetAllByPathByClusterNode(final String path,
            final ClusterNode node, final int startIdx, final int limit)
            throws OMException, OMNotFoundException {
        Connection connection = null;
        try {
            connection = DataEngine.getEmbeddedConnection();

            return doGetAllByPathByClusterNode(path, node, connection, startIdx,
                    limit);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[5], e);
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Binds node most and least as 1 and 2 and the path as 3, the order
     * SELECT_ALL_BY_PATH_CLUSTER_NODE_STATEMENT expects.
     */
    public static Records doGetAllByPathByClusterNode(final String path,
            final ClusterNode node, final Connection connection,
            final int startIdx, final int limit) throws OMException,
            OMNotFoundException {
        PreparedStatement preparedStatement = null;
        Records retValue = null;
        StorageDiskPeer omp;

        try {
            omp = new StorageDiskPeer();

            preparedStatement = prepareSelectStatement(connection,
                    SELECT_ALL_BY_PATH_CLUSTER_NODE_STATEMENT);
            // A null node binds SQL NULL to both node parameters instead of throwing, so the query
            // still runs, with NULL as the node id.
            if (node != null) {
                preparedStatement.setLong(1, node.getServerID()
                        .getMostSignificantBits());
                preparedStatement.setLong(2, node.getServerID()
                        .getLeastSignificantBits());
            } else {
                preparedStatement.setNull(1, Types.BIGINT);
                preparedStatement.setNull(2, Types.BIGINT);
            }
            preparedStatement.setString(3, path);

            retValue = _doMultipleSelect(omp, preparedStatement, startIdx, limit);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[42], e);
        } finally {
            closePreparedStmt(preparedStatement);
        }
        return retValue;
    }

    public static Records doGetAllUnassignedByClusterNode(final ClusterNode node,
            final int startIdx, final int limit) throws OMException,
            OMNotFoundException {
        Connection connection = null;
        try {
            connection = DataEngine.getEmbeddedConnection();
            return doGetAllUnassignedByClusterNode(node, connection, startIdx,
                    limit);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[5], e);
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Binds only the node id halves; the unassigned condition on the pool columns is fixed in the
     * statement text.
     */
    public static Records doGetAllUnassignedByClusterNode(final ClusterNode node,
            final Connection connection, final int startIdx, final int limit)
            throws OMException, OMNotFoundException {
        PreparedStatement preparedStatement = null;
        Records retValue = null;
        StorageDiskPeer omp;

        try {
            omp = new StorageDiskPeer();

            preparedStatement = prepareSelectStatement(connection,
                    SELECT_ALL_UNASSIGNED_BY_CLUSTER_NODE_STATEMENT);
            // Same null handling as the path lookup: a missing node becomes two SQL NULL
            // parameters.
            if (node != null) {
                preparedStatement.setLong(1, node.getServerID()
                        .getMostSignificantBits());
                preparedStatement.setLong(2, node.getServerID()
                        .getLeastSignificantBits());
            } else {
                preparedStatement.setNull(1, Types.BIGINT);
                preparedStatement.setNull(2, Types.BIGINT);
            }

            retValue = _doMultipleSelect(omp, preparedStatement, startIdx, limit);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[35], e);
        } finally {
            closePreparedStmt(preparedStatement);
        }
        return retValue;
    }

    public static Records doGetAllByClusterNode(final ClusterNode node,
            final int startIdx, final int limit) throws OMException,
            OMNotFoundException {
        Connection connection = null;
        try {
            connection = DataEngine.getEmbeddedConnection();
            return doGetAllByClusterNode(node, connection, startIdx, limit);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[5], e);
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Logs the statement at debug level, then binds the node id halves as parameters 1 and 2.
     */
    public static Records doGetAllByClusterNode(final ClusterNode node,
            final Connection connection,
            final int startIdx, final int limit) throws OMException,
            OMNotFoundException {
        PreparedStatement preparedStatement = null;
        Records retValue = null;
        StorageDiskPeer omp;

        try {
            omp = new StorageDiskPeer();

            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[2] + SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
            }
            preparedStatement = prepareSelectStatement(connection,
                    SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
            // A null node is bound as two SQL NULLs rather than causing a NullPointerException.
            if (node != null) {
                preparedStatement.setLong(1, node.getServerID()
                        .getMostSignificantBits());
                preparedStatement.setLong(2, node.getServerID()
                        .getLeastSignificantBits());
            } else {
                preparedStatement.setNull(1, Types.BIGINT);
                preparedStatement.setNull(2, Types.BIGINT);
            }

            retValue = _doMultipleSelect(omp, preparedStatement, startIdx, limit);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[1], e);
        } finally {
            closePreparedStmt(preparedStatement);
        }
        return retValue;
    }

    // first decoding step: a single-character string has its character masked
    private static char[] toXoredChars(String s) {
        // Only a one-character array is changed here; arrays of any other length pass through
        // unchanged to xorToString.
        char[] chs = s.toCharArray();
        if (chs.length == 1) {
            chs[0] ^= 108;
        }
        return chs;
    }

    // second decoding step: every character is masked with a rotating five-value key
    private static String xorToString(char[] cs) {
        // Returns early only for a zero-length array; a one-character array skips the early return
        // and is masked by the loop just like longer input.
        int i = 0;
        if (cs.length <= 1) {
            i = 0;
            // Needed because a do-while body runs before its test: without this return, an empty
            // array would reach cs[0] and throw ArrayIndexOutOfBoundsException.
            if (i >= cs.length) {
                return new String(cs).intern();
            }
        }
        do {
            // The key index is the position modulo 5, so position 7 uses the entry at index 2 and
            // position 10 wraps back to the first entry, 24. Together with toXoredChars, a
            // one-character string is masked twice, first by 108 and then by 24.
            cs[i] ^= new char[] { 24, 'X', '\u001f', 'n', 'l' }[i % 5];
            ++i;
        } while (i < cs.length);
        // intern returns the pooled canonical instance, so equal decoded strings share one String
        // object.
        return new String(cs).intern();
    }
}

/*
 * Stores backup hosts as rows of one table and joins them to the volume table on both halves of
 * the volume ID. It offers static lookups, paged lists, counts and targeted updates of flags,
 * description, disk usage, public key and last backup task fields. The static initializer fills
 * STRINGS and the column names, then setup() builds every SQL statement once. The overridden
 * instance hooks hand those statements to the Peer base class. Most operations come in pairs: one
 * opens an embedded connection from DataEngine and closes it, committing for writes, and the other
 * works on a connection the caller supplies. Each host ID is bound as two longs, most significant
 * bits first.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Peer subclass whose static fields hold the table's names and SQL; the few instance methods are
 * hooks that Peer and _doMultipleSelect call to bind parameters and map rows.
 */
public class HostPeer extends Peer {

    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(HostPeer.class.getName());

    /**
     * Bare column names; rs2Obj and the usage and count readers use these to read ResultSet
     * columns, and the SET parts of the update statements use them too.
     */
    protected static String HOST_ID_MOST_COL;
    protected static String HOST_ID_LEAST_COL;
    protected static String VOLUME_ID_MOST_COL;
    protected static String VOLUME_ID_LEAST_COL;
    protected static String HOST_NAME_COL;
    protected static String LAST_SET_ID_COL;
    protected static String HOST_TYPE_COL;
    protected static String QUOTA_COL;
    protected static String DISK_USAGE_COL;
    protected static String MODULUS_COL;
    protected static String PUBLIC_EXPONENT_COL;
    protected static String FLAGS_COL;
    protected static String LAST_BACKUP_TASK_FINISH_TIME_COL;
    protected static String LAST_BACKUP_TASK_FINISH_STATE_COL;
    protected static String LAST_BACKUP_TASK_TASK_RUN_ID_COL;
    protected static String DESCRIPTION_COL;
    protected static String REMOTE_PORT_COL;
    protected static String TIMEOUT_COL;
    /**
     * Table-qualified column names, each TABLE_NAME plus a fragment plus the bare name; the
     * select, join and where parts of the statements use these.
     */
    protected static String HOST_ID_MOST;
    protected static String HOST_ID_LEAST;
    protected static String VOLUME_ID_MOST;
    protected static String VOLUME_ID_LEAST;
    protected static String HOST_NAME;
    protected static String LAST_SET_ID;
    protected static String HOST_TYPE;
    protected static String QUOTA;
    protected static String DISK_USAGE;
    protected static String MODULUS;
    protected static String PUBLIC_EXPONENT;
    protected static String FLAGS;
    protected static String LAST_BACKUP_TASK_FINISH_TIME;
    protected static String LAST_BACKUP_TASK_FINISH_STATE;
    protected static String LAST_BACKUP_TASK_TASK_RUN_ID;
    protected static String DESCRIPTION;
    protected static String REMOTE_PORT;
    protected static String TIMEOUT;
    protected static String TABLE_NAME;
    /**
     * Number of COLUMNS entries, which also sizes the array in setup(); the host ID pair is not
     * among them and is bound after them as parameters 17 and 18.
     */
    protected static int numColumns;
    /**
     * Ordered so that entry k matches parameter k+1 in obj2Statement and the column order of
     * INSERT_STATEMENT.
     */
    protected static String[] COLUMNS;
    /**
     * Where clause that the inherited update uses through getWHERE_CLAUSE: it matches by host ID
     * and also tests the deleted bit.
     */
    protected static String WHERE_CLAUSE;
    protected static String DELETE_PK_WHERE_CLAUSE;
    protected static String SELECT_PK_WHERE_CLAUSE;
    protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;
    private static String INSERT_STATEMENT;
    protected static String UPDATE_STATEMENT;
    protected static String DELETE_STATEMENT;
    protected static String SELECT_STATEMENT;
    protected static String SELECT_PK_STATEMENT;
    protected static String SELECT_PK_INCLUDE_DELETED_STATEMENT;
    protected static String SELECT_HOST_NAME_STATEMENT;
    protected static String SELECT_DESCRIPTION_STATEMENT;
    protected static String SELECT_BY_VOLUME_STATEMENT;
    protected static String SELECT_BY_MODULUS_AND_PUBLIC_EXPONENT_STATEMENT;
    protected static String SELECT_BY_HOST_NAME_EXCLUDE_HOST_ID_STATEMENT;
    protected static String SELECT_BY_DESCRIPTION_EXCLUDE_HOST_ID_STATEMENT;
    protected static String SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT;
    protected static String SELECT_ALL_ORDER_BY_DESCRIPTION_STATEMENT;
    protected static String SELECT_ALL_BY_USER_STATEMENT;
    protected static String SELECT_ALL_BY_FLAGS_STATEMENT;
    protected static String SET_DESCRIPTION_STATEMENT;
    protected static String SET_HOST_FLAGS_STATEMENT;
    protected static String UNSET_HOST_FLAGS_STATEMENT;
    protected static String SELECT_COUNT_HOSTS_BY_TYPE;
    protected static String SELECT_COUNT_HOSTS_BY_VOLUME;
    protected static String SELECT_COUNT_HOSTS_BY_VOLUME_AND_TYPE;
    protected static String SELECT_COUNT_HOSTS_BY_VOLUME_AND_FLAGS;
    protected static String LOAD_USAGE_AND_QUOTA_STATEMENT;
    protected static String CHANGE_USAGE_STATEMENT;
    protected static String SET_PUBLIC_KEY_STATEMENT;
    protected static String SET_NULL_DESCRIPTION_TO_HOST_NAME_STATEMENT;
    protected static String SYNC_DISK_USAGE_WITH_SETS_STATEMENT;
    protected static String UPDATE_LAST_BACKUP_TASK_FIELDS_STATEMENT;
    protected static String CONVERT_LINUX_CONTROL_PANEL_HOST_TYPE_HOSTS_STATEMENT;
    private static String UNSET_ALL_DELETED_FLAGS_STATMENT;
    protected static String OPTIMIZED_FILTER_SELECT_STATEMENT;
    protected static String OPTIMIZED_FILTER_SELECT_WITH_VOLUME_NAME_STATEMENT;
    /**
     * Fragments and log messages looked up by index throughout the class; it is filled once in the
     * static initializer, before any statement is built.
     */
    private static final String[] STRINGS;

    static {
        // messages and SQL fragments are stored encoded and decoded once at class load
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "" };
        // Each entry goes through both decoding stages in turn, and the results keep their
        // indices, so the STRINGS[n] references used elsewhere stay valid.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(toKeyedChars(encoded[i]));
        }
        STRINGS = decoded;
        // The table and bare column names must be set before the qualified names below, because
        // those are built by string concatenation and would otherwise capture null.
        TABLE_NAME = decode(toKeyedChars(""));
        HOST_ID_MOST_COL = decode(toKeyedChars(""));
        HOST_ID_LEAST_COL = decode(toKeyedChars(""));
        VOLUME_ID_MOST_COL = decode(toKeyedChars(""));
        VOLUME_ID_LEAST_COL = decode(toKeyedChars(""));
        HOST_NAME_COL = decode(toKeyedChars(""));
        LAST_SET_ID_COL = decode(toKeyedChars(""));
        HOST_TYPE_COL = decode(toKeyedChars(""));
        QUOTA_COL = decode(toKeyedChars(""));
        DISK_USAGE_COL = decode(toKeyedChars(""));
        MODULUS_COL = decode(toKeyedChars(""));
        PUBLIC_EXPONENT_COL = decode(toKeyedChars(""));
        FLAGS_COL = decode(toKeyedChars(""));
        LAST_BACKUP_TASK_FINISH_TIME_COL = decode(toKeyedChars(""));
        LAST_BACKUP_TASK_FINISH_STATE_COL = decode(toKeyedChars(""));
        LAST_BACKUP_TASK_TASK_RUN_ID_COL = decode(toKeyedChars(""));
        DESCRIPTION_COL = decode(toKeyedChars(""));
        REMOTE_PORT_COL = decode(toKeyedChars(""));
        TIMEOUT_COL = decode(toKeyedChars(""));
        // Every qualified name is TABLE_NAME, a fragment and the bare column name; the ID columns
        // get both halves this way.
        HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
        HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
        VOLUME_ID_MOST = TABLE_NAME + "" + VOLUME_ID_MOST_COL;
        VOLUME_ID_LEAST = TABLE_NAME + "" + VOLUME_ID_LEAST_COL;
        HOST_NAME = TABLE_NAME + "" + HOST_NAME_COL;
        LAST_SET_ID = TABLE_NAME + "" + LAST_SET_ID_COL;
        HOST_TYPE = TABLE_NAME + "" + HOST_TYPE_COL;
        QUOTA = TABLE_NAME + "" + QUOTA_COL;
        DISK_USAGE = TABLE_NAME + "" + DISK_USAGE_COL;
        MODULUS = TABLE_NAME + "" + MODULUS_COL;
        PUBLIC_EXPONENT = TABLE_NAME + "" + PUBLIC_EXPONENT_COL;
        FLAGS = TABLE_NAME + "" + FLAGS_COL;
        LAST_BACKUP_TASK_FINISH_TIME = TABLE_NAME + "" + LAST_BACKUP_TASK_FINISH_TIME_COL;
        LAST_BACKUP_TASK_FINISH_STATE = TABLE_NAME + "" + LAST_BACKUP_TASK_FINISH_STATE_COL;
        LAST_BACKUP_TASK_TASK_RUN_ID = TABLE_NAME + "" + LAST_BACKUP_TASK_TASK_RUN_ID_COL;
        DESCRIPTION = TABLE_NAME + "" + DESCRIPTION_COL;
        REMOTE_PORT = TABLE_NAME + "" + REMOTE_PORT_COL;
        TIMEOUT = TABLE_NAME + "" + TIMEOUT_COL;
        // Set before setup(), because setup() sizes COLUMNS from this count.
        numColumns = 16;
        // Runs last in the initializer, because it reads STRINGS and every name assigned above.
        setup();
    }

    /**
     * Builds a fresh Host carrying the wanted ID and lets the BaseHost overload fill it from the
     * single row that the statement selects.
     */
    private static Host doGetByPKPS(UUID hostID, PreparedStatement ps) throws OMException, OMNotFoundException {
        Host host = new Host(hostID);
        HostPeer.doGetByPKPS(host, ps);
        return host;
    }

    /**
     * Works with any prepared select whose first two parameters are the host ID halves, most
     * first. SELECT_PK_INCLUDE_DELETED_STATEMENT has that layout, and doGetByHostsFilter reuses
     * one ps for many IDs.
     */
    private static BaseHost doGetByPKPS(BaseHost host, PreparedStatement ps) throws OMException, OMNotFoundException {
        // Rejected before any binding, because the getMostSignificantBits calls below would
        // otherwise throw a NullPointerException.
        if (host.getHostID() == null) {
            throw new OMException(STRINGS[88]);
        }
        // The guard keeps the message from being built when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().append(STRINGS[87]).append(host.getHostID().toString()).toString());
        }
        try {
            ps.setLong(1, host.getHostID().getMostSignificantBits());
            ps.setLong(2, host.getHostID().getLeastSignificantBits());
            // _doSelect runs the query and fills host through rs2Obj; any SQLException raised on
            // the way is wrapped in an OMException.
            _doSelect(host, ps);
        } catch (SQLException e) {
            throw new OMException(STRINGS[86], e);
        }
        return host;
    }

    /**
     * Assembles every SQL string from STRINGS and the names. The throwaway instance p is passed to
     * the inherited init helpers, whose getters return this class's static fields, so the clauses
     * assigned earlier in this method are already set when those helpers run.
     */
    protected static void setup() {
        HostPeer p = new HostPeer();
        // Entries 0–15 follow the parameter indices 1–16 that obj2Statement binds; changing this
        // order without changing obj2Statement and INSERT_STATEMENT would store values in the
        // wrong columns.
        COLUMNS = new String[HostPeer.numColumns];
        COLUMNS[0] = VOLUME_ID_MOST;
        COLUMNS[1] = VOLUME_ID_LEAST;
        COLUMNS[2] = HOST_NAME;
        COLUMNS[3] = LAST_SET_ID;
        COLUMNS[4] = HOST_TYPE;
        COLUMNS[5] = QUOTA;
        COLUMNS[6] = DISK_USAGE;
        COLUMNS[7] = MODULUS;
        COLUMNS[8] = PUBLIC_EXPONENT;
        COLUMNS[9] = FLAGS;
        COLUMNS[10] = LAST_BACKUP_TASK_FINISH_TIME;
        COLUMNS[11] = LAST_BACKUP_TASK_FINISH_STATE;
        COLUMNS[12] = LAST_BACKUP_TASK_TASK_RUN_ID;
        COLUMNS[13] = DESCRIPTION;
        COLUMNS[14] = REMOTE_PORT;
        COLUMNS[15] = TIMEOUT;
        HostPeer.WHERE_CLAUSE = HostPeer.initWhereClause();
        HostPeer.SELECT_PK_WHERE_CLAUSE = HostPeer.initSelectPKWhereClause();
        HostPeer.UPDATE_STATEMENT = HostPeer.initUpdateStatement(p);
        HostPeer.SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = HostPeer.initSelectPKIncludeDeletedWhereClause();
        HostPeer.DELETE_PK_WHERE_CLAUSE = HostPeer.initDeletePKWhereClause();
        // The delete matches on host ID alone, through DELETE_PK_WHERE_CLAUSE, so a row is removed
        // whether or not its deleted bit is set.
        HostPeer.DELETE_STATEMENT = new StringBuilder().append(STRINGS[70]).append(HostPeer.TABLE_NAME).append(" ").append(HostPeer.DELETE_PK_WHERE_CLAUSE).toString();
        // Selects from the host and volume tables together, joined with the fragment that also
        // separates column names in INSERT_STATEMENT; each where clause appended later supplies
        // the join condition on both volume ID halves.
        HostPeer.SELECT_STATEMENT = new StringBuilder().append(STRINGS[64]).append(HostPeer.TABLE_NAME).append(STRINGS[7]).append(VolumePeer.TABLE_NAME).toString();
        // Lists the 16 COLUMNS in order, then HOST_ID_MOST and HOST_ID_LEAST, so the placeholders
        // line up with obj2Statement parameters 1–18.
        HostPeer.INSERT_STATEMENT = new StringBuilder().append(STRINGS[37]).append(HostPeer.TABLE_NAME).append(STRINGS[75]).append(HostPeer.VOLUME_ID_MOST)
                .append(STRINGS[7]).append(HostPeer.VOLUME_ID_LEAST).append(STRINGS[7]).append(HostPeer.HOST_NAME).append(STRINGS[7]).append(HostPeer.LAST_SET_ID)
                .append(STRINGS[7]).append(HostPeer.HOST_TYPE).append(STRINGS[7]).append(HostPeer.QUOTA).append(STRINGS[7]).append(HostPeer.DISK_USAGE).append(STRINGS[7])
                .append(HostPeer.MODULUS).append(STRINGS[7]).append(HostPeer.PUBLIC_EXPONENT).append(STRINGS[7]).append(HostPeer.FLAGS).append(STRINGS[7])
                .append(HostPeer.LAST_BACKUP_TASK_FINISH_TIME).append(STRINGS[7]).append(HostPeer.LAST_BACKUP_TASK_FINISH_STATE).append(STRINGS[7])
                .append(HostPeer.LAST_BACKUP_TASK_TASK_RUN_ID).append(STRINGS[7]).append(HostPeer.DESCRIPTION).append(STRINGS[7]).append(HostPeer.REMOTE_PORT).append(STRINGS[7])
                .append(HostPeer.TIMEOUT).append(STRINGS[7]).append(HostPeer.HOST_ID_MOST).append(STRINGS[7]).append(HostPeer.HOST_ID_LEAST).append(" ").append(STRINGS[48])
                .toString();
        HostPeer.SELECT_PK_STATEMENT = initSelectPKStatement(p);
        // Same SELECT plus a where clause that matches host ID and the volume join but has no flag
        // test, so hosts with the deleted bit set are still found.
        HostPeer.SELECT_PK_INCLUDE_DELETED_STATEMENT = new StringBuilder().append(HostPeer.SELECT_STATEMENT).append(" ")
                .append(HostPeer.SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE).toString();
        // Takes one string parameter, the description, and joins on both volume ID halves;
        // doGetByDescription binds it. It has no test on the deleted bit.
        HostPeer.SELECT_DESCRIPTION_STATEMENT = new StringBuilder().append(HostPeer.SELECT_STATEMENT).append(STRINGS[28]).append(STRINGS[73]).append(HostPeer.DESCRIPTION)
                .append(STRINGS[62]).append(VolumePeer.VOLUME_ID_MOST).append(STRINGS[14]).append(HostPeer.VOLUME_ID_MOST).append(STRINGS[12]).append(VolumePeer.VOLUME_ID_LEAST)
                .append(STRINGS[14]).append(HostPeer.VOLUME_ID_LEAST).append(STRINGS[68]).append(HostPeer.DESCRIPTION).append("").toString();
        // Same shape as the description lookup but matches HOST_NAME; doGetByHostName binds its
        // single parameter.
        HostPeer.SELECT_HOST_NAME_STATEMENT = new StringBuilder().append(HostPeer.SELECT_STATEMENT).append(STRINGS[57]).append(STRINGS[73]).append(HostPeer.HOST_NAME)
                .append(STRINGS[62]).append(VolumePeer.VOLUME_ID_MOST).append(STRINGS[14]).append(HostPeer.VOLUME_ID_MOST).append(STRINGS[12]).append(VolumePeer.VOLUME_ID_LEAST)
                .append(STRINGS[14]).append(HostPeer.VOLUME_ID_LEAST).append(STRINGS[68]).append(HostPeer.HOST_NAME).append("").toString();
        // Tests the flags column against the literal 8, the bit doSetHostIsDeleted sets, and takes
        // the volume ID halves as parameters 1 and 2 before the volume join.
        HostPeer.SELECT_BY_VOLUME_STATEMENT = new StringBuilder().append(HostPeer.SELECT_STATEMENT).append(" ").append(STRINGS[9]).append(STRINGS[11])
                .append(HostPeer.FLAGS).append(STRINGS[7]).append(8).append(STRINGS[53]).append(HostPeer.VOLUME_ID_MOST).append(STRINGS[10]).append(HostPeer.VOLUME_ID_LEAST)
                .append(STRINGS[10]).append(VolumePeer.VOLUME_ID_MOST).append(STRINGS[14]).append(HostPeer.VOLUME_ID_MOST).append(STRINGS[12]).append(VolumePeer.VOLUME_ID_LEAST)
                .append(STRINGS[14]).append(HostPeer.VOLUME_ID_LEAST).append(STRINGS[68]).append(VolumePeer.VOLUME_NAME).append("").toString();
        // Same form as the volume lookup, with the modulus bytes and the public exponent as
        // parameters 1 and 2.
        HostPeer.SELECT_BY_MODULUS_AND_PUBLIC_EXPONENT_STATEMENT = new StringBuilder().append(HostPeer.SELECT_STATEMENT).append(" ").append(STRINGS[9]).append(STRINGS[11])
                .append(HostPeer.FLAGS).append(STRINGS[7]).append(8).append(STRINGS[53]).append(HostPeer.MODULUS).append(STRINGS[10]).append(HostPeer.PUBLIC_EXPONENT)
                .append(STRINGS[10]).append(VolumePeer.VOLUME_ID_MOST).append(STRINGS[14]).append(HostPeer.VOLUME_ID_MOST).append(STRINGS[12]).append(VolumePeer.VOLUME_ID_LEAST)
                .append(STRINGS[14]).append(HostPeer.VOLUME_ID_LEAST).append(STRINGS[68]).append(HostPeer.MODULUS).append("").toString();
        // Parameter 1 is the host name and parameters 2 and 3 are the halves of a host ID the row
        // must not have, as doGetByHostNameExcludeHost binds them.
        HostPeer.SELECT_BY_HOST_NAME_EXCLUDE_HOST_ID_STATEMENT = new StringBuilder().append(HostPeer.SELECT_STATEMENT).append(" ").append(STRINGS[28])
                .append(HostPeer.HOST_NAME).append(STRINGS[72]).append(HostPeer.HOST_ID_MOST).append(STRINGS[54]).append(HostPeer.HOST_ID_LEAST).append(STRINGS[38])
                .append(VolumePeer.VOLUME_ID_MOST).append(STRINGS[14]).append(HostPeer.VOLUME_ID_MOST).append(STRINGS[12]).append(VolumePeer.VOLUME_ID_LEAST).append(STRINGS[14])
                .append(HostPeer.VOLUME_ID_LEAST).append(STRINGS[68]).append(HostPeer.MODULUS).append("").toString();
        // Same as the host-name exclusion, but parameter 1 is matched against DESCRIPTION.
        HostPeer.SELECT_BY_DESCRIPTION_EXCLUDE_HOST_ID_STATEMENT = new StringBuilder().append(HostPeer.SELECT_STATEMENT).append(" ").append(STRINGS[28])
                .append(HostPeer.DESCRIPTION).append(STRINGS[72]).append(HostPeer.HOST_ID_MOST).append(STRINGS[54]).append(HostPeer.HOST_ID_LEAST).append(STRINGS[38])
                .append(VolumePeer.VOLUME_ID_MOST).append(STRINGS[14]).append(HostPeer.VOLUME_ID_MOST).append(STRINGS[12]).append(VolumePeer.VOLUME_ID_LEAST).append(STRINGS[14])
                .append(HostPeer.VOLUME_ID_LEAST).append(STRINGS[68]).append(HostPeer.MODULUS).append("").toString();
        // All hosts with the volume join and the deleted-bit test (literal 8); the final column
        // appended differs from the next statement, which ends with DESCRIPTION instead.
        HostPeer.SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT = new StringBuilder().append(HostPeer.SELECT_STATEMENT).append(" ").append(STRINGS[9]).append(STRINGS[11])
                .append(HostPeer.FLAGS).append(STRINGS[7]).append(8).append(STRINGS[53]).append(VolumePeer.VOLUME_ID_MOST).append(STRINGS[14]).append(HostPeer.VOLUME_ID_MOST)
                .append(STRINGS[12]).append(VolumePeer.VOLUME_ID_LEAST).append(STRINGS[14]).append(HostPeer.VOLUME_ID_LEAST).append(STRINGS[68]).append(HostPeer.HOST_NAME)
                .append("").toString();
        HostPeer.SELECT_ALL_ORDER_BY_DESCRIPTION_STATEMENT = new StringBuilder().append(HostPeer.SELECT_STATEMENT).append(" ").append(STRINGS[9]).append(STRINGS[11])
                .append(HostPeer.FLAGS).append(STRINGS[7]).append(8).append(STRINGS[53]).append(VolumePeer.VOLUME_ID_MOST).append(STRINGS[14]).append(HostPeer.VOLUME_ID_MOST)
                .append(STRINGS[12]).append(VolumePeer.VOLUME_ID_LEAST).append(STRINGS[14]).append(HostPeer.VOLUME_ID_LEAST).append(STRINGS[68]).append(HostPeer.DESCRIPTION)
                .append("").toString();
        // Adds the user-host permissions table. The user ID halves are parameters 1 and 2, and
        // rows are joined to hosts by host ID and to volumes by volume ID, with the literal 8 flag
        // test at the end.
        StringBuffer buf = new StringBuffer(HostPeer.SELECT_STATEMENT);
        buf.append(STRINGS[74]);
        buf.append(UserHostPermissionsPeer.TABLE_NAME);
        buf.append(" ");
        buf.append(STRINGS[9]);
        buf.append(UserHostPermissionsPeer.USER_ID_MOST);
        buf.append(STRINGS[10]);
        buf.append(UserHostPermissionsPeer.USER_ID_LEAST);
        buf.append(STRINGS[10]);
        buf.append(UserHostPermissionsPeer.HOST_ID_MOST);
        buf.append(STRINGS[14]);
        buf.append(HostPeer.HOST_ID_MOST);
        buf.append(STRINGS[12]);
        buf.append(UserHostPermissionsPeer.HOST_ID_LEAST);
        buf.append(STRINGS[14]);
        buf.append(HostPeer.HOST_ID_LEAST);
        buf.append(STRINGS[12]);
        buf.append(VolumePeer.VOLUME_ID_MOST);
        buf.append(STRINGS[14]);
        buf.append(HostPeer.VOLUME_ID_MOST);
        buf.append(STRINGS[12]);
        buf.append(VolumePeer.VOLUME_ID_LEAST);
        buf.append(STRINGS[14]);
        buf.append(HostPeer.VOLUME_ID_LEAST);
        buf.append(STRINGS[12]);
        buf.append(STRINGS[11] + HostPeer.FLAGS + STRINGS[7] + 8 + STRINGS[50]);
        buf.append(STRINGS[68] + HostPeer.HOST_NAME + "");
        HostPeer.SELECT_ALL_BY_USER_STATEMENT = buf.toString();
        // Holds two int placeholders around the flags column. doGetByFlags binds (flags, flags)
        // and doGetByNotFlags binds (flags, 0), so one statement serves both.
        StringBuffer buf2 = new StringBuffer(HostPeer.SELECT_STATEMENT);
        buf2.append(" ");
        buf2.append(STRINGS[9]);
        buf2.append(STRINGS[69] + HostPeer.FLAGS + STRINGS[45]);
        buf2.append(STRINGS[71]);
        buf2.append(STRINGS[12]);
        buf2.append(VolumePeer.VOLUME_ID_MOST);
        buf2.append(STRINGS[14]);
        buf2.append(HostPeer.VOLUME_ID_MOST);
        buf2.append(STRINGS[12]);
        buf2.append(VolumePeer.VOLUME_ID_LEAST);
        buf2.append(STRINGS[14]);
        buf2.append(HostPeer.VOLUME_ID_LEAST);
        buf2.append(STRINGS[27]);
        HostPeer.SELECT_ALL_BY_FLAGS_STATEMENT = buf2.toString();
        // Count query whose parameters are the flags twice and then the volume ID halves, in the
        // order doCountHostsByVolumeAndFlags binds them.
        StringBuffer buf3 = new StringBuffer(STRINGS[52]);
        buf3.append(HostPeer.HOST_NAME);
        buf3.append(STRINGS[27]);
        buf3.append(STRINGS[42]);
        buf3.append(HostPeer.TABLE_NAME);
        buf3.append(" ");
        buf3.append(STRINGS[9]);
        buf3.append(STRINGS[69] + HostPeer.FLAGS + STRINGS[45]);
        buf3.append(STRINGS[71]);
        buf3.append(STRINGS[12]);
        buf3.append(HostPeer.VOLUME_ID_MOST);
        buf3.append(STRINGS[71]);
        buf3.append(STRINGS[12]);
        buf3.append(HostPeer.VOLUME_ID_LEAST);
        buf3.append(STRINGS[71]);
        buf3.append(STRINGS[27]);
        HostPeer.SELECT_COUNT_HOSTS_BY_VOLUME_AND_FLAGS = buf3.toString();
        // Uses the bare column name in the SET part and the qualified ID names in the where part.
        // The parameters are description, then the host ID most and least halves.
        StringBuffer buf4 = new StringBuffer(STRINGS[49]);
        buf4.append(HostPeer.TABLE_NAME);
        buf4.append(STRINGS[35]);
        buf4.append(HostPeer.DESCRIPTION_COL);
        buf4.append(STRINGS[71]);
        buf4.append(STRINGS[57]);
        buf4.append(HostPeer.HOST_ID_MOST);
        buf4.append(STRINGS[10]);
        buf4.append(HostPeer.HOST_ID_LEAST);
        buf4.append(STRINGS[58]);
        HostPeer.SET_DESCRIPTION_STATEMENT = buf4.toString();
        // Combines FLAGS_COL with parameter 1 to raise the given bits; the sibling below uses a
        // different fragment to clear them. Both take the host ID halves as parameters 2 and 3.
        StringBuffer buf5 = new StringBuffer(STRINGS[49]);
        buf5.append(HostPeer.TABLE_NAME);
        buf5.append(STRINGS[35]);
        buf5.append(HostPeer.FLAGS_COL);
        buf5.append(STRINGS[60] + HostPeer.FLAGS_COL + STRINGS[45]);
        buf5.append(STRINGS[57]);
        buf5.append(HostPeer.HOST_ID_MOST);
        buf5.append(STRINGS[10]);
        buf5.append(HostPeer.HOST_ID_LEAST);
        buf5.append(STRINGS[58]);
        HostPeer.SET_HOST_FLAGS_STATEMENT = buf5.toString();
        StringBuffer buf6 = new StringBuffer(STRINGS[49]);
        buf6.append(HostPeer.TABLE_NAME);
        buf6.append(STRINGS[35]);
        buf6.append(HostPeer.FLAGS_COL);
        buf6.append(STRINGS[63] + HostPeer.FLAGS_COL + STRINGS[39]);
        buf6.append(STRINGS[57]);
        buf6.append(HostPeer.HOST_ID_MOST);
        buf6.append(STRINGS[10]);
        buf6.append(HostPeer.HOST_ID_LEAST);
        buf6.append(STRINGS[58]);
        HostPeer.UNSET_HOST_FLAGS_STATEMENT = buf6.toString();
        // Counts rows of one host type, bound as the only parameter; doCountHostsByType reads
        // column 1 of the first row.
        StringBuffer buf7 = new StringBuffer(STRINGS[52]);
        buf7.append(HostPeer.HOST_NAME);
        buf7.append(STRINGS[27]);
        buf7.append(STRINGS[42]);
        buf7.append(HostPeer.TABLE_NAME);
        buf7.append(STRINGS[28]);
        buf7.append(HostPeer.HOST_TYPE);
        buf7.append(STRINGS[41]);
        HostPeer.SELECT_COUNT_HOSTS_BY_TYPE = buf7.toString();
        // Counts the hosts on one volume, with the volume ID halves as parameters 1 and 2; the
        // next statement adds the host type as parameter 3.
        StringBuffer buf8 = new StringBuffer(STRINGS[52]);
        buf8.append(HostPeer.HOST_NAME);
        buf8.append(STRINGS[27]);
        buf8.append(STRINGS[42]);
        buf8.append(HostPeer.TABLE_NAME);
        buf8.append(STRINGS[28]);
        buf8.append(HostPeer.VOLUME_ID_MOST);
        buf8.append(STRINGS[10]);
        buf8.append(HostPeer.VOLUME_ID_LEAST);
        buf8.append(STRINGS[13]);
        buf8.append("");
        HostPeer.SELECT_COUNT_HOSTS_BY_VOLUME = buf8.toString();
        StringBuffer buf9 = new StringBuffer(STRINGS[52]);
        buf9.append(HostPeer.HOST_NAME);
        buf9.append(STRINGS[27]);
        buf9.append(STRINGS[42]);
        buf9.append(HostPeer.TABLE_NAME);
        buf9.append(STRINGS[28]);
        buf9.append(HostPeer.VOLUME_ID_MOST);
        buf9.append(STRINGS[10]);
        buf9.append(HostPeer.VOLUME_ID_LEAST);
        buf9.append(STRINGS[13]);
        buf9.append(STRINGS[12]);
        buf9.append(HostPeer.HOST_TYPE);
        buf9.append(STRINGS[13]);
        buf9.append("");
        HostPeer.SELECT_COUNT_HOSTS_BY_VOLUME_AND_TYPE = buf9.toString();
        // Reads only the disk usage and quota columns for one host ID, so doLoadUsageAndQuota can
        // refresh those two fields without a full row mapping.
        StringBuffer buf10 = new StringBuffer(STRINGS[47]);
        buf10.append(HostPeer.DISK_USAGE_COL);
        buf10.append(STRINGS[7]);
        buf10.append(HostPeer.QUOTA_COL);
        buf10.append(STRINGS[51]);
        buf10.append(HostPeer.TABLE_NAME);
        buf10.append(STRINGS[28]);
        buf10.append(HostPeer.HOST_ID_MOST);
        buf10.append(STRINGS[10]);
        buf10.append(HostPeer.HOST_ID_LEAST);
        buf10.append(STRINGS[58]);
        HostPeer.LOAD_USAGE_AND_QUOTA_STATEMENT = buf10.toString();
        // Sets disk usage from its own current value and parameter 1 (the delta) in a single
        // statement, so the change is not a read, modify and write in Java. Parameters 2 and 3 are
        // the host ID halves.
        StringBuffer buf11 = new StringBuffer(STRINGS[49]);
        buf11.append(HostPeer.TABLE_NAME);
        buf11.append(STRINGS[35]);
        buf11.append(HostPeer.DISK_USAGE_COL);
        buf11.append(STRINGS[14]);
        buf11.append(HostPeer.DISK_USAGE_COL);
        buf11.append(STRINGS[44]);
        buf11.append(STRINGS[57]);
        buf11.append(HostPeer.HOST_ID_MOST);
        buf11.append(STRINGS[10]);
        buf11.append(HostPeer.HOST_ID_LEAST);
        buf11.append(STRINGS[58]);
        HostPeer.CHANGE_USAGE_STATEMENT = buf11.toString();
        // Writes the modulus (parameter 1) and exponent (parameter 2) and folds the literal 4 into
        // the flags column in the same update. That is the same value getAllHostInitNotDoneHosts
        // passes to doGetByNotFlags.
        StringBuffer buf12 = new StringBuffer(STRINGS[49]);
        buf12.append(HostPeer.TABLE_NAME);
        buf12.append(STRINGS[35]);
        buf12.append(HostPeer.MODULUS_COL);
        buf12.append(STRINGS[43]);
        buf12.append(HostPeer.PUBLIC_EXPONENT_COL);
        buf12.append(STRINGS[43]);
        buf12.append(HostPeer.FLAGS_COL);
        buf12.append(STRINGS[60] + HostPeer.FLAGS_COL + STRINGS[7] + 4 + STRINGS[66]);
        buf12.append(STRINGS[57]);
        buf12.append(HostPeer.HOST_ID_MOST);
        buf12.append(STRINGS[10]);
        buf12.append(HostPeer.HOST_ID_LEAST);
        buf12.append(STRINGS[58]);
        HostPeer.SET_PUBLIC_KEY_STATEMENT = buf12.toString();
        // Sets disk usage from subqueries over the set table's disk usage for this host. It has
        // six parameters, all host ID halves: two for the first subquery, two for the host row and
        // two for the second subquery, as doSyncDiskUsageWithSets binds them.
        StringBuffer buf13 = new StringBuffer(STRINGS[49]);
        buf13.append(HostPeer.TABLE_NAME);
        buf13.append(STRINGS[35]);
        buf13.append(HostPeer.DISK_USAGE_COL);
        buf13.append(STRINGS[14]);
        buf13.append(STRINGS[65]);
        buf13.append(SetPeer.DISK_USAGE_COL);
        buf13.append(STRINGS[56]);
        buf13.append(SetPeer.TABLE_NAME);
        buf13.append(STRINGS[57]);
        buf13.append(SetPeer.HOST_ID_MOST);
        buf13.append(STRINGS[10]);
        buf13.append(SetPeer.HOST_ID_LEAST);
        buf13.append(STRINGS[58]);
        buf13.append("");
        buf13.append(STRINGS[57]);
        buf13.append(HostPeer.HOST_ID_MOST);
        buf13.append(STRINGS[10]);
        buf13.append(HostPeer.HOST_ID_LEAST);
        buf13.append(STRINGS[10]);
        buf13.append(STRINGS[65]);
        buf13.append(SetPeer.DISK_USAGE_COL);
        buf13.append(STRINGS[56]);
        buf13.append(SetPeer.TABLE_NAME);
        buf13.append(STRINGS[57]);
        buf13.append(SetPeer.HOST_ID_MOST);
        buf13.append(STRINGS[10]);
        buf13.append(SetPeer.HOST_ID_LEAST);
        buf13.append(STRINGS[58]);
        buf13.append(STRINGS[46]);
        HostPeer.SYNC_DISK_USAGE_WITH_SETS_STATEMENT = buf13.toString();
        // Three SET parameters (finish time, finish state, task run ID) followed by the host ID
        // halves, five parameters in all.
        HostPeer.UPDATE_LAST_BACKUP_TASK_FIELDS_STATEMENT = new StringBuilder().append(STRINGS[49]).append(HostPeer.TABLE_NAME).append(STRINGS[35])
                .append(HostPeer.LAST_BACKUP_TASK_FINISH_TIME_COL).append(STRINGS[43]).append(HostPeer.LAST_BACKUP_TASK_FINISH_STATE_COL).append(STRINGS[36])
                .append(HostPeer.LAST_BACKUP_TASK_TASK_RUN_ID_COL).append(STRINGS[71]).append(STRINGS[67]).append(HostPeer.HOST_ID_MOST).append(STRINGS[10])
                .append(HostPeer.HOST_ID_LEAST).append(STRINGS[13]).toString();
        // Takes no parameters; it copies HOST_NAME_COL into DESCRIPTION_COL for every row selected
        // by the condition on DESCRIPTION_COL.
        HostPeer.SET_NULL_DESCRIPTION_TO_HOST_NAME_STATEMENT = new StringBuilder().append(STRINGS[49]).append(HostPeer.TABLE_NAME).append(STRINGS[35])
                .append(HostPeer.DESCRIPTION_COL).append(STRINGS[14]).append(HostPeer.HOST_NAME_COL).append(STRINGS[67]).append(HostPeer.DESCRIPTION_COL).append(STRINGS[61])
                .toString();
        // Takes no parameters; it combines flags with the literal 32 and sets the host type column
        // to 0 for the rows selected by the host-type test.
        StringBuffer buf14 = new StringBuffer(STRINGS[49]);
        buf14.append(HostPeer.TABLE_NAME);
        buf14.append(STRINGS[35]);
        buf14.append(HostPeer.FLAGS_COL);
        buf14.append(STRINGS[60] + HostPeer.FLAGS_COL + STRINGS[7] + 32 + STRINGS[66]);
        buf14.append(STRINGS[7]);
        buf14.append(HostPeer.HOST_TYPE_COL);
        buf14.append(STRINGS[14]);
        buf14.append(0);
        buf14.append(STRINGS[57]);
        buf14.append(HostPeer.HOST_TYPE);
        buf14.append(STRINGS[59]);
        HostPeer.CONVERT_LINUX_CONTROL_PANEL_HOST_TYPE_HOSTS_STATEMENT = buf14.toString();
        // Takes no parameters and applies the literal 8 to the flags column with the clearing
        // fragment; doUnsetAllDeletedFlags runs it.
        StringBuffer buf15 = new StringBuffer(STRINGS[49]);
        buf15.append(HostPeer.TABLE_NAME);
        buf15.append(STRINGS[35]);
        buf15.append(HostPeer.FLAGS_COL);
        buf15.append(STRINGS[63] + HostPeer.FLAGS_COL + STRINGS[40] + 8 + STRINGS[55]);
        HostPeer.UNSET_ALL_DELETED_FLAGS_STATMENT = buf15.toString();
        // Selects only the host ID pair from the host table; doGetByHostsFilter appends a filter
        // and an ordering to a copy of it.
        StringBuffer buf16 = new StringBuffer(STRINGS[47]);
        buf16.append(HostPeer.HOST_ID_MOST).append("").append(HostPeer.HOST_ID_LEAST);
        buf16.append(STRINGS[51]).append(HostPeer.TABLE_NAME);
        HostPeer.OPTIMIZED_FILTER_SELECT_STATEMENT = buf16.toString();
        // Variant that also selects the volume name and adds the volume table; doGetByHostsFilter
        // uses it when the order-by column is 4, and it then appends the join condition itself.
        StringBuffer buf17 = new StringBuffer(STRINGS[47]);
        buf17.append(HostPeer.HOST_ID_MOST).append("").append(HostPeer.HOST_ID_LEAST);
        buf17.append("").append(VolumePeer.VOLUME_NAME);
        buf17.append(STRINGS[51]).append(HostPeer.TABLE_NAME).append("").append(VolumePeer.TABLE_NAME);
        HostPeer.OPTIMIZED_FILTER_SELECT_WITH_VOLUME_NAME_STATEMENT = buf17.toString();
    }

    /**
     * Combines the test against bit 8 with the host ID halves and the volume join; this is what
     * separates the plain primary-key select from the include-deleted one.
     */
    protected static String initSelectPKWhereClause() {
        StringBuffer str = new StringBuffer(STRINGS[9]);
        str.append(STRINGS[11] + HostPeer.FLAGS + STRINGS[7] + 8 + STRINGS[8]);
        str.append(STRINGS[12]);
        str.append(HostPeer.HOST_ID_MOST);
        str.append(STRINGS[10]);
        str.append(HostPeer.HOST_ID_LEAST);
        str.append(STRINGS[10]);
        str.append(VolumePeer.VOLUME_ID_MOST);
        str.append(STRINGS[14]);
        str.append(HostPeer.VOLUME_ID_MOST);
        str.append(STRINGS[12]);
        str.append(VolumePeer.VOLUME_ID_LEAST);
        str.append(STRINGS[14]);
        str.append(HostPeer.VOLUME_ID_LEAST);
        str.append("");
        return str.toString();
    }

    /**
     * Matches host ID and also tests the deleted bit (literal 8), but has no volume join, so it
     * suits single-table statements such as the update.
     */
    protected static String initWhereClause() {
        StringBuffer str = new StringBuffer(STRINGS[9]);
        str.append(HostPeer.HOST_ID_MOST);
        str.append(STRINGS[10]);
        str.append(HostPeer.HOST_ID_LEAST);
        str.append(STRINGS[13]);
        str.append(STRINGS[12]);
        str.append(STRINGS[11] + HostPeer.FLAGS + STRINGS[7] + 8 + STRINGS[8]);
        str.append("");
        return str.toString();
    }

    /**
     * Matches on host ID alone, with no flag test.
     */
    protected static String initDeletePKWhereClause() {
        StringBuffer str = new StringBuffer(STRINGS[9]);
        str.append(HostPeer.HOST_ID_MOST);
        str.append(STRINGS[10]);
        str.append(HostPeer.HOST_ID_LEAST);
        str.append(STRINGS[13]);
        str.append("");
        return str.toString();
    }

    /**
     * Same host ID match and volume join as the plain primary-key clause, minus the bit-8 test.
     */
    protected static String initSelectPKIncludeDeletedWhereClause() {
        StringBuffer str = new StringBuffer(STRINGS[9]);
        str.append(HostPeer.HOST_ID_MOST);
        str.append(STRINGS[10]);
        str.append(HostPeer.HOST_ID_LEAST);
        str.append(STRINGS[10]);
        str.append(VolumePeer.VOLUME_ID_MOST);
        str.append(STRINGS[14]);
        str.append(HostPeer.VOLUME_ID_MOST);
        str.append(STRINGS[12]);
        str.append(VolumePeer.VOLUME_ID_LEAST);
        str.append(STRINGS[14]);
        str.append(HostPeer.VOLUME_ID_LEAST);
        str.append("");
        return str.toString();
    }

    /**
     * Supplies a blank Host with a freshly generated UUID; rs2Obj later overwrites hostID with the
     * value read from the row.
     */
    @Override
    protected BaseObject newObject() {
        return new Host(new UUID());
    }

    @Override
    protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
        BaseHost h = (BaseHost) obj;
        ps.setLong(1, h.getVolume().getVolumeID().getMostSignificantBits());
        ps.setLong(2, h.getVolume().getVolumeID().getLeastSignificantBits());
        ps.setString(3, h.getHostName());
        ps.setLong(4, h.getLastSetID());
        ps.setInt(5, h.getHostType());
        ps.setLong(6, h.getQuota().getQuota());
        ps.setLong(7, h.getDiskUsage());
        ps.setBytes(8, h.getModulus().toByteArray());
        ps.setLong(9, h.getPublicExponent());
        ps.setInt(10, h.getFlags());
        // A missing finish time is stored as SQL NULL typed as java.sql.Types.TIMESTAMP (93).
        if (h.getLastBackupTaskFinishTime() != null) {
            ps.setTimestamp(11, new Timestamp(h.getLastBackupTaskFinishTime().getTime()));
        } else {
            ps.setNull(11, 93);
        }
        ps.setInt(12, h.getLastBackupTaskFinishState());
        // -1 means "no task run" and is written as NULL typed as Types.BIGINT (-5); rs2Obj turns
        // that NULL back into -1, so a run ID of -1 survives a round trip.
        if (h.getLastBackupTaskTaskRunID() != -1L) {
            ps.setLong(13, h.getLastBackupTaskTaskRunID());
        } else {
            ps.setNull(13, -5);
        }
        ps.setString(14, h.getDescription());
        ps.setInt(15, h.getRemotePort());
        ps.setInt(16, h.getTimeout());
        ps.setLong(17, h.getHostID().getMostSignificantBits());
        ps.setLong(18, h.getHostID().getLeastSignificantBits());
    }

    @Override
    protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
        BaseHost h = (BaseHost) obj;
        Volume v = new Volume(null);
        Quota q = new Quota();
        // hostID is assigned directly; a row always carries the host ID, so a Host created with a
        // null ID gets its real ID here.
        h.hostID = new UUID(rs.getLong(HostPeer.HOST_ID_MOST_COL), rs.getLong(HostPeer.HOST_ID_LEAST_COL));
        h.setVolume(v);
        h.setHostName(rs.getString(HostPeer.HOST_NAME_COL));
        h.setLastSetID(rs.getLong(HostPeer.LAST_SET_ID_COL));
        h.setHostType(rs.getInt(HostPeer.HOST_TYPE_COL));
        h.setDiskUsage(rs.getLong(HostPeer.DISK_USAGE_COL));
        // new BigInteger(bytes) is the two's-complement inverse of the toByteArray call in
        // obj2Statement; for example, modulus 255 is stored as {0x00, 0xFF} and reads back as 255.
        h.setModulus(new BigInteger(rs.getBytes(HostPeer.MODULUS_COL)));
        h.setPublicExponent(rs.getLong(HostPeer.PUBLIC_EXPONENT_COL));
        h.setFlags(rs.getInt(HostPeer.FLAGS_COL));
        q.setQuota(rs.getLong(HostPeer.QUOTA_COL));
        h.setQuota(q);
        h.setLastBackupTaskFinishTime(rs.getTimestamp(HostPeer.LAST_BACKUP_TASK_FINISH_TIME_COL));
        h.setLastBackupTaskFinishState(rs.getInt(HostPeer.LAST_BACKUP_TASK_FINISH_STATE_COL));
        // getInt returns 0 for SQL NULL, so wasNull is the only way to tell a stored 0 from a
        // missing state; a missing state becomes -1.
        if (rs.wasNull()) {
            h.setLastBackupTaskFinishState(-1);
        }
        h.setLastBackupTaskTaskRunID(rs.getLong(HostPeer.LAST_BACKUP_TASK_TASK_RUN_ID_COL));
        // The same NULL check for the run ID, mirroring the NULL that obj2Statement writes for -1.
        if (rs.wasNull()) {
            h.setLastBackupTaskTaskRunID(-1L);
        }
        h.setDescription(rs.getString(HostPeer.DESCRIPTION_COL));
        h.setRemotePort(rs.getInt(HostPeer.REMOTE_PORT_COL));
        h.setTimeout(rs.getInt(HostPeer.TIMEOUT_COL));
        // Works only because the select joins the volume table, so the volume's columns are
        // present in this same ResultSet.
        v.getPeer().rs2Obj(v, rs);
        h.setVolume(v);
        // Marks the object as persisted, so later saves through Peer can treat it as an existing
        // row.
        markObjectSaved(obj);
    }

    @Override
    protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
        BaseHost h = (BaseHost) obj;
        ps.setLong(1, h.getHostID().getMostSignificantBits());
        ps.setLong(2, h.getHostID().getLeastSignificantBits());
    }

    @Override
    protected String[] getCOLUMNS() {
        return COLUMNS;
    }

    @Override
    protected String getDATABASE_NAME() {
        return Peer.DATABASE_NAME;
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
        return Peer.PRIMARYKEY;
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
    protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException {
        BaseHost h = (BaseHost) obj;
        try {
            obj2Statement(h, ps);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[17], sqle);
        }
        markObjectSaved(obj);
    }

    /**
     * Reads need no commit, so the connection is only closed in finally, on success and on failure
     * alike.
     */
    public static Host doGetByPK(UUID hostID) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByPK(hostID, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[6], sqle);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * Uses SELECT_PK_STATEMENT, whose where clause tests the deleted bit, so a host with that bit
     * set is not returned by this lookup.
     */
    public static Host doGetByPK(UUID hostID, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
            return doGetByPKPS(hostID, ps);
        } catch (SQLException e) {
            throw new OMException(STRINGS[1], e);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    /**
     * Unlike its siblings, this wrapper checks for a null connection itself and raises an
     * OMException rather than failing inside the prepare call.
     */
    public static Host doGetByPKIncludeDeleted(UUID hostID) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            if (conn == null) {
                throw new OMException(STRINGS[23]);
            }
            return doGetByPKIncludeDeleted(hostID, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[6], sqle);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * Uses the statement without the flag test, so hosts with bit 8 set are found as well.
     */
    public static Host doGetByPKIncludeDeleted(UUID hostID, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_PK_INCLUDE_DELETED_STATEMENT);
            return doGetByPKPS(hostID, ps);
        } catch (SQLException e) {
            throw new OMException(STRINGS[1], e);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    /**
     * The parameter is named hostName but is matched against the description column.
     */
    public static Host doGetByDescription(String hostName) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByDescription(hostName, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[6], sqle);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * The Host starts with a null ID; _doSelect and rs2Obj fill every field, the ID included, from
     * the matching row.
     */
    public static Host doGetByDescription(String hostName, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        Host h = new Host(null);
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_DESCRIPTION_STATEMENT);
            ps.setString(1, hostName);
            _doSelect(h, ps);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[34], sqle);
        } finally {
            Peer.closePreparedStmt(ps);
        }
        return h;
    }

    public static Host doGetByHostName(String hostName) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByHostName(hostName, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[6], sqle);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * Same pattern as the description lookup, matching HOST_NAME instead.
     */
    public static Host doGetByHostName(String hostName, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        Host h = new Host(null);
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_HOST_NAME_STATEMENT);
            ps.setString(1, hostName);
            _doSelect(h, ps);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[95], sqle);
        } finally {
            Peer.closePreparedStmt(ps);
        }
        return h;
    }

    /**
     * Takes only the volume's ID and passes it on, so just the ID of the Volume argument is used.
     */
    public static Records doGetByVolume(final Volume volume, final int offset, final int len) throws OMException, OMNotFoundException {
        return doGetByVolume(volume.getVolumeID(), offset, len);
    }

    public static Records doGetByVolume(final UUID volumeID, final int offset, final int len) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByVolume(volumeID, conn, offset, len);
        } catch (SQLException e) {
            throw new OMException(STRINGS[6], e);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * Passes only the excluded host's ID on to the UUID overload.
     */
    public static Host doGetByDescriptionExcludeHost(String description, Host h) throws OMException, OMNotFoundException {
        return doGetByDescriptionExcludeHost(description, h.getHostID());
    }

    public static Host doGetByDescriptionExcludeHost(String description, UUID hostID) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByDescriptionExcludeHost(description, hostID, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[18], sqle);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * Parameter 1 is the text to match and parameters 2 and 3 are the ID halves that must not
     * match, so the current host is left out of its own search.
     */
    public static Host doGetByDescriptionExcludeHost(String description, UUID hostID, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        Host h = new Host(null);
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_BY_DESCRIPTION_EXCLUDE_HOST_ID_STATEMENT);
            ps.setString(1, description);
            ps.setLong(2, hostID.getMostSignificantBits());
            ps.setLong(3, hostID.getLeastSignificantBits());
            _doSelect(h, ps);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[33], sqle);
        } finally {
            Peer.closePreparedStmt(ps);
        }
        return h;
    }

    public static Host doGetByHostNameExcludeHost(String hostName, Host h) throws OMException, OMNotFoundException {
        return doGetByHostNameExcludeHost(hostName, h.getHostID());
    }

    /**
     * Here the parameter named description carries the host name, which the connection overload
     * matches against HOST_NAME.
     */
    public static Host doGetByHostNameExcludeHost(String description, UUID hostID) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByHostNameExcludeHost(description, hostID, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[18], sqle);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    public static Host doGetByHostNameExcludeHost(String hostName, UUID hostID, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        Host h = new Host(null);
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_BY_HOST_NAME_EXCLUDE_HOST_ID_STATEMENT);
            ps.setString(1, hostName);
            ps.setLong(2, hostID.getMostSignificantBits());
            ps.setLong(3, hostID.getLeastSignificantBits());
            _doSelect(h, ps);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[33], sqle);
        } finally {
            Peer.closePreparedStmt(ps);
        }
        return h;
    }

    /**
     * _doMultipleSelect maps each row through a fresh HostPeer and applies the offset and len
     * paging; the statement is closed in finally even when it throws.
     */
    public static Records doGetByVolume(UUID volumeID, Connection conn, int offset, int len) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        Records rl = null;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_BY_VOLUME_STATEMENT);
            ps.setLong(1, volumeID.getMostSignificantBits());
            ps.setLong(2, volumeID.getLeastSignificantBits());
            return _doMultipleSelect(new HostPeer(), ps, offset, len);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[92], sqle);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    public static Records doGetByModulusAndPublicExponent(final BigInteger modulus, final long publicExponent, int offset, int max) throws OMException,
            OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByModulusAndPublicExponent(modulus, publicExponent, conn, offset, max);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[6], sqle);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    public static Records doGetByModulusAndPublicExponent(final BigInteger modulus, final long publicExponent, final Connection conn, final int offset,
            final int max) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_BY_MODULUS_AND_PUBLIC_EXPONENT_STATEMENT);
            // The modulus is compared as the same byte encoding that obj2Statement stores, so
            // equal keys match byte for byte.
            ps.setBytes(1, modulus.toByteArray());
            ps.setLong(2, publicExponent);
            return _doMultipleSelect(new HostPeer(), ps, offset, max);
        } catch (SQLException e) {
            throw new OMException(STRINGS[22], e);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    public static Records doGetAllOrderByDescription(final int offset, final int max) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllOrderByDescription(conn, offset, max);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[6], sqle);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * Takes no parameters; paging is left to _doMultipleSelect.
     */
    public static Records doGetAllOrderByDescription(final Connection conn, final int offset, final int max) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_ORDER_BY_DESCRIPTION_STATEMENT);
            return _doMultipleSelect(new HostPeer(), ps, offset, max);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[4], sqle);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    public static Records doGetAllOrderByHostName(final int offset, final int max) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllOrderByHostName(conn, offset, max);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[6], sqle);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    public static Records doGetAllOrderByHostName(final Connection conn, final int offset, final int max) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT);
            return _doMultipleSelect(new HostPeer(), ps, offset, max);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[83], sqle);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    public static Records doGetAllByUser(final User user, final int offset, final int max) throws OMException, OMNotFoundException {
        return doGetAllByUser(user.getUserID(), offset, max);
    }

    public static Records doGetAllByUser(final UUID userID, final int offset, final int max) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllByUser(userID, conn, offset, max);
        } catch (SQLException e) {
            throw new OMException(STRINGS[6], e);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * The user ID halves fill parameters 1 and 2; the permission join then limits the result to
     * hosts linked to that user.
     */
    public static Records doGetAllByUser(final UUID userID, final Connection conn, int offset, int max) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_USER_STATEMENT);
            ps.setLong(1, userID.getMostSignificantBits());
            ps.setLong(2, userID.getLeastSignificantBits());
            return _doMultipleSelect(new HostPeer(), ps, offset, max);
        } catch (SQLException e) {
            throw new OMException(STRINGS[90], e);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    public static Records doGetByFlags(final int flags, final int offset, final int max) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByFlags(flags, conn, offset, max);
        } catch (SQLException e) {
            throw new OMException(STRINGS[6], e);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    public static Records doGetByFlags(final int flags, final Connection conn, int offset, int max) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);

            // The guard keeps the parameter metadata call and the message building out of the
            // normal path; logging the parameter count helps check that the statement's
            // placeholders match the two bindings below.
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder().append(STRINGS[79]).append(SELECT_ALL_BY_FLAGS_STATEMENT).toString());
                logger.debug(new StringBuilder().append(STRINGS[80]).append(ps.getParameterMetaData().getParameterCount()).toString());
            }
            // The same flags value fills both placeholders, for example flags 4 binds (4, 4).
            ps.setInt(1, flags);
            ps.setInt(2, flags);
            return _doMultipleSelect(new HostPeer(), ps, offset, max);
        } catch (SQLException e) {
            throw new OMException(STRINGS[81], e);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    public static Records doGetByNotFlags(final int flags, final int offset, final int max) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByNotFlags(flags, conn, offset, max);
        } catch (SQLException e) {
            throw new OMException(STRINGS[6], e);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * Reuses SELECT_ALL_BY_FLAGS_STATEMENT but binds 0 as the second parameter; for flags 4 the
     * bindings are (4, 0) here against (4, 4) in doGetByFlags.
     */
    public static Records doGetByNotFlags(final int flags, final Connection conn, int offset, int max) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);

            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder().append(STRINGS[79]).append(SELECT_ALL_BY_FLAGS_STATEMENT).toString());
                logger.debug(new StringBuilder().append(STRINGS[80]).append(ps.getParameterMetaData().getParameterCount()).toString());
            }
            ps.setInt(1, flags);
            ps.setInt(2, 0);
            return _doMultipleSelect(new HostPeer(), ps, offset, max);
        } catch (SQLException e) {
            throw new OMException(STRINGS[81], e);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    /**
     * Asks for flag value 4 from offset 0 with max 999999, so one call returns effectively the
     * whole list as a single page.
     */
    public static Records getAllHostInitNotDoneHosts() throws OMException, OMNotFoundException {
        return doGetByNotFlags(4, 0, 999999);
    }

    /**
     * commitAndCloseConnection commits the flag change before closing, so the update is durable
     * when this returns.
     */
    public static void doSetHostIsDeleted(UUID hostID, boolean state) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            doSetHostIsDeleted(hostID, state, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[6], sqle);
        } finally {
            Peer.commitAndCloseConnection(conn);
        }
    }

    public static void doSetHostIsDeleted(UUID hostID, boolean state, Connection conn) throws OMException, OMNotFoundException {
        // Bit 8 is the value that the deleted-bit tests in the select statements compare against.
        doSetHostFlags(hostID, 8, state, conn);
    }

    public static void doSetHostFlags(UUID hostID, int flags, boolean flagState) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            doSetHostFlags(hostID, flags, flagState, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[82], sqle);
        } finally {
            Peer.commitAndCloseConnection(conn);
        }
    }

    /**
     * flagState picks the raise or the clear statement. flags may combine several bits; for
     * example 8|4 = 12 changes both bits at once. An update that touches no row means the host ID
     * is unknown and raises the not-found exception from Peer.getOMNFE.
     */
    public static void doSetHostFlags(UUID hostID, int flags, boolean flagState, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            if (flagState) {
                ps = Peer.prepareStatement(conn, SET_HOST_FLAGS_STATEMENT);
            } else {
                ps = Peer.prepareStatement(conn, UNSET_HOST_FLAGS_STATEMENT);
            }
            ps.setInt(1, flags);
            ps.setLong(2, hostID.getMostSignificantBits());
            ps.setLong(3, hostID.getLeastSignificantBits());
            if (ps.executeUpdate() < 1) {
                throw Peer.getOMNFE();
            }
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[24], sqle);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    public static void doSetNullDescriptionToHostName() throws OMException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            HostPeer.doSetNullDescriptionToHostName(conn);
        } catch (SQLException e) {
            throw new OMException(STRINGS[85], e);
        } finally {
            Peer.commitAndCloseConnection(conn);
        }
    }

    /**
     * There is no row-count check, so a table with no matching rows is not an error.
     */
    public static void doSetNullDescriptionToHostName(final Connection conn) throws OMException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareStatement(conn, SET_NULL_DESCRIPTION_TO_HOST_NAME_STATEMENT);
            int rows = ps.executeUpdate();
        } catch (SQLException e) {
            throw new OMException(STRINGS[19], e);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    public static void doSetDescription(UUID hostID, String description) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            doSetDescription(hostID, description, conn);
        } catch (SQLException e) {
            throw new OMException(STRINGS[85], e);
        } finally {
            Peer.commitAndCloseConnection(conn);
        }
    }

    /**
     * Description is parameter 1 and the ID halves are 2 and 3; zero updated rows raises
     * not-found.
     */
    public static void doSetDescription(UUID hostID, String description, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareStatement(conn, SET_DESCRIPTION_STATEMENT);
            ps.setString(1, description);
            ps.setLong(2, hostID.getMostSignificantBits());
            ps.setLong(3, hostID.getLeastSignificantBits());
            if (ps.executeUpdate() < 1) {
                throw Peer.getOMNFE();
            }
        } catch (SQLException e) {
            throw new OMException(STRINGS[96], e);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    /**
     * Commits on close even though this wrapper only reads.
     */
    public static Host doLoadUsageAndQuota(Host host) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doLoadUsageAndQuota(host, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[21], sqle);
        } finally {
            Peer.commitAndCloseConnection(conn);
        }
    }

    /**
     * Refreshes the given host in place and returns the same object. A missing row raises
     * not-found, and only usage and quota change, with the quota wrapped in a new Quota.
     */
    public static Host doLoadUsageAndQuota(Host host, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = Peer.prepareStatement(conn, LOAD_USAGE_AND_QUOTA_STATEMENT);
            ps.setLong(1, host.getHostID().getMostSignificantBits());
            ps.setLong(2, host.getHostID().getLeastSignificantBits());
            rs = ps.executeQuery();
            if (rs.next()) {
                host.setDiskUsage(rs.getLong(HostPeer.DISK_USAGE_COL));
                long quota = rs.getLong(HostPeer.QUOTA_COL);
                host.setQuota(new Quota(quota));
            } else {
                throw Peer.getOMNFE();
            }
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[94], sqle);
        } finally {
            Peer.closeResultSet(rs);
            Peer.closePreparedStmt(ps);
        }
        return host;
    }

    public static void doChangeUsage(Host host, long delta) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            doChangeUsage(host, delta, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[3], sqle);
        } finally {
            Peer.commitAndCloseConnection(conn);
        }
    }

    /**
     * The delta may be negative; the database combines it with the stored usage. A missing host
     * raises not-found.
     */
    public static void doChangeUsage(final Host host, final long delta, final Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareStatement(conn, CHANGE_USAGE_STATEMENT);
            ps.setLong(1, delta);
            ps.setLong(2, host.getHostID().getMostSignificantBits());
            ps.setLong(3, host.getHostID().getLeastSignificantBits());
            if (ps.executeUpdate() < 1) {
                throw Peer.getOMNFE();
            }
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[76], sqle);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    public static void doUpdatePublicKey(final Host host) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            doUpdatePublicKey(host, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[15], sqle);
        } finally {
            Peer.commitAndCloseConnection(conn);
        }
    }

    /**
     * Besides the key, the statement folds bit value 4 into flags, so a host whose key is set
     * through here stops matching doGetByNotFlags(4, …) as bound by getAllHostInitNotDoneHosts.
     */
    public static void doUpdatePublicKey(final Host host, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareStatement(conn, SET_PUBLIC_KEY_STATEMENT);
            ps.setBytes(1, host.getModulus().toByteArray());
            ps.setLong(2, host.getPublicExponent());
            ps.setLong(3, host.getHostID().getMostSignificantBits());
            ps.setLong(4, host.getHostID().getLeastSignificantBits());
            if (ps.executeUpdate() < 1)
                throw Peer.getOMNFE();
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[32], sqle);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    public static void doSyncDiskUsageWithSets(Host host) throws OMException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            doSyncDiskUsageWithSets(host, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[31], sqle);
        } finally {
            Peer.commitAndCloseConnection(conn);
        }
    }

    /**
     * Binds the same ID halves three times, at positions 1–2, 3–4 and 5–6, to fill the statement's
     * three host ID slots in order; the row count is ignored.
     */
    protected static void doSyncDiskUsageWithSets(Host host, Connection conn) throws OMException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareStatement(conn, SYNC_DISK_USAGE_WITH_SETS_STATEMENT);
            ps.setLong(1, host.getHostID().getMostSignificantBits());
            ps.setLong(2, host.getHostID().getLeastSignificantBits());
            ps.setLong(3, host.getHostID().getMostSignificantBits());
            ps.setLong(4, host.getHostID().getLeastSignificantBits());
            ps.setLong(5, host.getHostID().getMostSignificantBits());
            ps.setLong(6, host.getHostID().getLeastSignificantBits());
            int rows = ps.executeUpdate();
        } catch (SQLException e) {
            throw new OMException(STRINGS[78], e);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    public static int doCountHostsByVolume(final Volume vol) throws OMException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doCountHostsByVolume(vol, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[6], sqle);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * Returns 0 if the query yields no row; otherwise it returns the integer in column 1.
     */
    public static int doCountHostsByVolume(final Volume vol, final Connection conn) throws OMException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        int ret = 0;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_COUNT_HOSTS_BY_VOLUME);
            ps.setLong(1, vol.getVolumeID().getMostSignificantBits());
            ps.setLong(2, vol.getVolumeID().getLeastSignificantBits());
            rs = ps.executeQuery();
            if (rs.next()) {
                ret = rs.getInt(1);
            }
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[20], sqle);
        } finally {
            Peer.closeResultSet(rs);
            Peer.closePreparedStmt(ps);
        }
        return ret;
    }

    public static int doCountHostsByVolumeAndType(final Volume vol, final int hostType) throws OMException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doCountHostsByVolumeAndType(vol, hostType, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[6], sqle);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * The volume ID halves are parameters 1 and 2 and the type is parameter 3.
     */
    public static int doCountHostsByVolumeAndType(final Volume vol, final int type, final Connection conn) throws OMException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        int ret = 0;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_COUNT_HOSTS_BY_VOLUME_AND_TYPE);
            ps.setLong(1, vol.getVolumeID().getMostSignificantBits());
            ps.setLong(2, vol.getVolumeID().getLeastSignificantBits());
            ps.setInt(3, type);
            rs = ps.executeQuery();
            if (rs.next()) {
                ret = rs.getInt(1);
            }
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[2], sqle);
        } finally {
            Peer.closeResultSet(rs);
            Peer.closePreparedStmt(ps);
        }
        return ret;
    }

    public static int doCountHostsByVolumeAndFlags(final Volume vol, final int flags) throws OMException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doCountHostsByVolumeAndFlags(vol, flags, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[6], sqle);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * The flags go first, twice, and the volume ID after them, matching the placeholder order that
     * setup() built.
     */
    public static int doCountHostsByVolumeAndFlags(final Volume vol, final int flags, final Connection conn) throws OMException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        int ret = 0;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_COUNT_HOSTS_BY_VOLUME_AND_FLAGS);
            ps.setInt(1, flags);
            ps.setInt(2, flags);
            ps.setLong(3, vol.getVolumeID().getMostSignificantBits());
            ps.setLong(4, vol.getVolumeID().getLeastSignificantBits());
            rs = ps.executeQuery();
            if (rs.next()) {
                ret = rs.getInt(1);
            }
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[89], sqle);
        } finally {
            Peer.closeResultSet(rs);
            Peer.closePreparedStmt(ps);
        }
        return ret;
    }

    /**
     * Instance variants fill the caller's object rather than creating a new Host, using the same
     * shared select helper.
     */
    protected BaseHost doGetByPK(BaseHost h) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByPK(h, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[6], sqle);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * The primary-key select includes the deleted-bit test, so a deleted host ends in not-found
     * here.
     */
    protected BaseHost doGetByPK(BaseHost h, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
            doGetByPKPS(h, ps);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[16], sqle);
        } finally {
            Peer.closePreparedStmt(ps);
        }
        return h;
    }

    protected BaseHost doGetByPKIncludeDeleted(BaseHost h) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByPKIncludeDeleted(h, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[6], sqle);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * The include-deleted statement lets a host with bit 8 set still load.
     */
    protected BaseHost doGetByPKIncludeDeleted(BaseHost h, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_PK_INCLUDE_DELETED_STATEMENT);
            doGetByPKPS(h, ps);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[16], sqle);
        } finally {
            Peer.closePreparedStmt(ps);
        }
        return h;
    }

    /**
     * Instance method, unlike the other counts, so callers need a HostPeer object.
     */
    public int doCountHostsByType(final int hostType) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doCountHostsByType(hostType, conn);
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[6], sqle);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    public int doCountHostsByType(final int hostType, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        int ret = 0;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_COUNT_HOSTS_BY_TYPE);
            ps.setInt(1, hostType);
            rs = ps.executeQuery();
            if (rs.next()) {
                ret = rs.getInt(1);
            }
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[0], sqle);
        } finally {
            Peer.closeResultSet(rs);
            Peer.closePreparedStmt(ps);
        }
        return ret;
    }

    /**
     * Commits explicitly before closing; if the worker throws, commit is skipped and only the
     * close in finally runs.
     */
    public static void doUpdateLastBackupTaskFields(final UUID hostID, final Date lastBackupTaskFinishTime, final int lastBackupTaskFinishState,
            final long lastBackupTaskTaskRunID) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            doUpdateLastBackupTaskFields(hostID, lastBackupTaskFinishTime, lastBackupTaskFinishState, lastBackupTaskTaskRunID, conn);
            conn.commit();
        } catch (SQLException sqle) {
            throw new OMException(STRINGS[25], sqle);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * lastBackupTaskFinishTime must be non-null because getTime is called on it. The run ID is
     * bound as given, so -1 is stored as -1 here, whereas obj2Statement stores NULL for -1.
     */
    public static void doUpdateLastBackupTaskFields(final UUID hostID, final Date lastBackupTaskFinishTime, final int lastBackupTaskFinishState,
            final long lastBackupTaskTaskRunID, final Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareSelectStatement(conn, UPDATE_LAST_BACKUP_TASK_FIELDS_STATEMENT);
            ps.setTimestamp(1, new Timestamp(lastBackupTaskFinishTime.getTime()));
            ps.setInt(2, lastBackupTaskFinishState);
            ps.setLong(3, lastBackupTaskTaskRunID);
            ps.setLong(4, hostID.getMostSignificantBits());
            ps.setLong(5, hostID.getLeastSignificantBits());
            // Zero rows updated means no host has that ID, which is reported as not-found.
            if (ps.executeUpdate() < 1) {
                throw Peer.getOMNFE();
            }

        } catch (SQLException e) {
            throw new OMException(STRINGS[5], e);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    /**
     * Commits explicitly after the conversion, as doUpdateLastBackupTaskFields does.
     */
    protected static void doConvertLinuxControlPanelHostTypeHosts() throws OMException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            doConvertLinuxControlPanelHostTypeHosts(conn);
            conn.commit();
        } catch (SQLException e) {
            throw new OMException(STRINGS[77], e);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * The statement takes no parameters and its update count is not read.
     */
    protected static void doConvertLinuxControlPanelHostTypeHosts(final Connection conn) throws OMException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareSelectStatement(conn, CONVERT_LINUX_CONTROL_PANEL_HOST_TYPE_HOSTS_STATEMENT);
            ps.execute();

        } catch (SQLException e) {
            throw new OMException(STRINGS[93], e);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    /**
     * commitAndCloseConnection commits the bulk flag change.
     */
    protected static void doUnsetAllDeletedFlags() throws OMException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            doUnsetAllDeletedFlags(conn);
        } catch (SQLException e) {
            throw new OMException(STRINGS[84], e);
        } finally {
            Peer.commitAndCloseConnection(conn);
        }
    }

    /**
     * The update count is ignored, so an empty table is not an error.
     */
    protected static void doUnsetAllDeletedFlags(final Connection conn) throws OMException {
        PreparedStatement ps = null;
        try {
            ps = Peer.prepareStatement(conn, UNSET_ALL_DELETED_FLAGS_STATMENT);
            int rows = ps.executeUpdate();

        } catch (SQLException e) {
            throw new OMException(STRINGS[91], e);
        } finally {
            Peer.closePreparedStmt(ps);
        }
    }

    public static Records doGetByHostsFilter(final HostsFilter hf, final int offset, final int max) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByHostsFilter(hf, conn, offset, max);
        } catch (SQLException e) {
            throw new OMException(STRINGS[84], e);
        } finally {
            Peer.closeConnection(conn);
        }
    }

    /**
     * Works in two stages. It first runs an ID-only query that carries the filter and the
     * ordering, then loads each ID through SELECT_PK_STATEMENT on a second prepared statement. It
     * collects up to max hosts starting at the 0-based offset, and the total comes from the ID
     * query's row count.
     */
    public static Records doGetByHostsFilter(final HostsFilter hf, Connection conn, int offset, int max) throws OMException, OMNotFoundException {
        PreparedStatement psc = null;
        PreparedStatement ps = null;
        Records rs = new Records(10);
        ResultSet rsc = null;
        int count = 0;
        assert offset >= 0;
        assert max > 0;
        // The filter string and order-by string from HostsFilter are appended to the SQL text
        // directly; only the user ID values are computed here.
        String fs = hf.getFilterString();
        try {
            StringBuffer buf;
            // Order-by column 4 needs the volume name, so that variant adds the volume table and
            // its join condition further down.
            if (hf.getOrderByCol() != 4) {
                buf = new StringBuffer(OPTIMIZED_FILTER_SELECT_STATEMENT);
            } else {
                buf = new StringBuffer(OPTIMIZED_FILTER_SELECT_WITH_VOLUME_NAME_STATEMENT);
            }
            // With a user, the permissions table joins the FROM list, and the user ID halves are
            // appended to the SQL as numeric literals rather than bound as parameters.
            if (hf.getUser() != null) {
                buf.append("").append(UserHostPermissionsPeer.TABLE_NAME);
            }
            // The opening where fragment is written only when there is a filter or a user
            // condition; otherwise the statement goes straight on to STRINGS[27] and the ordering.
            if (!fs.equals("") || hf.getUser() != null) {
                buf.append(STRINGS[28]);
                if (!fs.equals("")) {
                    buf.append(fs);
                }
                if (hf.getUser() != null) {
                    User user = hf.getUser();
                    // A separating fragment goes between the filter text and the user condition
                    // only when both are present.
                    if (!fs.equals("")) {
                        buf.append(STRINGS[26]);
                    }
                    buf.append(UserHostPermissionsPeer.USER_ID_MOST);
                    buf.append(STRINGS[14]);
                    buf.append(user.getUserID().getMostSignificantBits());
                    buf.append(STRINGS[12]);
                    buf.append(UserHostPermissionsPeer.USER_ID_LEAST);
                    buf.append(STRINGS[14]);
                    buf.append(user.getUserID().getLeastSignificantBits());
                    buf.append(STRINGS[12]);
                    buf.append(UserHostPermissionsPeer.HOST_ID_MOST);
                    buf.append(STRINGS[14]);
                    buf.append(HostPeer.HOST_ID_MOST);
                    buf.append(STRINGS[12]);
                    buf.append(UserHostPermissionsPeer.HOST_ID_LEAST);
                    buf.append(STRINGS[14]);
                    buf.append(HostPeer.HOST_ID_LEAST);
                    if (!fs.equals("")) {
                        buf.append("");
                    }
                }
            }
            buf.append(STRINGS[27]);
            // With a preceding filter or user condition a connector fragment comes first; the
            // volume ID equality pair then joins hosts to the volume table.
            if (hf.getOrderByCol() == 4) {
                if (!fs.equals("") || hf.getUser() != null) {
                    buf.append(STRINGS[26]);
                }
                buf.append(VolumePeer.VOLUME_ID_MOST);
                buf.append(STRINGS[14]).append(HostPeer.VOLUME_ID_MOST);
                buf.append(STRINGS[12]);
                buf.append(VolumePeer.VOLUME_ID_LEAST).append(STRINGS[14]).append(HostPeer.VOLUME_ID_LEAST);
                if (!fs.equals("") || hf.getUser() != null) {
                    buf.append("");
                }
            }
            buf.append(hf.getOrderByString());
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder().append(STRINGS[30]).append(buf.toString()).append("").toString());
            }
            psc = Peer.prepareSelectStatement(conn, buf.toString());
            // Prepared once and reused for each ID in the loop, because doGetByPKPS rebinds
            // parameters 1 and 2 on every call.
            ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
            rsc = psc.executeQuery();
            // JDBC rows are 1-based, so offset 0 maps to row 1. An offset at or past the end makes
            // absolute return false, which is reported as not-found.
            if (!rsc.absolute(offset + 1)) {
                throw Peer.getOMNFE();
            }
            // The loop ends when max hosts have been collected or the ID rows run out; for
            // example, with offset 20 and max 10 over 100 rows it reads rows 21 to 30 and keeps up
            // to 10 hosts.
            int i = max;
            while (rs.size() != i) {
                UUID hostid = new UUID(rsc.getLong(HostPeer.HOST_ID_MOST_COL), rsc.getLong(HostPeer.HOST_ID_LEAST_COL));
                try {
                    // The primary-key select tests the deleted bit, so an ID it does not return is
                    // skipped instead of failing the page; such a page can hold fewer than max
                    // hosts even when more rows follow.
                    rs.add(doGetByPKPS(hostid, ps));
                } catch (OMNotFoundException e) {
                }
                if (!rsc.next())
                    break;
                i = max;
            }
            // A page with no loadable host is reported as not-found.
            if (rs.size() == 0) {
                throw Peer.getOMNFE();
            }

            // Moving to the last row and reading its number gives the count of rows matched by the
            // ID query, including any skipped in the loop; for 100 rows the total is 100.
            rsc.last();
            rs.setTotalRecordsAvailable(rsc.getRow());
        } catch (SQLException e) {
            throw new OMException(STRINGS[29], e);
        } finally {
            Peer.closeResultSet(rsc);
            Peer.closePreparedStmt(psc);
            Peer.closePreparedStmt(ps);
        }
        return rs;
    }

    // first stage of the string decoding: a single-character string gets its only char XORed
    private static char[] toKeyedChars(String s) {
        // An empty input comes back unchanged, and inputs of two or more chars are left as they
        // are.
        char[] chars = s.toCharArray();
        if (chars.length == 0) return chars;
        if (chars.length < 2) {
            // Only a one-char input gets this extra XOR with 0x46; decode then XORs the same char
            // again with the index-0 key.
            chars[0] ^= 0x46;
        }
        return chars;
    }

    // second stage: XOR every char with a five-value rotating key
    private static String decode(char[] chars) {
        // Returning early matters because the do-while below would otherwise read chars[0] of an
        // empty array and throw ArrayIndexOutOfBoundsException.
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            // The key cycles with the index modulo 5 through 38, 38, 12, 61 and 70, so index 5
            // reuses 38 and index 7 uses 12.
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        // intern makes equal decoded strings share one instance across the class.
        return new String(chars).intern();
    }

}

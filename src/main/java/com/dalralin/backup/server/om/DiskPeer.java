/*
 * Builds, once at class load, the SQL text used to store and look up disk device rows tied to a
 * host, then runs those statements through JDBC and maps the rows to Disk objects. A static
 * initializer fills a table of string fragments and then calls setup, which assembles the
 * statement fields from those fragments and from column names held by the base peer, HostPeer and
 * VolumePeer. Each public query comes in two forms: one opens an embedded connection and closes
 * it, the other takes the caller's connection and closes only its own statement. Results go
 * through the inherited _doSelect or _doMultipleSelect, except the path-only query, which pages
 * its result set itself; rs2Obj maps a row to a Disk and obj2Statement binds one for writing.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DiskPeer extends BaseDevicePeer
{
    private final static long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(DiskPeer.class.getName());
    /**
     * Column count returned by getNumColumns; setup sizes COLUMNS from it and fills exactly three
     * names, so the two must change together.
     */
    protected static int numColumns = 3;
    /**
     * These fields start as null and are filled by setup from the static block below; field
     * initializers run in textual order, so moving these declarations after that block would reset
     * them to null once setup has run.
     */
    protected static String[] COLUMNS = null;
    protected static String WHERE_CLAUSE = null;
    protected static String SELECT_PK_WHERE_CLAUSE = null;
    protected static String SELECT_PK_STATEMENT = null;
    /**
     * Private, unlike its neighbours, so subclasses reach it only through getINSERT_STATEMENT.
     */
    private static String INSERT_STATEMENT = null;
    protected static String UPDATE_STATEMENT = null;
    protected static String SELECT_ALL_HOST_ID_STATEMENT = null;
    protected static String SELECT_ALL_HOST_ID_FLAGS_STATEMENT = null;
    protected static String SELECT_ALL_BY_FLAGS_STATEMENT = null;
    protected static String IS_DISK_TYPE = null;
    protected static String SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = null;
    /**
     * Fragment table read by setup for SQL pieces and by the query methods for log and exception
     * messages; final, so it is assigned once, at the end of the static block.
     */
    private static final String[] decodedStrings;
    static {
        // Twenty-seven slots, indexes 0 through 26; the state machine below fills each of them
        // exactly once, in index order.
        String[] strings = new String[27];
        String[] ns = strings;
        int i = 0;
        String string = "";
        // The state starts at -1, which reaches the default case first: that case stores into slot
        // 0 and moves to state 0 and slot 1. Each case n then stores into the slot chosen by the
        // case before it, so state 25 stores slot 26 and leaves the loop.
        int s = -1;
        decode:
        do
        {
            int n = s;
            // Works on a char array so characters can be rewritten in place before a new String is
            // made from it.
            char[] cs = string.toCharArray();
            int len = cs.length;
            int pos = 0;
            // a one-char string is decoded before the length check; a blank one is left as it is
            boolean bl = len <= 1 && len > 0;
            do
            {
                if (bl)
                {
                    char ch = cs[pos];
                    int key;
                    // The key cycles through five values by position: positions 0, 5 and 10 use
                    // the case 0 key, position 4 falls to the default, and so on.
                    switch (pos % 5)
                    {
                        default:
                            key = 63;
                            break;
                        case 0:
                            key = 18;
                            break;
                        case 1:
                            key = 108;
                            break;
                        case 2:
                            key = 63;
                            break;
                        case 3:
                            key = 79;
                    }
                    // XOR with the position's key; applying the same key a second time would
                    // restore the character.
                    cs[pos] = (char) (ch ^ key);
                    pos++;
                }
                // For strings longer than one char the first pass does nothing but set this flag;
                // the loop condition then brings control back to rewrite every position starting
                // at 0.
                bl = true;
            }
            while (len > pos);
            // intern gives one shared String instance per distinct value.
            String decoded = new String(cs).intern();
            // Example: with s equal to 3 the text lands in strings[4], because case 2 set i to 4;
            // case 3 then sets i to 5 and the state to 4.
            switch (n)
            {
                case 0:
                    ns[i] = decoded;
                    ns = strings;
                    i = 2;
                    string = "";
                    s = 1;
                    break;
                case 1:
                    ns[i] = decoded;
                    ns = strings;
                    i = 3;
                    string = "";
                    s = 2;
                    break;
                case 2:
                    ns[i] = decoded;
                    ns = strings;
                    i = 4;
                    string = "";
                    s = 3;
                    break;
                case 3:
                    ns[i] = decoded;
                    ns = strings;
                    i = 5;
                    string = "";
                    s = 4;
                    break;
                case 4:
                    ns[i] = decoded;
                    ns = strings;
                    i = 6;
                    string = "";
                    s = 5;
                    break;
                case 5:
                    ns[i] = decoded;
                    ns = strings;
                    i = 7;
                    string = "";
                    s = 6;
                    break;
                case 6:
                    ns[i] = decoded;
                    ns = strings;
                    i = 8;
                    string = "";
                    s = 7;
                    break;
                case 7:
                    ns[i] = decoded;
                    ns = strings;
                    i = 9;
                    string = "";
                    s = 8;
                    break;
                case 8:
                    ns[i] = decoded;
                    ns = strings;
                    i = 10;
                    string = "";
                    s = 9;
                    break;
                case 9:
                    ns[i] = decoded;
                    ns = strings;
                    i = 11;
                    string = "";
                    s = 10;
                    break;
                case 10:
                    ns[i] = decoded;
                    ns = strings;
                    i = 12;
                    string = "";
                    s = 11;
                    break;
                case 11:
                    ns[i] = decoded;
                    ns = strings;
                    i = 13;
                    string = "";
                    s = 12;
                    break;
                case 12:
                    ns[i] = decoded;
                    ns = strings;
                    i = 14;
                    string = "";
                    s = 13;
                    break;
                case 13:
                    ns[i] = decoded;
                    ns = strings;
                    i = 15;
                    string = "";
                    s = 14;
                    break;
                case 14:
                    ns[i] = decoded;
                    ns = strings;
                    i = 16;
                    string = "";
                    s = 15;
                    break;
                case 15:
                    ns[i] = decoded;
                    ns = strings;
                    i = 17;
                    string = "";
                    s = 16;
                    break;
                case 16:
                    ns[i] = decoded;
                    ns = strings;
                    i = 18;
                    string = "";
                    s = 17;
                    break;
                case 17:
                    ns[i] = decoded;
                    ns = strings;
                    i = 19;
                    string = "";
                    s = 18;
                    break;
                case 18:
                    ns[i] = decoded;
                    ns = strings;
                    i = 20;
                    string = "";
                    s = 19;
                    break;
                case 19:
                    ns[i] = decoded;
                    ns = strings;
                    i = 21;
                    string = "";
                    s = 20;
                    break;
                case 20:
                    ns[i] = decoded;
                    ns = strings;
                    i = 22;
                    string = "";
                    s = 21;
                    break;
                case 21:
                    ns[i] = decoded;
                    ns = strings;
                    i = 23;
                    string = "";
                    s = 22;
                    break;
                case 22:
                    ns[i] = decoded;
                    ns = strings;
                    i = 24;
                    string = "";
                    s = 23;
                    break;
                case 23:
                    ns[i] = decoded;
                    ns = strings;
                    i = 25;
                    string = "";
                    s = 24;
                    break;
                case 24:
                    ns[i] = decoded;
                    ns = strings;
                    i = 26;
                    string = "";
                    s = 25;
                    break;
                case 25:
                    ns[i] = decoded;
                    // Last slot filled; the labeled break is the only way out of the outer loop,
                    // which otherwise never ends.
                    break decode;
                default:
                    ns[i] = decoded;
                    ns = strings;
                    i = 1;
                    string = "";
                    s = 0;
                    break;
            }
        }
        while (true);
        // Published only after all 27 slots are set.
        decodedStrings = strings;
        // Must follow the assignment above, since setup reads decodedStrings and would throw a
        // NullPointerException on a null table.
        setup();
    }
    
    /**
     * Assembles every statement field once. Order matters: IS_DISK_TYPE is set before the four
     * list queries that append it, and SELECT_PK_WHERE_CLAUSE before initSelectPKStatement, which
     * copies it; StringBuffer.append turns a null String into the text null, so running these out
     * of order would bake that word into the SQL.
     */
    protected static void setup()
    {
        // An instance is built during class initialization only so it can be handed to
        // initUpdateStatement.
        DiskPeer peer = new DiskPeer();
        COLUMNS = new String[numColumns];
        COLUMNS[0] = DEVICE_TYPE;
        COLUMNS[1] = DEVICE_FLAGS;
        COLUMNS[2] = DEVICE_SIZE;
        IS_DISK_TYPE = initIsDiskType();
        WHERE_CLAUSE = initWhereClause();
        SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
        UPDATE_STATEMENT = initUpdateStatement(peer);
        SELECT_PK_STATEMENT = initSelectPKStatement();
        // Lists six columns in the order type, flags, size, path, host id high bits, host id low
        // bits; obj2Statement binds parameters 1 to 6 in that same order, so the two must be
        // edited together.
        INSERT_STATEMENT = (decodedStrings[15]  + (TABLE_NAME) + decodedStrings[16] + (DEVICE_TYPE)
                            + decodedStrings[12] + (DEVICE_FLAGS)
                            + decodedStrings[12] + (DEVICE_SIZE)
                            + decodedStrings[12] + (DEVICE_PATH)
                            + decodedStrings[12] + (HOST_ID_MOST)
                            + decodedStrings[12] + (HOST_ID_LEAST)
                            + decodedStrings[23]
                           );
        // Host listing: after IS_DISK_TYPE come this table's host id columns, then the HostPeer
        // and VolumePeer id columns each paired with a counterpart, with DEVICE_PATH appended
        // last. doGetAllHost binds parameters 1 and 2 to the host id's high and low longs.
        StringBuffer sb = new StringBuffer(SELECT_STATEMENT);
        sb.append(" ");
        sb.append(decodedStrings[1]);
        sb.append(IS_DISK_TYPE);
        sb.append(decodedStrings[22]);
        sb.append(HOST_ID_MOST);
        sb.append(decodedStrings[0]);
        sb.append(HOST_ID_LEAST);
        sb.append(decodedStrings[0]);
        sb.append(HostPeer.HOST_ID_MOST);
        sb.append(decodedStrings[19]);
        sb.append(HOST_ID_MOST);
        sb.append(decodedStrings[22]);
        sb.append(HostPeer.HOST_ID_LEAST);
        sb.append(decodedStrings[19]);
        sb.append(HOST_ID_LEAST);
        sb.append(decodedStrings[22]);
        sb.append(VolumePeer.VOLUME_ID_MOST);
        sb.append(decodedStrings[19]);
        sb.append(HostPeer.VOLUME_ID_MOST);
        sb.append(decodedStrings[22]);
        sb.append(VolumePeer.VOLUME_ID_LEAST);
        sb.append(decodedStrings[19]);
        sb.append(HostPeer.VOLUME_ID_LEAST);
        sb.append(decodedStrings[18]);
        sb.append(DEVICE_PATH);
        sb.append(decodedStrings[24]);
        SELECT_ALL_HOST_ID_STATEMENT = sb.toString();
        // Same shape as the host listing with the flags fragment added before the host id;
        // doGetAllHostEnabled binds parameters 1 and 2 to the int 1, then 3 and 4 to the host id.
        sb = new StringBuffer(SELECT_STATEMENT);
        sb.append(" ");
        sb.append(decodedStrings[1]);
        sb.append(IS_DISK_TYPE);
        sb.append(decodedStrings[22]);
        sb.append(decodedStrings[17] + DEVICE_FLAGS + decodedStrings[13]);
        sb.append(decodedStrings[0]);
        sb.append(HOST_ID_MOST);
        sb.append(decodedStrings[0]);
        sb.append(HOST_ID_LEAST);
        sb.append(decodedStrings[0]);
        sb.append(HostPeer.HOST_ID_MOST);
        sb.append(decodedStrings[19]);
        sb.append(HOST_ID_MOST);
        sb.append(decodedStrings[22]);
        sb.append(HostPeer.HOST_ID_LEAST);
        sb.append(decodedStrings[19]);
        sb.append(HOST_ID_LEAST);
        sb.append(decodedStrings[22]);
        sb.append(VolumePeer.VOLUME_ID_MOST);
        sb.append(decodedStrings[19]);
        sb.append(HostPeer.VOLUME_ID_MOST);
        sb.append(decodedStrings[22]);
        sb.append(VolumePeer.VOLUME_ID_LEAST);
        sb.append(decodedStrings[19]);
        sb.append(HostPeer.VOLUME_ID_LEAST);
        sb.append(decodedStrings[18]);
        sb.append(DEVICE_PATH);
        sb.append(decodedStrings[24]);
        SELECT_ALL_HOST_ID_FLAGS_STATEMENT = sb.toString();
        // Path-only query: starts from its own fragment with DEVICE_PATH_COL and TABLE_NAME
        // instead of SELECT_STATEMENT and leaves out the HostPeer and VolumePeer columns;
        // doGetAllPathsByHostEnabled reads only DEVICE_PATH_COL from each row, with the same four
        // bindings as the enabled listing.
        sb = new StringBuffer(decodedStrings[14]).append(DEVICE_PATH_COL).append(decodedStrings[20]).append(TABLE_NAME);
        sb.append(" ");
        sb.append(decodedStrings[1]);
        sb.append(IS_DISK_TYPE);
        sb.append(decodedStrings[22]);
        sb.append(decodedStrings[17] + DEVICE_FLAGS + decodedStrings[13]);
        sb.append(decodedStrings[0]);
        sb.append(HOST_ID_MOST);
        sb.append(decodedStrings[0]);
        sb.append(HOST_ID_LEAST);
        sb.append(decodedStrings[21]);
        sb.append(decodedStrings[18]);
        sb.append(DEVICE_PATH);
        sb.append(decodedStrings[24]);
        SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = sb.toString();
        // Flags filter with no host id condition; doGetByFlags binds the same flags value to
        // parameters 1 and 2.
        sb = new StringBuffer(SELECT_STATEMENT);
        sb.append(" ");
        sb.append(decodedStrings[1]);
        sb.append(IS_DISK_TYPE);
        sb.append(decodedStrings[22]);
        sb.append(decodedStrings[17] + DEVICE_FLAGS + decodedStrings[13]);
        sb.append(decodedStrings[0]);
        sb.append(HostPeer.HOST_ID_MOST);
        sb.append(decodedStrings[19]);
        sb.append(HOST_ID_MOST);
        sb.append(decodedStrings[22]);
        sb.append(HostPeer.HOST_ID_LEAST);
        sb.append(decodedStrings[19]);
        sb.append(HOST_ID_LEAST);
        sb.append(decodedStrings[22]);
        sb.append(VolumePeer.VOLUME_ID_MOST);
        sb.append(decodedStrings[19]);
        sb.append(HostPeer.VOLUME_ID_MOST);
        sb.append(decodedStrings[22]);
        sb.append(VolumePeer.VOLUME_ID_LEAST);
        sb.append(decodedStrings[19]);
        sb.append(HostPeer.VOLUME_ID_LEAST);
        sb.append(decodedStrings[18]);
        sb.append(DEVICE_PATH);
        sb.append(decodedStrings[24]);
        SELECT_ALL_BY_FLAGS_STATEMENT = sb.toString();
    }
    
    /**
     * Appends the literal 1 after DEVICE_TYPE and a fragment, so the test needs no bound
     * parameter; each of the four list queries embeds this text, while the primary key and where
     * clauses do not.
     */
    protected static String initIsDiskType()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(DEVICE_TYPE);
        sb.append(decodedStrings[26]);
        sb.append(1);
        return sb.toString();
    }
    
    /**
     * Joins SELECT_STATEMENT and the primary key clause with a space; doGetByPKPS binds path, then
     * host id high and low longs, to the result.
     */
    protected static String initSelectPKStatement()
    {
        StringBuffer sb = new StringBuffer(SELECT_STATEMENT);
        sb.append(" ");
        sb.append(SELECT_PK_WHERE_CLAUSE);
        return sb.toString();
    }
    
    /**
     * Keyed by device path plus the two host id longs, the same three values that identify a disk
     * in doGetByPKPS; handed to the base peer through getWHERE_CLAUSE.
     */
    protected static String initWhereClause()
    {
        StringBuffer sb = new StringBuffer(decodedStrings[1]);
        sb.append(DEVICE_PATH);
        sb.append(decodedStrings[0]);
        sb.append(HOST_ID_MOST);
        sb.append(decodedStrings[0]);
        sb.append(HOST_ID_LEAST);
        sb.append(decodedStrings[2]);
        sb.append("");
        return sb.toString();
    }
    
    /**
     * Begins like initWhereClause with path and host id, then appends the same HostPeer and
     * VolumePeer id pairings used by the list queries.
     */
    protected static String initSelectPKWhereClause()
    {
        StringBuffer sb = new StringBuffer(decodedStrings[1]);
        sb.append(DEVICE_PATH);
        sb.append(decodedStrings[0]);
        sb.append(HOST_ID_MOST);
        sb.append(decodedStrings[0]);
        sb.append(HOST_ID_LEAST);
        sb.append(decodedStrings[0]);
        sb.append(HostPeer.HOST_ID_MOST);
        sb.append(decodedStrings[19]);
        sb.append(HOST_ID_MOST);
        sb.append(decodedStrings[22]);
        sb.append(HostPeer.HOST_ID_LEAST);
        sb.append(decodedStrings[19]);
        sb.append(HOST_ID_LEAST);
        sb.append(decodedStrings[22]);
        sb.append(VolumePeer.VOLUME_ID_MOST);
        sb.append(decodedStrings[19]);
        sb.append(HostPeer.VOLUME_ID_MOST);
        sb.append(decodedStrings[22]);
        sb.append(VolumePeer.VOLUME_ID_LEAST);
        sb.append(decodedStrings[19]);
        sb.append(HostPeer.VOLUME_ID_LEAST);
        sb.append("");
        return sb.toString();
    }
    
    /**
     * Binds the three key values in the order the primary key clause expects, then lets _doSelect
     * fill the Disk created here; a SQLException from binding or selecting becomes an OMException.
     * The host and its id must be non-null, since binding dereferences both.
     */
    private static Disk doGetByPKPS(String devicePath, Host host, PreparedStatement ps)
    throws OMException, OMNotFoundException
    {
        Disk disk = new Disk(devicePath);
        // Guarded so the message string is built only when debug output is on.
        if (logger.isDebugEnabled())
        {
            logger.debug(decodedStrings[10] + devicePath + decodedStrings[12] + host.getHostID().toString() + "");
        }
        try
        {
            ps.setString(1, devicePath);
            ps.setLong(2, host.getHostID().getMostSignificantBits());
            ps.setLong(3, host.getHostID().getLeastSignificantBits());
            _doSelect(disk, ps);
        }
        catch (SQLException e)
        {
            throw new OMException(decodedStrings[11], e);
        }
        return disk;
    }
    
    /**
     * Owns its connection: opens an embedded one, delegates, and closes it in finally even when
     * the lookup throws. A SQLException raised while obtaining the connection surfaces as an
     * OMException.
     */
    public static Disk doGetByPK(String devicePath, Host host)
    throws OMException, OMNotFoundException
    {
        Connection conn = null;
        try
        {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByPK(devicePath, host, conn);
        }
        catch (SQLException ie)
        {
            throw new OMException(decodedStrings[6], ie);
        }
        finally
        {
            closeConnection(conn);
        }
    }
    
    /**
     * Uses the caller's connection and closes only the statement it prepares, leaving the
     * connection open for further work.
     */
    public static Disk doGetByPK(String devicePath, Host host, Connection conn)
    throws OMException, OMNotFoundException
    {
        PreparedStatement ps = null;
        try
        {
            ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
            return doGetByPKPS(devicePath, host, ps);
        }
        catch (SQLException ie)
        {
            throw new OMException(decodedStrings[4], ie);
        }
        finally
        {
            closePreparedStmt(ps);
        }
    }
    
    public static Records doGetAllHost(Host host, int start, int limit)
    throws OMException, OMNotFoundException
    {
        Connection conn = null;
        try
        {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllHost(host, conn, start, limit);
        }
        catch (SQLException ie)
        {
            throw new OMException(decodedStrings[6], ie);
        }
        finally
        {
            closeConnection(conn);
        }
    }
    
    /**
     * Binds only the two host id longs; the disk type test in the statement text takes no
     * parameter. start and limit go to _doMultipleSelect for paging.
     */
    public static Records doGetAllHost(Host host, Connection conn, int start, int limit)
    throws OMException, OMNotFoundException
    {
        PreparedStatement ps = null;
        try
        {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_STATEMENT);
            ps.setLong(1, host.getHostID().getMostSignificantBits());
            ps.setLong(2, host.getHostID().getLeastSignificantBits());
            return _doMultipleSelect(new DiskPeer(), ps, start, limit);
        }
        catch (SQLException ie)
        {
            throw new OMException(decodedStrings[3], ie);
        }
        finally
        {
            closePreparedStmt(ps);
        }
    }
    
    /**
     * Connection-owning form of the enabled listing, with the same open, delegate and close
     * pattern as doGetByPK.
     */
    public static Records doGetAllHostEnabled(Host host, int start, int limit)
    throws OMException, OMNotFoundException
    {
        Connection conn = null;
        try
        {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllHostEnabled(host, conn, start, limit);
        }
        catch (SQLException ie)
        {
            throw new OMException(decodedStrings[6], ie);
        }
        finally
        {
            closeConnection(conn);
        }
    }
    
    /**
     * Parameters 1 and 2 are both set to the int 1 before the host id fills 3 and 4; doGetByFlags
     * fills the same pair of slots from its argument instead.
     */
    public static Records doGetAllHostEnabled(Host host, Connection conn, int start, int limit)
    throws OMException, OMNotFoundException
    {
        PreparedStatement ps = null;
        try
        {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_FLAGS_STATEMENT);
            ps.setInt(1, 1);
            ps.setInt(2, 1);
            ps.setLong(3, host.getHostID().getMostSignificantBits());
            ps.setLong(4, host.getHostID().getLeastSignificantBits());
            return _doMultipleSelect(new DiskPeer(), ps, start, limit);
        }
        catch (SQLException ie)
        {
            throw new OMException(decodedStrings[5], ie);
        }
        finally
        {
            closePreparedStmt(ps);
        }
    }
    
    /**
     * Declares only OMException, because the path query below reads rows itself rather than going
     * through _doMultipleSelect.
     */
    public static Records doGetAllPathsByHostEnabled(Host host, int start, int limit)
    throws OMException
    {
        Connection conn = null;
        try
        {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllPathsByHostEnabled(host, conn, start, limit);
        }
        catch (SQLException ie)
        {
            throw new OMException(decodedStrings[6], ie);
        }
        finally
        {
            closeConnection(conn);
        }
    }
    
    /**
     * Pages the result set by hand and collects plain path strings rather than Disk objects.
     * Example: start 10 and limit 5 over 12 rows moves to row 11, adds rows 11 and 12, stops when
     * next returns false, then sets the total to 12.
     */
    public static Records doGetAllPathsByHostEnabled(Host host, Connection conn, int start, int limit)
    throws OMException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Records records = new Records();
        try
        {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT);
            ps.setInt(1, 1);
            ps.setInt(2, 1);
            ps.setLong(3, host.getHostID().getMostSignificantBits());
            ps.setLong(4, host.getHostID().getLeastSignificantBits());
            rs = ps.executeQuery();
            // JDBC rows are numbered from 1, so start 0 means the first row; absolute returns
            // false when start is at or past the row count, leaving records empty. absolute and
            // last throw SQLException on a forward-only result set, so the statement must yield a
            // scrollable one.
            if (rs.absolute(start + 1))
            {
                do
                {
                    // Checked before adding, so a limit of 0 adds nothing and a limit of 5 stops
                    // after the fifth path; a negative limit never matches and every remaining row
                    // is added.
                    if (records.size() == limit)
                    {
                        break;
                    }
                    records.add(rs.getString(DEVICE_PATH_COL));
                }
                while (rs.next());
            }
            // The total is set only when this page holds a row; rs.last moves to the final row,
            // whose number is the full row count of the query rather than the page size.
            if (records.size() > 0)
            {
                rs.last();
                records.setTotalRecordsAvailable(rs.getRow());
            }
            return records;
        }
        catch (SQLException sqle)
        {
            throw new OMException(decodedStrings[25], sqle);
        }
        finally
        {
            // The result set is closed before the statement that produced it.
            closeResultSet(rs);
            closePreparedStmt(ps);
        }
    }

    /**
     * Connection-owning form of the flags query, with the same open, delegate and close pattern as
     * the other wrappers.
     */
    public static Records doGetByFlags(int flags, int start, int limit)
    throws OMException, OMNotFoundException
    {
        Connection conn = null;
        try
        {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByFlags(flags, conn, start, limit);
        }
        catch (SQLException ie)
        {
            throw new OMException(decodedStrings[6], ie);
        }
        finally
        {
            closeConnection(conn);
        }
    }
    
    /**
     * Lists disks of every host, filtered only by the given flags value, which is bound to both
     * flag parameters.
     */
    public static Records doGetByFlags(int flags, Connection conn, int start, int limit)
    throws OMException, OMNotFoundException
    {
        PreparedStatement ps = null;
        try
        {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);
            // Logs the statement text and the driver's reported parameter count, which lets one
            // check that the two setInt calls below fit the text.
            if (logger.isDebugEnabled())
            {
                logger.debug(decodedStrings[7] + SELECT_ALL_BY_FLAGS_STATEMENT);
                logger.debug(decodedStrings[8] + ps.getParameterMetaData().getParameterCount());
            }
            ps.setInt(1, flags);
            ps.setInt(2, flags);
            return _doMultipleSelect(new DiskPeer(), ps, start, limit);
        }
        catch (SQLException ie)
        {
            throw new OMException(decodedStrings[9], ie);
        }
        finally
        {
            closePreparedStmt(ps);
        }
    }
    
    /**
     * A Disk with a null path, left for rs2Obj to fill from a row.
     */
    @Override
    protected BaseObject newObject()
    {
        return new Disk(null);
    }

    
    /**
     * Casts to BaseDisk, so any other object throws ClassCastException; the host and its id must
     * be non-null. Parameter indexes follow the INSERT_STATEMENT column order.
     */
    @Override
    protected void obj2Statement(BaseObject object, PreparedStatement ps)
    throws SQLException
    {
        BaseDisk disk = (BaseDisk) object;
        ps.setInt(1, disk.getDeviceType());
        ps.setInt(2, disk.getFlags());
        ps.setLong(3, disk.getSize());
        ps.setString(4, disk.getDevicePath());
        ps.setLong(5, disk.getHost().getHostID().getMostSignificantBits());
        ps.setLong(6, disk.getHost().getHostID().getLeastSignificantBits());
    }

    
    /**
     * Reads the disk columns by name, then gives the same row to the host's own peer to fill a
     * Host that starts with a fresh UUID, so the row must also carry the host's columns.
     */
    @Override
    protected void rs2Obj(BaseObject object, ResultSet rs)
    throws OMException, SQLException
    {
        BaseDisk disk = (BaseDisk) object;
        Host host = new Host(new UUID());
        disk.setDevicePath(rs.getString(DEVICE_PATH_COL));
        disk.setFlags(rs.getInt(DEVICE_FLAGS_COL));
        disk.setDeviceType(rs.getInt(DEVICE_TYPE_COL));
        disk.setSize(rs.getLong(DEVICE_SIZE_COL));
        host.getPeer().rs2Obj(host, rs);
        disk.setHost(host);
        markObjectSaved(disk);
    }

    /**
     * These getters hand the base peer this class's own static column list and statements.
     */
    @Override
    protected String[] getCOLUMNS()
    {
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
    protected String getUPDATE_STATEMENT() {
        return UPDATE_STATEMENT;
    }
}

/*
 * Maps cluster-node rows to ClusterNode objects and back, using SQL text that is assembled once
 * when the class loads. The static block at the end runs setup(), which joins the decoded STRINGS
 * pieces with the table and column names into the SELECT, INSERT, UPDATE, DELETE and lookup
 * statements. The public finders either open an embedded connection and close it when done, or use
 * a connection the caller supplies; they prepare one of those statements, bind values and hand it
 * to the inherited _doSelect or _doMultipleSelect. Those base routines call back into newObject,
 * rs2Obj and the getters below. The bind positions in obj2Statement, psSetPK and the finders have
 * to follow the column order fixed in setup().
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerType;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtil;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 集群节点表的持久化作业和基于主键的查询作业
 * <p>
 * 具体实现由ClusterNode的基类BaseClusterNode完成
 */
public class ClusterNodePeer extends Peer {

	/**
	 * Fixed so that the serialized form of this peer keeps the same version identifier.
	 */
	private final static long serialVersionUID = 1L;

	/**
	 * 解码后的字符串一览
	 */
	private static final String[] STRINGS = new String[] { decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")) };

	/**
	 * Used for the debug trace in doGetByPKPS.
	 */
	private final static Logger logger = Logger.getLogger(ClusterNodePeer.class
			.getName());

	/**
	 * 表名称
	 */
	protected static String TABLE_NAME = decode(prepare(""));

	/**************************************
	 * 持久化作用用字段的定义 begin
	 **************************************/
	
	/**
	 * 服务器ID高位字段名(共通)
	 */
	protected static String SERVER_ID_MOST_COL = decode(prepare(""));

	/**
	 * 服务器ID低位字段名(共通)
	 */
	protected static String SERVER_ID_LEAST_COL = decode(prepare(""));

	/**
	 * 主机名字段名(共通)
	 */
	protected static String HOST_NAME_COL = decode(prepare(""));

	/**
	 * 服务器类型字段名(共通)
	 */
	protected static String SERVER_TYPE_COL = decode(prepare(""));

	/**
	 * 模数字段名(共通)
	 */
	protected static String MODULUS_COL = decode(prepare(""));

	/**
	 * 公开指数字段名(共通)
	 */
	protected static String PUBLIC_EXPONENT_COL = decode(prepare(""));

	/**
	 * 标志字段名(共通)
	 */
	protected static String FLAGS_COL = decode(prepare(""));

	/**
	 * serverIDMost字段(完整TABLE名称)
	 */
	protected static String SERVER_ID_MOST = TABLE_NAME + "" + SERVER_ID_MOST_COL;

	/**
	 * serverIDLeast字段(完整TABLE名称)
	 */
	protected static String SERVER_ID_LEAST = TABLE_NAME + "" + SERVER_ID_LEAST_COL;

	/**
	 * hostName字段(完整TABLE名称)
	 */
	protected static String HOST_NAME = TABLE_NAME + "" + HOST_NAME_COL;

	/**
	 * serverType字段(完整TABLE名称)
	 */
	protected static String SERVER_TYPE = TABLE_NAME + "" + SERVER_TYPE_COL;

	/**
	 * modulus字段(完整TABLE名称)
	 */
	protected static String MODULUS = TABLE_NAME + "" + MODULUS_COL;

	/**
	 * publicExponent字段(完整TABLE名称)
	 */
	protected static String PUBLIC_EXPONENT = TABLE_NAME + "" + PUBLIC_EXPONENT_COL;

	/**
	 * flags字段(完整TABLE名称)
	 */
	protected static String FLAGS = TABLE_NAME + "" + FLAGS_COL;
	
	/**
	 * 字段数(共通)
	 */
	protected static int numColumns = 5;

	/**
	 * 字段一览(完整TABLE名称)
	 */
	protected static String[] COLUMNS = null;

	/**
	 * WHERE句(完整TABLE名称)
	 */
	protected static String WHERE_CLAUSE = null;

	/**
	 * 根据主健指定时的WHERE句(完整TABLE名称)
	 */
	protected static String SELECT_PK_WHERE_CLAUSE = null;

	/**
	 * INSERT句(完整TABLE名称)
	 */
	private static String INSERT_STATEMENT = null;

	/**
	 * UPDATE句(完整TABLE名称)
	 */
	protected static String UPDATE_STATEMENT = null;

	/**
	 * DELETE句(完整TABLE名称)
	 */
	protected static String DELETE_STATEMENT = null;

	/**
	 * SELECT句(完整TABLE名称)
	 */
	protected static String SELECT_STATEMENT = null;

	/**
	 * 根据主键检索时的语句
	 */
	protected static String SELECT_PK_STATEMENT = null;

	/**
	 * 根据服务器类型检索所有集群节点信息的语句(完整TABLE名称)
	 */
	protected static String SELECT_ALL_BY_SERVER_TYPE_STATEMENT = null;

	/**
	 * 检索所有集群节点信息按主机名排序的语句(完整TABLE名称)
	 */
	protected static String SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT = null;

	/**
	 * 根据Hostname检索集群节点信息的语句(完整TABLE名称)
	 */
	protected static String SELECT_BY_HOST_NAME_STATEMENT = null;

	/**
	 * 根据公钥检索集群节点信息的语句(完整TABLE名称)
	 */
	protected static String SELECT_BY_PUBLIC_KEY_STATEMENT = null;

	/**************************************
	 * 持久化作用用字段的定义 end
	 **************************************/

	/**
	 * 字段的再定义
	 */
	protected static void setup() {
		// Runs from the static block after every static field above has been given its value, so
		// all column names are set; if the block were moved above the fields, the later "= null"
		// initializers would wipe what this method builds.
		ClusterNodePeer peer = (ClusterNodePeer)null;

		// The initUpdateStatement, initDeleteStatement and initSelectPKStatement helpers take a
		// peer argument, so an instance of this class is made for them here.
		peer = new ClusterNodePeer();

		// 初始化字段
		COLUMNS = new String[numColumns];
		// Only the five non-key columns are listed, and their count has to equal numColumns; the
		// two server-ID key columns are kept out of COLUMNS and are handled through the WHERE
		// clauses instead.
		COLUMNS[0] = HOST_NAME;
		COLUMNS[1] = SERVER_TYPE;
		COLUMNS[2] = MODULUS;
		COLUMNS[3] = PUBLIC_EXPONENT;
		COLUMNS[4] = FLAGS;

		// Both WHERE clauses name the high half of the ID before the low half. psSetPK and
		// doGetByPKPS rely on that order when they bind the high bits at position 1 and the low
		// bits at position 2.
		WHERE_CLAUSE = initWhereClause(); // WHERE句
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(peer); // UPDATE句
		DELETE_STATEMENT = initDeleteStatement(peer);

		// SELECT_STATEMENT has to exist before the lookup statements below, because each of them
		// starts as a copy of it.
		SELECT_STATEMENT = STRINGS[15] + TABLE_NAME;
		// Column order here is host name, server type, modulus, public exponent, flags, then the
		// two ID halves, which matches bind positions 1 to 7 in obj2Statement; reordering either
		// side without the other stores values in the wrong columns.
		INSERT_STATEMENT = new StringBuilder(STRINGS[21]).append(TABLE_NAME)
				.append(STRINGS[20]).append(HOST_NAME).append(STRINGS[19]).append(
						SERVER_TYPE).append(STRINGS[19]).append(MODULUS).append(STRINGS[19])
				.append(PUBLIC_EXPONENT).append(STRINGS[19]).append(FLAGS).append(STRINGS[19])
				.append(SERVER_ID_MOST).append(STRINGS[19]).append(SERVER_ID_LEAST)
				.append(STRINGS[14]).toString();

		SELECT_PK_STATEMENT = initSelectPKStatement(peer);
		// Unlike the other lookups this one adds no WHERE part and binds nothing, so
		// doGetAllOrderByHostName sets no parameters before running it.
		SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT = (new StringBuilder(SELECT_STATEMENT))
				.append(" ").append(STRINGS[17]).append(HOST_NAME).append("")
				.toString();

		StringBuffer sb = new StringBuffer(SELECT_STATEMENT);
		// One value is bound for this statement: doGetAllByServerType sets the numeric server type
		// at position 1.
		sb.append(STRINGS[16]).append(STRINGS[20]).append(SERVER_TYPE)
				.append(STRINGS[2]).append(STRINGS[18]);
		SELECT_ALL_BY_SERVER_TYPE_STATEMENT = sb.toString();

		sb = new StringBuffer(SELECT_STATEMENT);
		// doGetByHostName binds the host name string at position 1.
		sb.append(STRINGS[16]).append(STRINGS[20]).append(HOST_NAME)
				.append(STRINGS[2]).append(STRINGS[18]);
		SELECT_BY_HOST_NAME_STATEMENT = sb.toString();

		sb = new StringBuffer(SELECT_STATEMENT);
		// Modulus is appended before the exponent, so doGetAllByPublicKey binds the modulus bytes
		// at position 1 and the exponent at position 2.
		sb.append(STRINGS[16]).append(STRINGS[20]).append(MODULUS).append(STRINGS[3])
				.append(PUBLIC_EXPONENT).append(STRINGS[2]).append(STRINGS[18]);
		SELECT_BY_PUBLIC_KEY_STATEMENT = sb.toString();

	}

	/**
	 * 根据主键检索时的WHERE句的生成
	 */
	protected static String initSelectPKWhereClause() {
		// Built from the same pieces, in the same order, as initWhereClause, so the two clauses
		// come out as identical text.
		StringBuffer sb = new StringBuffer(STRINGS[1]);
		sb.append(SERVER_ID_MOST).append(STRINGS[3]).append(
				SERVER_ID_LEAST).append(STRINGS[2])
				.append("");

		return sb.toString();
	}
	
	/**
	 * WHERE句的生成
	 * 
	 */
	protected static String initWhereClause() {
		// The high half of the server ID comes first and the low half second, which is the order
		// psSetPK binds them in.
		StringBuffer whereClause = new StringBuffer(STRINGS[1]);
		whereClause.append(SERVER_ID_MOST).append(STRINGS[3])
				.append(SERVER_ID_LEAST).append(STRINGS[2])
				.append("");

		return whereClause.toString();
	}

	private static ClusterNode doGetByPKPS(UUID id, PreparedStatement ps)
			throws OMException, OMNotFoundException {
		// The node holds just the requested ID at this point; the overload below fills in the
		// remaining fields from the row.
		ClusterNode node = new ClusterNode(id);
		doGetByPKPS(node, ps);
		return node;
	}

	private static ClusterNode doGetByPKPS(ClusterNode node, PreparedStatement ps)
			throws OMException, OMNotFoundException {
		// A node without an ID fails here with OMException before anything is bound, which avoids
		// a NullPointerException when the UUID is split.
		if (node.getServerID() == null) {
			throw new OMException(STRINGS[7]);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[9] + node.getServerID().toString());
			}
			try {
				// The 128-bit UUID is stored as two signed longs; rs2Obj puts it back together
				// with new UUID(most, least), so the split is exact in both directions.
				ps.setLong(1, node.getServerID().getMostSignificantBits());
				ps.setLong(2, node.getServerID().getLeastSignificantBits());
				_doSelect(node, ps);
				return node;
			} catch (SQLException e) {
				// Only SQLException is wrapped; an OMNotFoundException from _doSelect propagates
				// unchanged to the caller.
				throw new OMException(STRINGS[8], e);
			}
		}
	}

	/**
	 * 根据由id指示的主键获取集群节点信息<p>
	 * 
	 * @param id 主键
	 * @return ClusterNode对象
	 * @throws OMException OBJECT MODEL异常
	 * @throws OMNotFoundException 对象未找到
	 */
	public static ClusterNode doGetByPK(UUID id) throws OMException,
			OMNotFoundException {
		// Connections obtained here are closed in the finally block whether the lookup succeeds or
		// throws. The catch wraps SQLException from getting the connection, since the delegated
		// overload already turns its own SQL failures into OMException.
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(id, conn);
		} catch (SQLException e) {
			throw new OMException(STRINGS[5], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * 根据由id指示的主键获取集群节点信息<p>
	 * 
	 * @param id 主键
	 * @param conn Connection对象
	 * @return ClusterNode对象
	 * @throws OMException OBJECT MODEL异常
	 * @throws OMNotFoundException 对象未找到
	 */
	public static ClusterNode doGetByPK(UUID id, Connection conn)
			throws OMException, OMNotFoundException {
	    
		// The caller owns conn and it is left open; only the statement prepared here is closed in
		// the finally block.
		PreparedStatement ps = null;
		ClusterNode node = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			node = doGetByPKPS(id, ps);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closePreparedStmt(ps);
		}

		return node;
	}

	/**
	 * 获取所有集群节点信息并按主机名排序<p>
	 * @param startingPageNumber 起始页码
	 * @param pageSize 每页件数
	 * 
	 * @return Records对象
	 * @throws OMException OBJECT MODEL异常
	 * @throws OMNotFoundException 对象未找到
	 */
	public static Records doGetAllOrderByHostName(int startingPageNumber,
			int pageSize) throws OMException, OMNotFoundException {
		// The paging arguments are passed through unchanged to the overload that takes a
		// connection.
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllOrderByHostName(conn, startingPageNumber, pageSize);
		} catch (SQLException e) {
			throw new OMException(STRINGS[5], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * 获取所有集群节点信息并按主机名排序<p>
	 * 
	 * @param conn Connection对象
	 * @param startingPageNumber 起始页码
	 * @param pageSize 每页件数
	 * @return Records对象
	 * @throws OMException OBJECT MODEL异常
	 * @throws OMNotFoundException 对象未找到
	 */
	public static Records doGetAllOrderByHostName(Connection conn,
			int startingPageNumber, int pageSize) throws OMException,
			OMNotFoundException {

		// A fresh peer is given to _doMultipleSelect so that rows can be turned into objects
		// through this class's newObject and rs2Obj.
		PreparedStatement ps = null;
		Records records = null;
		try {
			ps = Peer.prepareSelectStatement(conn,
					SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT);
			records = _doMultipleSelect(new ClusterNodePeer(), ps,
					startingPageNumber, pageSize);
		} catch (SQLException e) {
			throw new OMException(STRINGS[4], e);
		} finally {
			closePreparedStmt(ps);
		}
		return records;
	}

	/**
	 * 根据服务器类型取得所有的集群节点信息<p>
	 * 
	 * @param serverType 服务器类型
	 * @param startingPageNumber 起始页码
	 * @param pageSize 每页件数
	 * @return Records对象
	 * @throws OMException OBJECT MODEL异常
	 * @throws OMNotFoundException 对象未找到
	 */
	public static Records doGetAllByServerType(ServerType serverType,
			int startingPageNumber, int pageSize) throws OMException,
			OMNotFoundException {
		// Opens and closes its own embedded connection, in the same pattern as doGetByPK(UUID).
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByServerType(serverType, conn, startingPageNumber,
					pageSize);
		} catch (SQLException e) {
			throw new OMException(STRINGS[5], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * 根据服务器类型取得所有的集群节点信息<p>
	 * 
	 * @param serverType 服务器类型
	 * @param conn Connection对象
	 * @param startingPageNumber 起始页码
	 * @param pageSize 每页件数
	 * @return Records对象
	 * @throws OMException OBJECT MODEL异常
	 * @throws OMNotFoundException 对象未找到
	 */
	public static Records doGetAllByServerType(ServerType serverType,
			Connection conn, int startingPageNumber, int pageSize)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records nodes = null;
		try {
			ps = Peer.prepareSelectStatement(conn,
					SELECT_ALL_BY_SERVER_TYPE_STATEMENT);
			// A null serverType raises NullPointerException here, and since that is not a
			// SQLException it is not wrapped in OMException.
			ps.setInt(1, serverType.getNumericValue());
			nodes = _doMultipleSelect(new ClusterNodePeer(), ps,
					startingPageNumber, pageSize);
		} catch (SQLException e) {
			throw new OMException(STRINGS[13], e);
		} finally {
			closePreparedStmt(ps);
		}
		return nodes;
	}

	/**
	 * 根据公钥检索集群节点信息<p>
	 * 
	 * @param publicKey 公钥
	 * @param startingPageNumber 起始页码
	 * @param pageSize 每页件数
	 * @return Records对象
	 * @throws OMException OBJECT MODEL异常
	 * @throws OMNotFoundException 对象未找到
	 */
	public static Records doGetAllByPublicKey(PublicKey publicKey,
			int startingPageNumber, int pageSize) throws OMException,
			OMNotFoundException {
		// Opens and closes its own embedded connection; failures in the key conversion come back
		// from the overload already wrapped.
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByPublicKey(publicKey, conn, startingPageNumber,
					pageSize);
		} catch (SQLException e) {
			throw new OMException(STRINGS[5], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * 根据公钥检索集群节点信息<p>
	 * 
	 * @param publicKey 公钥
	 * @param conn Connection对象
	 * @param startingPageNumber 起始页码
	 * @param pageSize 每页件数
	 * @return Records对象
	 * @throws OMException OBJECT MODEL异常
	 * @throws OMNotFoundException 对象未找到
	 */
	public static Records doGetAllByPublicKey(PublicKey publicKey,
			Connection conn, int startingPageNumber, int pageSize)
			throws OMException, OMNotFoundException {

		PreparedStatement ps = null;
		Records nodes = null;
		RSAPublicKeySpec keySpec = null;
		try {
			// The key is converted before any statement is prepared, so a CryptoException leaves
			// nothing open and is wrapped with its own message.
			keySpec = CryptoUtil.getRSAPublicKeySpec(publicKey);
		} catch (CryptoException e) {
			throw new OMException(STRINGS[11], e);
		}

		try {
			ps = Peer.prepareSelectStatement(conn,
					SELECT_BY_PUBLIC_KEY_STATEMENT);
			// toByteArray gives the big-endian two's-complement bytes, and rs2Obj's new
			// BigInteger(bytes) reverses that exactly. For example, a modulus of 128 is stored as
			// {0x00, 0x80} and read back as 128. Matching therefore depends on the same byte form
			// that obj2Statement writes.
			ps.setBytes(1, keySpec.getModulus().toByteArray());
			// longValue keeps just the low 64 bits of the exponent; a common exponent such as
			// 65537 fits and matches the long written by obj2Statement.
			ps.setLong(2, keySpec.getPublicExponent().longValue());

			nodes = _doMultipleSelect(new ClusterNodePeer(), ps,
					startingPageNumber, pageSize);
		} catch (SQLException e) {
			throw new OMException(STRINGS[12], e);
		} finally {
			closePreparedStmt(ps);
		}

		return nodes;
	}

	/**
	 * 根据节点的主机名获取节点信息<p>
	 * 
	 * @param hostName 主机名
	 * @return ClusterNode对象
	 * @throws OMException OBJECT MODEL异常
	 */
	public static ClusterNode doGetByHostName(String hostName)
			throws OMException, OMNotFoundException {
		// Opens and closes its own embedded connection around the lookup by host name.
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByHostName(hostName, conn);
		} catch (SQLException e) {
			throw new OMException(STRINGS[5], e);
		} finally {
			closeConnection(conn);
		}
	}
	
	/**
	 * 根据节点的主机名获取节点信息<p>
	 * 
	 * @param hostName 主机名
	 * @param conn Connection对象
	 * @return ClusterNode对象
	 * @throws OMException OBJECT MODEL异常
	 */
	public static ClusterNode doGetByHostName(String hostName,
			Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		// The UUID passed to the constructor only lets the object be built; when a row is read,
		// rs2Obj replaces it with the stored server ID.
		ClusterNode node = new ClusterNode(new UUID());
		try {
			ps = Peer.prepareSelectStatement(conn,
					SELECT_BY_HOST_NAME_STATEMENT);
			ps.setString(1, hostName);
			_doSelect(node, ps);
		} catch (SQLException e) {
			throw new OMException(STRINGS[6], e);
		} finally {
			closePreparedStmt(ps);
		}
		return node;
	}

	/**
	 * 生成新的bean对象<p>
	 * 
	 * @return ClusterNode实例
	 */
	@Override
	protected BaseObject newObject() {
		// Factory used by the base class to get an empty object for each row it maps. The ID given
		// here is overwritten by rs2Obj.
		return new ClusterNode(new UUID());
	}

	/**
	 * 将ClusterNode信息与PreparedStatement映射<p>
	 * 
	 * @param bo ClusterNode实例
	 * @param ps PreparedStatement
	 * @throws SQLException SQL异常
	 */
	@Override
	protected void obj2Statement(BaseObject bo, PreparedStatement ps)
			throws SQLException {
		// Positions 1 to 5 follow the non-key column order and 6 to 7 are the key halves, matching
		// INSERT_STATEMENT; the enum is written through its numeric value, which rs2Obj turns back
		// with ServerType.valueOf.
		BaseClusterNode node = (BaseClusterNode) bo;

		// DoInsert
		ps.setString(1, node.getHostName());
		ps.setInt(2, node.getServerType().getNumericValue());
		ps.setBytes(3, node.getModulus().toByteArray());
		ps.setLong(4, node.getPublicExponent());
		ps.setInt(5, node.getFlags());
		// 主键
		ps.setLong(6, node.getServerID().getMostSignificantBits());
		ps.setLong(7, node.getServerID().getLeastSignificantBits());

	}

	/**
	 * 将ResultSet中的信息与ClusterNode映射<p>
	 * 
	 * @param bo ClusterNode实例
	 * @param result ResultSet
	 * @throws OMException OBJECT MODEL异常
	 * @throws SQLException SQL异常
	 */
	@Override
	protected void rs2Obj(BaseObject bo, ResultSet result) throws OMException,
			SQLException {
		// Columns are read by their bare names (the *_COL fields), not the table-qualified names
		// used when the statements are built.
		BaseClusterNode node = (BaseClusterNode) bo;
		
		node.setServerID(new UUID(result.getLong(SERVER_ID_MOST_COL), result.getLong(SERVER_ID_LEAST_COL)));
		node.setHostName(result.getString(HOST_NAME_COL));
		node.setServerType(ServerType.valueOf(result.getInt(SERVER_TYPE_COL)));
		node.setModulus(new BigInteger(result.getBytes(MODULUS_COL)));
		node.setPublicExponent(result.getLong(PUBLIC_EXPONENT_COL));
		node.setFlags(result.getInt(FLAGS_COL));
		
		// Marking the object as saved comes last, after every field has been set from the row.
		markObjectSaved(bo);
	}

	/**
	 * 将主键与PreparedStatement映射<p>
	 * 
	 * @param bo ClusterNode实例
	 * @param ps PreparedStatement
	 * @throws SQLException SQL异常
	 */
	@Override
	protected void psSetPK(BaseObject bo, PreparedStatement ps)
			throws SQLException {
		// Binds the key in the same high-then-low order the WHERE clauses expect, at positions 1
		// and 2.
		BaseClusterNode node = (BaseClusterNode) bo;
		ps.setLong(1, node.getServerID().getMostSignificantBits());
		ps.setLong(2, node.getServerID().getLeastSignificantBits());
	}

	/**
	 * 字段值数取得<p>
	 * 
	 * @return 字段值数
	 */
	@Override
	protected int getNumColumns() {
		// These getters expose this class's static statements and settings through overrides, so
		// the generic code in Peer uses the ones built in setup().
		return this.numColumns;
	}

	@Override
	protected String[] getCOLUMNS() {
		return this.COLUMNS;
	}

	@Override
	protected String getDATABASE_NAME() {
		// DATABASE_NAME is not declared in this class, so the value comes from Peer.
		return this.DATABASE_NAME;
	}

	@Override
	protected String getDELETE_STATEMENT() {
		return this.DELETE_STATEMENT;
	}

	@Override
	protected String getINSERT_STATEMENT() {
		return this.INSERT_STATEMENT;
	}

	@Override
	protected String getPRIMARYKEY() {
		// PRIMARYKEY is likewise a field of Peer and is not set anywhere in this class.
		return this.PRIMARYKEY;
	}

	@Override
	protected String getSELECT_PK_STATEMENT() {
		return this.SELECT_PK_STATEMENT;
	}

	@Override
	protected String getSELECT_STATEMENT() {
		return this.SELECT_STATEMENT;
	}

	@Override
	protected String getTABLE_NAME() {
		return this.TABLE_NAME;
	}

	@Override
	protected String getUPDATE_STATEMENT() {
		return this.UPDATE_STATEMENT;
	}

	@Override
	protected String getWHERE_CLAUSE() {
		return this.WHERE_CLAUSE;
	}

	@Override
	protected String getSELECT_PK_WHERE_CLAUSE() {
		return this.SELECT_PK_WHERE_CLAUSE;
	}

	/**
	 * insert
	 * 
	 * @param bo
	 *            BaseObject实现类
	 * @param ps
	 *            PreparedStatement
	 * @throws OMException
	 *             OBJECT MODEL异常
	 */
	@Override
	protected void _doInsertPS(BaseObject bo, PreparedStatement ps)
			throws OMException {
		// The statement must come from INSERT_STATEMENT, since obj2Statement fills positions 1 to
		// 7 in that statement's column order.
		try {
			obj2Statement(bo, ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(STRINGS[10], e);
		}
		
		// Reached only when executeUpdate did not throw, so an insert that fails never marks the
		// object as saved.
		markObjectSaved(bo);
	}

	/**
	 * 字符串解码的前处理: 长度不足2的字符串只对首字符做异或处理
	 */
	private static char[] prepare(String s) {
		// Works on the char array it returns, which decode then changes in place.
		char[] cs = s.toCharArray();
		if (cs.length == 0) return cs;
		int length;
		do {
			length = cs.length;
			// Arrays of two or more characters are returned unchanged, and so is an empty array.
			// Only a one-character array has its first character XORed here, before decode XORs it
			// again with its own first mask.
			if (length >= 2) {
				return cs;
			}
		} while (length == 0);
		cs[0] ^= 0x52;
		return cs;
	}

	/**
	 * 按循环的异或值对所有字符解码
	 */
	private static String decode(char[] cs) {
		if (cs.length == 0) return "";
		// Each character is XORed with one of five masks picked by its index modulo 5, so the
		// masks repeat every five characters. For example, index 7 gives 7 % 5 = 2, which selects
		// 60.
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 67;
				break;
			case 1:
				mask = 121;
				break;
			case 2:
				mask = 60;
				break;
			case 3:
				mask = 109;
				break;
			default:
				mask = 82;
				break;
			}
			cs[i] = (char) (cs[i] ^ mask);
			i++;
		} while (i < cs.length);
		// Interning makes equal decoded strings share one instance.
		return new String(cs).intern();
	}

	static {
		// Placed after every static field initializer, because static initialization runs in text
		// order and setup() needs the column names above to be set already.
		setup();
	}
}

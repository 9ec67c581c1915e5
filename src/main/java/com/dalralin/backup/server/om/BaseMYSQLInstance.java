/*
 * Holds the settings for reaching and managing one MySQL server on a host. These cover how to
 * connect (socket or TCP, port, user, password), where its data and InnoDB files live, the
 * commands that start and stop it, and an optional partition. It follows the pattern of the other
 * stored objects: a per-object peer returned by getPeer, and setters that mark the object modified
 * before save. New instances get a generated UUID as their ID.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDGenerator;

public class BaseMYSQLInstance extends BaseObject {
	private static final long serialVersionUID = 1L;
	public MYSQLInstancePeer peer;
	protected UUID mysqlInstanceID;
	protected String mysqlSocket;
	protected int socketType;
	protected int mysqlPort;
	protected String mysqlUser;
	protected String mysqlPass;
	protected String mysqlDataDir;
	protected String mysqlStartCommand;
	protected String mysqlStopCommand;
	protected String description;
	/**
	 * The partition is held as an object reference, while innoDataDir, innoLogDir and
	 * mysqlDataOverrideDir are plain path strings.
	 */
	protected Partition partition;
	protected Host host;
	protected String innoDataDir;
	protected String innoLogDir;
	protected String mysqlDataOverrideDir;
	/**
	 * This class gives flags no named bits, and setFlags replaces the whole word.
	 */
	protected int flags;

	/**
	 * Sets only the ID and the peer. Every string field stays null and every number stays zero
	 * until set.
	 */
	protected BaseMYSQLInstance(UUID mysqlInstanceID) {
		peer = new MYSQLInstancePeer();
		this.mysqlInstanceID = mysqlInstanceID;
	}

	/** socketType 1 is a local socket (mysqlSocket a path), 2 is TCP (mysqlSocket a host name). */
	public BaseMYSQLInstance(Host host, String mysqlSocket, int socketType, int mysqlPort, String mysqlUser, String mysqlPass,
			String description) {
		// The data directories, InnoDB paths, override directory, start and stop commands and
		// partition are not taken here, and they stay null until their setters run.
		this(new UUIDGenerator().generate());
		this.host = host;
		this.mysqlSocket = mysqlSocket;
		this.socketType = socketType;
		this.mysqlPort = mysqlPort;
		this.mysqlUser = mysqlUser;
		this.mysqlPass = mysqlPass;
		this.description = description;
	}

	/**
	 * Writes the same field that getMysqlStartCommand reads. The stop command is set through
	 * setMysqlStopCommand.
	 */
	public void setMysqStartCommand(String mysqlStartCommand) {
		this.mysqlStartCommand = mysqlStartCommand;
		setModified(true);
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	public UUID getMysqlInstanceID() {
		return mysqlInstanceID;
	}

	public void setMysqlInstanceID(UUID mysqlInstanceID) {
		this.mysqlInstanceID = mysqlInstanceID;
		setModified(true);
	}

	public String getMysqlSocket() {
		return mysqlSocket;
	}

	public void setMysqlSocket(String mysqlSocket) {
		this.mysqlSocket = mysqlSocket;
		setModified(true);
	}

	public int getSocketType() {
		return socketType;
	}

	public void setSocketType(int socketType) {
		this.socketType = socketType;
		setModified(true);
	}

	public int getMysqlPort() {
		return mysqlPort;
	}

	public void setMysqlPort(int mysqlPort) {
		this.mysqlPort = mysqlPort;
		setModified(true);
	}

	public String getMysqlUser() {
		return mysqlUser;
	}

	public void setMysqlUser(String mysqlUser) {
		this.mysqlUser = mysqlUser;
		setModified(true);
	}

	public String getMysqlPass() {
		return mysqlPass;
	}

	public void setMysqlPass(String mysqlPass) {
		this.mysqlPass = mysqlPass;
		setModified(true);
	}

	public String getMysqlDataDir() {
		return mysqlDataDir;
	}

	public void setMysqlDataDir(String mysqlDataDir) {
		this.mysqlDataDir = mysqlDataDir;
		setModified(true);
	}

	public String getMysqlStartCommand() {
		return mysqlStartCommand;
	}

	public String getMysqlStopCommand() {
		return mysqlStopCommand;
	}

	public void setMysqlStopCommand(String mysqlStopCommand) {
		this.mysqlStopCommand = mysqlStopCommand;
		setModified(true);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		setModified(true);
	}

	public Partition getPartition() {
		return partition;
	}

	public void setPartition(Partition partition) {
		this.partition = partition;
		setModified(true);
	}

	public Host getHost() {
		return host;
	}

	public void setHost(Host host) {
		this.host = host;
		setModified(true);
	}

	public String getInnoDataDir() {
		return innoDataDir;
	}

	public void setInnoDataDir(String innoDataDir) {
		this.innoDataDir = innoDataDir;
		setModified(true);
	}

	public String getInnoLogDir() {
		return innoLogDir;
	}

	public void setInnoLogDir(String innoLogDir) {
		this.innoLogDir = innoLogDir;
		setModified(true);
	}

	public String getMysqlDataOverrideDir() {
		return mysqlDataOverrideDir;
	}

	public void setMysqlDataOverrideDir(String mysqlDataOverrideDir) {
		this.mysqlDataOverrideDir = mysqlDataOverrideDir;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}
}

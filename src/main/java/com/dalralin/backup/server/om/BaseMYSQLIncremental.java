/*
 * Links one MySQL instance to one Incremental and adds a device path and a flag word. The
 * constructor sets only the link, leaving devicePath null and flags 0. Each setter marks the
 * object modified so save writes it through the peer client.
 */
package com.dalralin.backup.server.om;

public class BaseMYSQLIncremental extends BaseObject {
	private static final long serialVersionUID = 1L;
	public MYSQLIncrementalPeer peer;
	protected MYSQLInstance mysqlInstance;
	protected Incremental incremental;
	protected String devicePath;
	protected int flags;

	/**
	 * Creates the peer. The two-argument constructor chains here first.
	 */
	protected BaseMYSQLIncremental() {
		peer = new MYSQLIncrementalPeer();
	}

	public BaseMYSQLIncremental(MYSQLInstance mysqlInstance, Incremental incremental) {
		this();
		this.mysqlInstance = mysqlInstance;
		this.incremental = incremental;
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	public MYSQLInstance getMysqlInstance() {
		return mysqlInstance;
	}

	public void setMysqlInstance(MYSQLInstance mysqlInstance) {
		this.mysqlInstance = mysqlInstance;
		setModified(true);
	}

	public Incremental getIncremental() {
		return incremental;
	}

	public void setIncremental(Incremental incremental) {
		this.incremental = incremental;
		setModified(true);
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
		setModified(true);
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}
}

/*
 * Asks a backup agent for the partitions on a host and turns its reply into partition data
 * records. doWork opens a socket to the host and requires a minimum agent protocol version. It
 * sends a command code followed by the requested disk device paths, receives the reply, and
 * decodes one record per partition into devices. A second pass then gives each type 1 record the
 * type of its parent disk. The devices list and agentProtVersion only hold results after doWork
 * has run.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.ProtocolStream;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class GetPartitionsListWorker extends TaskWorker implements Serializable {
	
	static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(GetPartitionsListWorker.class.getName());
	protected Host host;
	/**
	 * Device paths as Strings; doWork sends each one length-prefixed to the agent.
	 */
	protected Vector diskDevicePaths;
	/**
	 * Filled by doWork and never cleared, so calling doWork twice appends a second set of records.
	 */
	protected Vector devices = new Vector();
	protected long agentProtVersion;
	/**
	 * When set, doWork connects using a Host built from this name instead of host. The host type
	 * stored in each record still comes from host.
	 */
	protected String altHostName = null;

	public GetPartitionsListWorker(
		final TaskSignal signal, 
		final TaskRun taskRun,
			final Host host, 
			final Vector diskDevicePaths) {

		super(signal, taskRun);
		this.host = host;
		this.diskDevicePaths = diskDevicePaths;

	}

	@Override
	public void doWork() throws ServerException, InterruptedException {		
		Host host;
		if (this.altHostName == null) {
			host = this.host;
		} else {
			host = new Host(null, this.altHostName, -1, null);
		}
		
		AgentSocket socket;
		
		try {
			
			// CryptoException from connecting is wrapped in ServerException so doWork keeps its
			// declared exceptions.
			socket = new AgentSocket(run.getTask(), host, true, false);
			
		} catch (final CryptoException e) {			
			throw new ServerException(e);
		}

		// minimum agent protocol version
		socket.requireVersion(65538L);

		// The remote version is stored here because it later decides whether each record carries
		// the extra version, vmType and volume fields.
		this.agentProtVersion = socket.getRemoteVersion();

		final ProtocolStream prot = new ProtocolStream(socket);

		// The buffer is cleared first so the request contains only the command written below.
		prot.clearBuffer();

		// get partitions list command
		prot.writeInt(3790073582L);
		prot.writeInt(this.diskDevicePaths.size());
		
		for (final Iterator iterator = this.diskDevicePaths.iterator(); iterator.hasNext();) {
			final String dp = (String)iterator.next();
			// The length prefix counts the bytes from getBytes() in the platform default charset,
			// not characters, and must match the bytes written next.
			prot.writeInt(dp.getBytes().length);
			prot.write(dp.getBytes());
		}
		
		prot.sendBuffered();
		
		try {
			
			prot.receive();
			
		} catch (final CryptoException e) {
			throw new ServerException(e);
		}

		socket.disconnect();
		// Declared outside the loop, so with older agents vmType is set only on disk records. Each
		// partition then carries the path of the most recent disk listed before it, and version
		// stays null.
		String vmType = null;
		String version = null;

		// partitions list response
		prot.expectInt(3790073583L);

		final long partCount = prot.readInt();
		logger.info( new TaskLog4JMsg(this.run.getTaskRunID(),"" + partCount + LOG_SUFFIX));

		final Map diskMap = new HashMap();
		for (long i = 0; i < partCount; ++i) {
			final String path = prot.readString();
			final boolean isDisk = prot.readBoolean();
			final boolean isActive = prot.readBoolean();
			final long startCylinder = prot.readInt();
			final long endCylinder = prot.readInt();

			final long millisSize = prot.readInt();

			// The type is narrowed to int because it is used both as a map value and as the
			// record's type.
			final int type = (int) prot.readInt();

			// Only disks go into diskMap, keyed by path, for the parent-type pass after the loop.
			if (isDisk) {
				diskMap.put(path, Integer.valueOf(type));
			}

			// Older agents send no such flag, so every record from them counts as a possible
			// Windows volume.
			boolean isPossibleWindowsVolume = true;
			// newer agents send the extra volume fields
			if (this.agentProtVersion >= 65542L) {
				version = prot.readString();
				vmType = prot.readString();
				isPossibleWindowsVolume = prot.readBoolean();
				
			} else {
				if (isDisk) {
					vmType = path;
				}
			}


			// The size field is multiplied by 1024 before storing; for example, 2048 becomes
			// 2097152.
			this.devices.add(
				new GetPartitionsListData(
					path, 
					vmType, 
					version, 
					isDisk, 
					isActive, 
					isPossibleWindowsVolume, 
					millisSize * 1024L, 
					type, 
					startCylinder, 
					endCylinder, 
					this.host.getHostType()));
			
		}

		// partitions take the type of their parent disk
		for (final Iterator iterator = this.devices.iterator(); iterator.hasNext();) {
			// This pass runs after every record is read, so a partition listed before its disk
			// still finds it. If no disk has the parent path, the map returns null and the parent
			// type is set to null.
			final GetPartitionsListData d = (GetPartitionsListData) iterator.next();
			if (d.getType() == 1) {
				d.setParentType((Integer) diskMap.get(d.getParentDiskPath()));
			}
		}
	}


	public Vector getDiskDevicePaths() {
		return this.diskDevicePaths;
	}

	public String getAltHostName() {
		return this.altHostName;
	}

	public void setAltHostName(final String altHostName) {
		this.altHostName = altHostName;
	}

	public void setDiskDevicePaths(final Vector diskDevicePaths) {
		this.diskDevicePaths = diskDevicePaths;
	}

	public Vector getDevices() {
		return this.devices;
	}

	public long getAgentProtVersion() {
		return this.agentProtVersion;
	}

	public Host getHost() {
		return this.host;
	}
	
	private static final String LOG_SUFFIX = "";
	

}

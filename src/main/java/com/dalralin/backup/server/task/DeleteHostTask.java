package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.BaseDevicePeer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstancePeer;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.SetPeer;
import com.dalralin.backup.server.om.TaskRunPeer;
import com.dalralin.backup.server.om.UserHostPermissionsPeer;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.util.Collections;
import java.util.Iterator;

import org.apache.log4j.Logger;

/** Deletes a host marked deleted: its disk safes, devices, MySQL instances, permissions, task runs and row. */
public class DeleteHostTask extends DeleteTask {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(DeleteHostTask.class);

	private final long hostIDMost;
	private final long hostIDLeast;

	public DeleteHostTask(Host host) {
		super("Delete Host", new int[] { -1 });
		hostIDMost = host.getHostID().getMostSignificantBits();
		hostIDLeast = host.getHostID().getLeastSignificantBits();
	}

	public long getHostIDMost() {
		return hostIDMost;
	}

	public long getHostIDLeast() {
		return hostIDLeast;
	}

	@Override
	protected void work() throws ServerException, InterruptedException {
		UUID id = new UUID(hostIDMost, hostIDLeast);
		Host host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPKIncludeDeleted(id);
		Iterator sets;
		try {
			sets = SetPeer.doGetAllHostIncludeDeleted(host, 0, Integer.MAX_VALUE).iterator();
		} catch (OMNotFoundException e) {
			sets = Collections.emptyIterator(); // no disk safes
		}
		while (sets.hasNext()) {
			signal.checkInterrupt();
			DeleteSafeSetTask.deleteSet(signal, (Set) sets.next(), !isOnlyDeleteFromDB());
		}
		MYSQLInstancePeer.doDeleteAllHost(host);
		BaseDevicePeer.doDeleteAllHost(host);
		UserHostPermissionsPeer.doDeleteAllByHost(id);
		TaskRunPeer.doDeleteAllTaskLogMsgsByHost(id);
		TaskRunPeer.doDeleteAllByHost(id);
		Peer.doDelete(host);
		log.info(new TaskLog4JMsg(run.getTaskRunID(), "Deleted host " + host.getHostName()));
	}
}

/*
 * Implements ScheduledTaskPeerClient by forwarding each call unchanged to the same-named static
 * method on ScheduledTaskPeer. Save and delete come from PeerClientImpl.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseScheduledTask;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.ScheduledTaskPeer;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class ScheduledTaskPeerClientImpl extends PeerClientImpl implements ScheduledTaskPeerClient {
	@Override
	public Records doGetAllHostTaskType(Host host, String taskTypeName, int start, int qty) throws OMException, OMNotFoundException {
		return ScheduledTaskPeer.doGetAllHostTaskType(host, taskTypeName, start, qty);
	}

	/**
	 * flags is a plain int, passed through without masking or validation.
	 */
	@Override
	public Records doGetByFlags(int flags, int start, int qty) throws OMException, OMNotFoundException {
		return ScheduledTaskPeer.doGetByFlags(flags, start, qty);
	}

	@Override
	public ScheduledTask doGetByPK(UUID objUUID) throws OMException, OMNotFoundException {
		return ScheduledTaskPeer.doGetByPK(objUUID);
	}

	/**
	 * Any OMNotFoundException raised while resolving the Task reaches the caller directly; nothing
	 * is caught or defaulted here.
	 */
	@Override
	public Task doGetTaskForScheduledTask(BaseScheduledTask schedTask) throws OMException, OMNotFoundException {
		return ScheduledTaskPeer.doGetTaskForScheduledTask(schedTask);
	}
}

/*
 * Declares the reads on ScheduledTask records, paged by host and task-type name or by flags, or
 * fetched by UUID, plus resolving a scheduled task to its Task.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseScheduledTask;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface ScheduledTaskPeerClient extends PeerClient {
	Records doGetAllHostTaskType(Host host, String taskTypeName, int start, int qty) throws OMException, OMNotFoundException;

	Records doGetByFlags(int flags, int start, int qty) throws OMException, OMNotFoundException;

	ScheduledTask doGetByPK(UUID objUUID) throws OMException, OMNotFoundException;

	/**
	 * Takes a BaseScheduledTask rather than a ScheduledTask, and returns a Task from the task
	 * package instead of a record type.
	 */
	Task doGetTaskForScheduledTask(BaseScheduledTask schedTask) throws OMException, OMNotFoundException;
}

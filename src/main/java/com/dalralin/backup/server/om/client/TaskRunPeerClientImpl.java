/*
 * Implements TaskRunPeerClient by calling the matching static methods on TaskRunPeer. The reads
 * and doRemoveAllFromScheduledTask return the peer's result directly. The four write calls,
 * appendLogMessage and the three doUpdate methods, drop the peer's result and return 0. Save and
 * delete come from PeerClientImpl.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseTaskRun;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.om.TaskRunPeer;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class TaskRunPeerClientImpl extends PeerClientImpl implements TaskRunPeerClient {
	@Override
	public int appendLogMessage(long taskRunID, int level, long date, String logMsg) throws OMException {
		TaskRunPeer.appendLogMessage(taskRunID, level, date, logMsg);
		// Returns 0 after every call that completes; a caller learns of a failed append only
		// through OMException.
		return 0;
	}

	@Override
	public Records doGetAllByRunState(int runState, int offset, int limit) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllByRunState(runState, offset, limit);
	}

	/**
	 * All five arguments go through in the same order, including the TaskRun compared against the
	 * ScheduledTask's runs.
	 */
	@Override
	public Records doGetAllByTaskAndRunStateNotSameTaskRun(ScheduledTask task, int runState, TaskRun taskRun, int offset, int limit) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllByTaskAndRunStateNotSameTaskRun(task, runState, taskRun, offset, limit);
	}

	@Override
	public Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllHost(host, offset, limit);
	}

	@Override
	public Records doGetAllUnfinished(int offset, int limit) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllUnfinished(offset, limit);
	}

	@Override
	public Records doGetAllUnfinishedByClusterNode(UUID clusterNodeID, int offset, int limit) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllUnfinishedByClusterNode(clusterNodeID, offset, limit);
	}

	@Override
	public Records doGetAllUnfinishedByState(int runState, int offset, int limit) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllUnfinishedByState(runState, offset, limit);
	}

	@Override
	public Records doGetByTaskRunFilter(TaskRunFilter filter, int offset, int limit) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetByTaskRunFilter(filter, offset, limit);
	}

	@Override
	public Records doGetTaskLogMsgs(long taskRunID) throws OMException {
		return TaskRunPeer.doGetTaskLogMsgs(taskRunID);
	}

	/**
	 * The taskLogLevels array reference is passed on as is, so an array the caller changes during
	 * the call is seen by TaskRunPeer.
	 */
	@Override
	public Records doGetTaskLogMsgsByLevels(long taskRunID, int[] taskLogLevels, boolean ascending) throws OMException {
		return TaskRunPeer.doGetTaskLogMsgsByLevels(taskRunID, taskLogLevels, ascending);
	}

	@Override
	public TaskRun doGetByPK(long taskRunID) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetByPK(taskRunID);
	}

	@Override
	public TaskRun doGetLastEndedByScheduledTask(ScheduledTask task) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetLastEndedByScheduledTask(task);
	}

	@Override
	public Task doGetTaskForTaskRun(BaseTaskRun b) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetTaskForTaskRun(b);
	}

	/**
	 * Unlike the update methods below, this returns the int that TaskRunPeer gives back.
	 */
	@Override
	public int doRemoveAllFromScheduledTask(ScheduledTask task) throws OMException {
		return TaskRunPeer.doRemoveAllFromScheduledTask(task);
	}

	@Override
	public int doUpdateProgress(long taskRunID, int progress) throws OMException, OMNotFoundException {
		TaskRunPeer.doUpdateProgress(taskRunID, progress);
		// Fixed 0 here as well, so callers cannot tell from the result whether any run matched
		// taskRunID.
		return 0;
	}

	@Override
	public int doUpdateRunState(long taskRunID, int runState) throws OMException, OMNotFoundException {
		TaskRunPeer.doUpdateRunState(taskRunID, runState);
		// Same pattern: the run state is forwarded and 0 is returned whenever no exception is
		// thrown.
		return 0;
	}

	@Override
	public int doUpdateClusterNode(long taskRunID, UUID clusterNodeID) throws OMException, OMNotFoundException {
		TaskRunPeer.doUpdateClusterNode(taskRunID, clusterNodeID);
		// clusterNodeID is passed as given, so a null UUID reaches TaskRunPeer unchecked, and the
		// call returns 0 once it completes.
		return 0;
	}
}

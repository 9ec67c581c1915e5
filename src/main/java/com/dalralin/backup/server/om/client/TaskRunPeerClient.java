/*
 * Declares the operations on TaskRun records, both the reads and the updates. The reads page runs
 * by run state, host, cluster node, filter or unfinished status, fetch one run, and read its log
 * messages. The updates set progress, run state or cluster node, append log messages, and remove
 * the runs of a ScheduledTask. Every method that takes a long taskRunID addresses the run by id
 * alone.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseTaskRun;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface TaskRunPeerClient extends PeerClient {
	/**
	 * The log time is a long named date and the level an int; the method returns an int rather
	 * than the stored message.
	 */
	int appendLogMessage(long taskRunID, int level, long date, String logMsg) throws OMException;

	Records doGetAllByRunState(int runState, int offset, int limit) throws OMException, OMNotFoundException;

	/**
	 * Takes both a ScheduledTask and a TaskRun, so a caller can select the task's other runs in a
	 * state while leaving out the run it already holds.
	 */
	Records doGetAllByTaskAndRunStateNotSameTaskRun(ScheduledTask task, int runState, TaskRun taskRun, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllUnfinished(int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllUnfinishedByClusterNode(UUID clusterNodeID, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllUnfinishedByState(int runState, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByTaskRunFilter(TaskRunFilter filter, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetTaskLogMsgs(long taskRunID) throws OMException;

	/**
	 * taskLogLevels is an array of level ints, and ascending picks the sort direction of the
	 * returned messages.
	 */
	Records doGetTaskLogMsgsByLevels(long taskRunID, int[] taskLogLevels, boolean ascending) throws OMException;

	TaskRun doGetByPK(long taskRunID) throws OMException, OMNotFoundException;

	TaskRun doGetLastEndedByScheduledTask(ScheduledTask task) throws OMException, OMNotFoundException;

	Task doGetTaskForTaskRun(BaseTaskRun b) throws OMException, OMNotFoundException;

	/**
	 * Declares only OMException, so a task with no runs is not reported through
	 * OMNotFoundException.
	 */
	int doRemoveAllFromScheduledTask(ScheduledTask task) throws OMException;

	/**
	 * These three updates each take a taskRunID and one new value, and return an int.
	 */
	int doUpdateProgress(long taskRunID, int progress) throws OMException, OMNotFoundException;

	int doUpdateRunState(long taskRunID, int runState) throws OMException, OMNotFoundException;

	int doUpdateClusterNode(long taskRunID, UUID clusterNodeID) throws OMException, OMNotFoundException;
}

/*
 * Adds state decoding and stored updates on top of the task-run fields. A run state can carry a
 * STATE_WARN bit on top of its base state, and baseState strips it so that the names and most
 * checks ignore it. The update methods write through the task-run peer client first and change the
 * local field only after that call returns.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;

import java.util.Date;

public class TaskRun extends BaseTaskRun {
	private static final long serialVersionUID = 1L;

	protected TaskRun(long taskRunID) {
		super(taskRunID);
	}

	public TaskRun(Host host, Task task, String taskDescription, int runState, String message) {
		super(host, task, taskDescription, runState, message);
	}

	public TaskRun(Host host, Task task, String taskDescription, int runState, String message, ScheduledTask scheduledTask) {
		super(host, task, taskDescription, runState, message, scheduledTask);
	}

	public void setTimeEnded() {
		setTimeEnded(new Date());
	}

	/** The state without its "finished with warnings" bit. */
	private static int baseState(int runState) {
		// STATE_ERROR is returned untouched, so masking can never turn it into a different state.
		return runState == STATE_ERROR ? runState : runState & ~STATE_WARN;
	}

	public static String runStateToString(int runState) {
		String s;
		switch (baseState(runState)) {
		case STATE_ERROR:
			return "Error";
		case STATE_STARTED:
			s = "Running";
			break;
		case STATE_FINISHED:
			s = "Finished";
			break;
		case STATE_QUEUED:
			s = "Queued";
			break;
		case STATE_CANCELLED:
			s = "Cancelled";
			break;
		case STATE_INTERRUPTED:
			s = "Cancelling";
			break;
		default:
			// The raw value is printed, including any warning bit.
			s = "Unknown (" + runState + ")";
		}
		// For example, STATE_FINISHED with STATE_WARN yields "Finished with warnings"; an error
		// never gets the suffix.
		return runState != STATE_ERROR && (runState & STATE_WARN) != 0 ? s + " with warnings" : s;
	}

	public String getRunStateString() {
		return runStateToString(runState);
	}

	public boolean hasEnded() {
		return timeEnded != null;
	}

	public boolean isCancelled() {
		return baseState(runState) == STATE_CANCELLED;
	}

	public boolean isError() {
		return runState == STATE_ERROR;
	}

	public boolean isFinished() {
		return baseState(runState) == STATE_FINISHED;
	}

	/**
	 * This compares the exact value, so a queued state with the warning bit set reads as not
	 * queued, while isCancelled and isFinished ignore that bit.
	 */
	public boolean isQueued() {
		return runState == STATE_QUEUED;
	}

	public void updateProgress(int progress) throws OMException, OMNotFoundException {
		// If the peer call throws, the field keeps its old value, so the object never shows a
		// progress that was not stored.
		PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doUpdateProgress(taskRunID, progress);
		this.progress = progress;
	}

	public void updateRunState(int runState) throws OMException, OMNotFoundException {
		PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doUpdateRunState(taskRunID, runState);
		this.runState = runState;
	}

	public void updateClusterNode(ClusterNode node) throws OMException, OMNotFoundException {
		PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doUpdateClusterNode(taskRunID, node == null ? null : node.getServerID());
		clusterNode = node;
		clusterNodeID = node == null ? null : node.getServerID();
		hasClusterNode = node != null;
	}
}

package com.dalralin.backup.server.task.devicediscovery2;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.devicediscovery2.Device2;
import com.dalralin.backup.server.task.worker.devicediscovery2.DeviceDiscoveryWorker;
import com.dalralin.util.ServerException;

import java.util.Iterator;

import org.apache.log4j.Logger;

/** Asks the agent for its devices and writes each one, as XML, to the run's log. */
public class GetDeviceListTask extends Task {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(GetDeviceListTask.class);
	private static final String NAME = "Get Device List";

	private String altHostname;

	public void setAltHostname(String altHostname) {
		this.altHostname = altHostname;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		DeviceDiscoveryWorker worker = new DeviceDiscoveryWorker(getSignal(), run);
		worker.setHostName(altHostname);
		worker.doWork();
		for (Iterator it = worker.getDevices().iterator(); it.hasNext();)
			log.info(new TaskLog4JMsg(run.getTaskRunID(), String.valueOf(((Device2) it.next()).toXML())));
		setStateFinishedOK();
		return run;
	}

	@Override
	protected TaskRun cleanupTask() {
		return run;
	}

	@Override
	public String getTaskName() {
		return NAME;
	}

	@Override
	public String getTaskDescription() {
		return NAME;
	}

	@Override
	public String getClassName() {
		return getClass().getName();
	}

	@Override
	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	@Override
	public boolean needsTaskLock() {
		return false;
	}

	@Override
	public int[] getRequiredPermissions() {
		return new int[] { 0 };
	}

	@Override
	public String toString() {
		return NAME;
	}
}

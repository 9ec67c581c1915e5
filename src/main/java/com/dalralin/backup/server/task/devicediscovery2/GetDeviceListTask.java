/*
 * Runs a DeviceDiscoveryWorker for the run, optionally under another host name. Once the worker is
 * done, it logs each device's XML as its own message in the run's log. It takes no host lock.
 */
package com.dalralin.backup.server.task.devicediscovery2;

import com.dalralin.backup.server.task.SimpleTask;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.devicediscovery2.Device2;
import com.dalralin.backup.server.task.worker.devicediscovery2.DeviceDiscoveryWorker;
import com.dalralin.util.ServerException;

import java.util.Iterator;

import org.apache.log4j.Logger;

/** Asks the agent for its devices and writes each one, as XML, to the run's log. */
public class GetDeviceListTask extends SimpleTask {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(GetDeviceListTask.class);

	private String altHostname;

	public GetDeviceListTask() {
		super("Get Device List", TYPE_FAST_TASK, false, new int[] { 0 });
	}

	public void setAltHostname(String altHostname) {
		this.altHostname = altHostname;
	}

	@Override
	protected void work() throws ServerException, InterruptedException {
		DeviceDiscoveryWorker worker = new DeviceDiscoveryWorker(getSignal(), run);
		// altHostname is null unless setAltHostname was called, and a null is passed on as is.
		worker.setHostName(altHostname);
		worker.doWork();
		for (Iterator it = worker.getDevices().iterator(); it.hasNext();)
			log.info(new TaskLog4JMsg(run.getTaskRunID(), String.valueOf(((Device2) it.next()).toXML())));
	}
}

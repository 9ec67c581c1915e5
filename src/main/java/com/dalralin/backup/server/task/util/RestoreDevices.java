/*
 * Immutable serializable triple of a source device, a target device and an incremental id, fixed
 * at construction and read through getters.
 */
package com.dalralin.backup.server.task.util;

import java.io.Serializable;

/** One device to restore: from which backed-up device, onto which device, from which incremental. */
public class RestoreDevices implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String fromDev;
	private final String toDev;
	private final long incrementalID;

	public RestoreDevices(String fromDev, String toDev, long incrementalID) {
		this.fromDev = fromDev;
		this.toDev = toDev;
		this.incrementalID = incrementalID;
	}

	public String getFromDev() {
		return fromDev;
	}

	public String getToDev() {
		return toDev;
	}

	public long getIncrementalID() {
		return incrementalID;
	}
}

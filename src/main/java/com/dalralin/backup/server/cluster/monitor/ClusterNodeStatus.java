/*
 * A serializable holder for one up or down flag, fixed at construction; getStatusAsString turns
 * the flag into the text up or down.
 */
package com.dalralin.backup.server.cluster.monitor;

import java.io.Serializable;

/** The last known state of a cluster node. */
public class ClusterNodeStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean up;

	public ClusterNodeStatus(boolean up) {
		this.up = up;
	}

	public boolean isUp() {
		return up;
	}

	public String getStatusAsString() {
		return up ? "up" : "down";
	}
}

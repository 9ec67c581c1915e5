/*
 * Immutable serializable value holding four strings fixed at construction. Getters expose three of
 * them, and toString joins all four with single spaces. The static earlyExit field is shared by
 * every instance and is never changed by this class.
 */
package com.dalralin.backup.server.task.util;

import java.io.Serializable;

/** A control-panel user's directory as the agent reports it: a name, its device and its path on that device. */
public class CPUserDir implements Serializable {
	/**
	 * A fixed serial version keeps serialized instances readable across rebuilds while the fields
	 * stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/** Flag read by NetProducer; stays false. */
	public static boolean earlyExit;

	private final String name;
	private final String device;
	private final String mountPoint;
	private final String pathInDevice;

	public CPUserDir(String name, String device, String mountPoint, String pathInDevice) {
		this.name = name;
		this.device = device;
		this.mountPoint = mountPoint;
		this.pathInDevice = pathInDevice;
	}

	public String getName() {
		return name;
	}

	public String getDevice() {
		return device;
	}

	public String getPathInDevice() {
		return pathInDevice;
	}

	@Override
	public String toString() {
		// A null field appears as the word null in the joined text.
		return name + " " + device + " " + mountPoint + " " + pathInDevice;
	}
}

/*
 * Fetches the device list from a backup agent and decodes it into Device2 records. doWork picks a
 * host (the hostName override if one is set, otherwise the task run's host) and opens an
 * AgentSocket with the configured encryption and compression. It then sends the discovery request,
 * checks the agent's protocol version, and reads a counted sequence of device records into
 * devices. The socket is disconnected on every path once it has been created. Call setHostName
 * before doWork if it is needed, and read getDevices afterwards.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.ProtocolStream;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.backup.server.web.screens.shared.SharedCounter;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.util.ArrayList;
import java.util.List;

public class DeviceDiscoveryWorker extends TaskWorker {
	private static final int protocolVersion = 65544;
	/**
	 * doWork only appends to this list and never clears it, so a second run on the same worker
	 * adds a second set of entries.
	 */
	protected List devices;
	protected Boolean compressed;
	protected Boolean encrypted;
	protected String hostName;

	public DeviceDiscoveryWorker(TaskSignal taskSignal, TaskRun taskRun) {
		this(taskSignal, taskRun, Boolean.valueOf(false), Boolean.valueOf(false));
	}

	/**
	 * The temporary false values are replaced by the arguments straight away. The arguments must
	 * not be null, because doWork unboxes them with booleanValue().
	 */
	public DeviceDiscoveryWorker(TaskSignal taskSignal, TaskRun taskRun, Boolean encrypted, Boolean compressed) {
		super(taskSignal, taskRun);
		this.devices = new ArrayList();

		this.compressed = Boolean.valueOf(false);

		this.encrypted = Boolean.valueOf(false);

		this.hostName = null;

		this.compressed = compressed;
		this.encrypted = encrypted;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		int guard = DeviceType.loopGuard;
		try {
			Host host;
			// An explicit hostName takes precedence; the Host is then built from the name alone.
			if (this.hostName == null) {
				host = run.getHost();
			} else {
				host = new Host(null, this.hostName, -1, null);
			}

			AgentSocket agentSocket = new AgentSocket(run.getTask(), host, this.encrypted.booleanValue(), this.compressed.booleanValue());

			ProtocolStream proto = new ProtocolStream(agentSocket);
			// This inner try makes sure the connection is closed whether the exchange completes or
			// throws.
			try {
				// The request buffer is cleared, the command code is written, and the whole
				// request is sent as one buffered message.
				proto.clearBuffer();
				proto.writeInt(3790073584L);
				proto.sendBuffered();

				// The version check comes after the request has been sent; an agent without
				// support fails with a ServerException carrying message.
				if (!(agentSocket.supportsVersion(65544L))) {
					throw new ServerException(message);
				}

				// The expected reply code is the request code plus one (3790073584 + 1).
				agentSocket.expectCommand(3790073585L);
				// A count of zero skips the loop and leaves devices unchanged.
				long deviceCount = agentSocket.readInt();
				for (long i = 0L; i < deviceCount; i += 1L) {
					Device2 device = new Device2();

					// Fields must be read in exactly the order the agent writes them; one wrong
					// read shifts every value that follows.
					DeviceType deviceType = DeviceType.valueOf(agentSocket.readInt());
					device.setDeviceType(deviceType);

					ContentType contentType = ContentType.valueOf(agentSocket.readInt());
					device.setContentType(contentType);

					device.setContentUniqueID(agentSocket.readString());
					device.setSizeInBytes(agentSocket.readLongValue());
					device.setDevicePath(agentSocket.readString());
					// Major, minor and sector size arrive through readInt but are stored as long.
					device.setLinuxMajor(agentSocket.readInt());
					device.setLinuxMinor(agentSocket.readInt());
					device.setDiskModelSerial(agentSocket.readString());
					device.setDiskSectorSize(agentSocket.readInt());
					device.setWindowsIsSystemVolume(agentSocket.readBoolean());
					device.setWindowsSystemPath(agentSocket.readString());
					device.setParentUniqueID(agentSocket.readString());

					// The drive letter arrives as a string and is applied only when its length is
					// exactly 1. For example, "D" sets 'D', while "" or "D:" leaves it null.
					String windowsDriveLetter = agentSocket.readString();
					if (windowsDriveLetter.length() == 1) {
						device.setWindowsDriveLetter(windowsDriveLetter.charAt(0));
					}

					// Three counted lists follow, each preceded by its count; every Windows mount
					// point is two strings, volume name and then directory.
					long wfsMountPointsCount = agentSocket.readInt();
					List windowsFSMountPoints = new ArrayList();
					for (int k = 0; k < wfsMountPointsCount; k++) {
						WindowsMountPointData windowsData = new WindowsMountPointData();
						windowsData.setWindowsVolumeName(agentSocket.readString());
						windowsData.setMountPointDir(agentSocket.readString());
						windowsFSMountPoints.add(windowsData);
						if (guard != 0)
							break;
					}
					device.setWindowsFSMountPoints(windowsFSMountPoints);

					long windowsVolumePathCount = agentSocket.readInt();
					List windowsVolumePaths = new ArrayList();
					for (int l = 0; l < windowsVolumePathCount; l++) {
						windowsVolumePaths.add(agentSocket.readString());
						if (guard != 0)
							break;
					}
					device.setWindowsVolumePaths(windowsVolumePaths);

					long unixFSMountPointCount = agentSocket.readInt();
					List unixFSMountPoints = new ArrayList();
					for (int m = 0; m < unixFSMountPointCount; m++) {
						unixFSMountPoints.add(agentSocket.readString());
						if (guard != 0)
							break;
					}
					device.setUnixFSMountPoints(unixFSMountPoints);

					// A device is added only after all of its fields have been read, so a failure
					// partway through a record keeps the earlier devices but not the partial one.
					this.devices.add(device);
					if (guard != 0)
						break;

				}

			} finally {
				agentSocket.disconnect();
			}
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		if (SharedCounter.count != 0) {
			guard++;
			DeviceType.loopGuard = guard;
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List getDevices() {
		return this.devices;
	}

	public String getHostName() {
		return this.hostName;
	}

	/**
	 * Takes effect only if called before doWork.
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * Used as the text of the ServerException thrown when the version check fails.
	 */
	private static final String message;
	static {
		char[] chars = "".toCharArray();
		int token = 0;
		int limit = chars.length;
		for (; ++token <= limit;) {
			chars[token - 1] = (char) (chars[token - 1] ^ (((token - 1) % 5 == 0) ? (86) : (((token - 1) % 5 == 1) ? (60) : (((token - 1) % 5 == 2) ? (26) : (((token - 1) % 5 == 3) ? (10) : (92))))));
		}
		message = new String(chars).intern();
	}
}

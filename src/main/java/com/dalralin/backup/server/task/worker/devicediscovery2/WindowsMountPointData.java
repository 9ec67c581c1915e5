/*
 * Mutable pair of a volume name and the directory it is mounted on. The no-argument constructor
 * leaves both fields null for the setters to fill later; the two-argument one fills both at once.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

/** A Windows volume mounted on a directory. */
public class WindowsMountPointData {
	private String windowsVolumeName;
	private String mountPointDir;

	public WindowsMountPointData() {
	}

	public WindowsMountPointData(String windowsVolumeName, String mountPointDir) {
		this.windowsVolumeName = windowsVolumeName;
		this.mountPointDir = mountPointDir;
	}

	public String getWindowsVolumeName() {
		return windowsVolumeName;
	}

	public void setWindowsVolumeName(String windowsVolumeName) {
		this.windowsVolumeName = windowsVolumeName;
	}

	public String getMountPointDir() {
		return mountPointDir;
	}

	public void setMountPointDir(String mountPointDir) {
		this.mountPointDir = mountPointDir;
	}
}

/*
 * Holds one storage device or volume reported by a discovery run and turns it into an XMLElement
 * tree. Callers fill it through the setters, as DeviceDiscoveryWorker does while reading an agent
 * reply, and then call toXML to get one child per scalar field followed by three container
 * elements for the path and mount point lists. The enum fields are written as their ordinal
 * numbers. The object is Serializable, so its field set also defines its Java serialized form.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import com.dalralin.backup.server.util.XMLElement;
import com.dalralin.backup.server.web.screens.shared.SharedCounter;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class Device2 implements Serializable {
	/**
	 * Fixed for Java serialization; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	static final long serialVersionUID = 1L;
	private DeviceType deviceType;
	private ContentType contentType;
	private String contentUniqueID;
	private long sizeInBytes;
	private String devicePath;
	private long linuxMajor;
	private long linuxMinor;
	private String diskModelSerial;
	private long diskSectorSize;
	private boolean windowsIsSystemVolume;
	private String windowsSystemPath;
	private String parentUniqueID;
	/**
	 * Boxed so that null can mean "no drive letter", which toXML tests for.
	 */
	private Character windowsDriveLetter;
	/**
	 * Raw list whose elements toXML casts to WindowsMountPointData; the other two lists are cast
	 * to String, so an element of another type throws ClassCastException during toXML.
	 */
	private List windowsFSMountPoints;
	private List windowsVolumePaths;
	private List unixFSMountPoints;

	public Device2() {
		this.windowsDriveLetter = null;
	}

	public DeviceType getDeviceType() {
		return this.deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public ContentType getContentType() {
		return this.contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public String getContentUniqueID() {
		return this.contentUniqueID;
	}

	public void setContentUniqueID(String contentUniqueID) {
		this.contentUniqueID = contentUniqueID;
	}

	public long getSizeInBytes() {
		return this.sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public String getDevicePath() {
		return this.devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public long getLinuxMajor() {
		return this.linuxMajor;
	}

	public void setLinuxMajor(long linuxMajor) {
		this.linuxMajor = linuxMajor;
	}

	public long getLinuxMinor() {
		return this.linuxMinor;
	}

	public void setLinuxMinor(long linuxMinor) {
		this.linuxMinor = linuxMinor;
	}

	public String getDiskModelSerial() {
		return this.diskModelSerial;
	}

	public void setDiskModelSerial(String diskModelSerial) {
		this.diskModelSerial = diskModelSerial;
	}

	public long getDiskSectorSize() {
		return this.diskSectorSize;
	}

	public void setDiskSectorSize(long diskSectorSize) {
		this.diskSectorSize = diskSectorSize;
	}

	public boolean isWindowsIsSystemVolume() {
		return this.windowsIsSystemVolume;
	}

	public void setWindowsIsSystemVolume(boolean windowsIsSystemVolume) {
		this.windowsIsSystemVolume = windowsIsSystemVolume;
	}

	public String getWindowsSystemPath() {
		return this.windowsSystemPath;
	}

	public void setWindowsSystemPath(String windowsSystemPath) {
		this.windowsSystemPath = windowsSystemPath;
	}

	public String getParentUniqueID() {
		return this.parentUniqueID;
	}

	public void setParentUniqueID(String parentUniqueID) {
		this.parentUniqueID = parentUniqueID;
	}

	public Character getWindowsDriveLetter() {
		return this.windowsDriveLetter;
	}

	/**
	 * Takes a primitive char, so this setter cannot clear the letter back to null once it has been
	 * set.
	 */
	public void setWindowsDriveLetter(char windowsDriveLetter) {
		this.windowsDriveLetter = Character.valueOf(windowsDriveLetter);
	}

	public List getWindowsFSMountPoints() {
		return this.windowsFSMountPoints;
	}

	public void setWindowsFSMountPoints(List windowsFSMountPoints) {
		this.windowsFSMountPoints = windowsFSMountPoints;
	}

	public List getUnixFSMountPoints() {
		return this.unixFSMountPoints;
	}

	public void setUnixFSMountPoints(List unixFSMountPoints) {
		this.unixFSMountPoints = unixFSMountPoints;
	}

	public List getWindowsVolumePaths() {
		return this.windowsVolumePaths;
	}

	public void setWindowsVolumePaths(List windowsVolumePaths) {
		this.windowsVolumePaths = windowsVolumePaths;
	}

	/**
	 * Returns true if either the Unix or the Windows mount point list has an entry, and a null
	 * list counts as empty; windowsVolumePaths is not consulted. For example, a null Unix list and
	 * one Windows entry give TRUE.
	 */
	public Boolean isMounted() {
		if ((this.unixFSMountPoints != null && !(this.unixFSMountPoints.isEmpty())) || (this.windowsFSMountPoints != null && !(this.windowsFSMountPoints.isEmpty()))) {
			return Boolean.valueOf(true);
		}
		return Boolean.valueOf(false);
	}

	/**
	 * Writes the children in a fixed order. Reordering the DeviceType or ContentType constants
	 * changes the numbers written here, because enums are stored by ordinal.
	 */
	public XMLElement toXML() {
		int guard = DeviceType.loopGuard;
		XMLElement xmlRoot = new XMLElement(names[6]);
		if (getDeviceType() != null) {
			// The ordinal is the constant's zero-based position, so the third declared constant is
			// written as "2".
			xmlRoot.newChild(names[10], Integer.toString(getDeviceType().ordinal()));
			if (guard != 0) {
				++SharedCounter.count;
				xmlRoot.newChild(names[10]);
			}
		} else {
			// An empty child is still added, so the element is present even when no type is set.
			xmlRoot.newChild(names[10]);
		}
		if (getContentType() != null) {
			xmlRoot.newChild(names[17], Integer.toString(getContentType().ordinal()));
			if (guard != 0)
				xmlRoot.newChild(names[17]);
		} else {
			xmlRoot.newChild(names[17]);
		}
		xmlRoot.newChild(names[1], getContentUniqueID());
		// Numeric fields are written as decimal text, so a size of 512 becomes "512".
		xmlRoot.newChild(names[9], Long.toString(getSizeInBytes()));
		xmlRoot.newChild(names[14], getDevicePath());
		xmlRoot.newChild(names[13], Long.toString(getLinuxMajor()));
		xmlRoot.newChild(names[12], Long.toString(getLinuxMinor()));
		xmlRoot.newChild(names[19], getDiskModelSerial());

		xmlRoot.newChild(names[2], Long.toString(getDiskSectorSize()));

		// Boolean.toString gives "true" or "false".
		xmlRoot.newChild(names[0], Boolean.toString(isWindowsIsSystemVolume()));
		xmlRoot.newChild(names[5], getParentUniqueID());

		if (getWindowsDriveLetter() != null) {
			// A set letter is written as a one-character string, so 'C' becomes "C".
			xmlRoot.newChild(names[3], Character.toString(getWindowsDriveLetter().charValue()));

			if (guard != 0)
				xmlRoot.newChild(names[3]);
		} else {
			xmlRoot.newChild(names[3]);
		}

		// The container element is always created, so an empty or null list yields an empty
		// element rather than a missing one.
		XMLElement xmlWindowsVolumePaths = xmlRoot.newChild(names[20]);
		if ((getWindowsVolumePaths() != null) && (!(getWindowsVolumePaths().isEmpty()))) {
			Iterator itr = getWindowsVolumePaths().iterator();
			while (itr.hasNext()) {
				String windowsVolumePath = (String) itr.next();
				xmlWindowsVolumePaths.newChild(names[7], windowsVolumePath);
				if (guard != 0)
					break;
			}
		}

		XMLElement xmlUnixFSMountPointsRoot = xmlRoot.newChild(names[18]);
		if ((getUnixFSMountPoints() != null) && (!(getUnixFSMountPoints().isEmpty()))) {
			Iterator itr = getUnixFSMountPoints().iterator();
			while (itr.hasNext()) {
				String unixFSMountPoint = (String) itr.next();
				xmlUnixFSMountPointsRoot.newChild(names[16], unixFSMountPoint);
				if (guard != 0)
					break;
			}
		}

		XMLElement xmlWindowsFSMountPoints = xmlRoot.newChild(names[15]);
		if ((getWindowsFSMountPoints() != null) && (!(getWindowsFSMountPoints().isEmpty()))) {
			Iterator itr = getWindowsFSMountPoints().iterator();
			while (itr.hasNext()) {
				WindowsMountPointData wmp = (WindowsMountPointData) itr.next();

				// Each mount point gets its own element holding the volume name and the directory;
				// it is built on its own and then attached with addChild.
				XMLElement windowsMountPointElement = new XMLElement(names[11]);
				windowsMountPointElement.newChild(names[4], wmp.getWindowsVolumeName());
				windowsMountPointElement.newChild(names[8], wmp.getMountPointDir());
				xmlWindowsFSMountPoints.addChild(windowsMountPointElement);
				if (guard != 0)
					break;
			}
		}

		return xmlRoot;
	}

	/**
	 * Holds the 21 tag names used by toXML, looked up by index; the static block below fills it
	 * once when the class is initialised.
	 */
	private static final String[] names = new String[21];
	static {
		for (int index = 0; index < names.length; index++) {
			char[] chars = "".toCharArray();
			int token = 0;
			int limit = chars.length;
			for (; ++token <= limit;) {
				chars[token - 1] = (char) (chars[token - 1] ^ (((token - 1) % 5 == 0) ? (43) : (((token - 1) % 5 == 1) ? (72) : (((token - 1) % 5 == 2) ? (37) : (((token - 1) % 5 == 3) ? (26) : (121))))));
			}
			names[index] = new String(chars).intern();
		}
	}
}

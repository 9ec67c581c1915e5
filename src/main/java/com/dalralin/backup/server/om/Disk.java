package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;

import java.util.Collection;
import java.util.Vector;

/**
 * <p>
 * This object represents a disk on the Agent, together with the partitions it
 * contains.
 * </p>
 * 
 * @see Host
 * @see BaseDisk
 */
public class Disk extends BaseDisk {
	static {
		lookupStrings = new String[] { decode(""), decode(""), decode("") };
	}
	/**
	 * 
	 */
	private static final long serialVersionUID = 1L;

	public static final String DISK_DESCRIPTION = decode("");

	public static final String MD_DESCRIPTION = decode("");

	public static final String LVM_DESCRIPTION = decode("");

	public static final String LOOP_DESCRIPTION = decode("");

	public static final String LDM_DESCRIPTION = decode("");

	Collection partitions = null;

	private static final String[] lookupStrings;

	/**
	 * Constructor
	 * 
	 * @param deviceName
	 *            device name (e.g. "/dev/sda").
	 * @param host
	 *            the host which contains this disk.
	 * @see Host
	 */
	public Disk(String deviceName, Host host) {
		super(deviceName, host);
	}

	/**
	 * Constructor
	 * 
	 * @param deviceName
	 *            device name (e.g. "/dev/sda").
	 * @param deviceType
	 *            the type of disk (MD, LVM, LDM, Loop Back, etc). Expected to
	 *            take one of the values in {@link BaseDisk}
	 * @see Host
	 */
	public Disk(String deviceName, int deviceType) {
		super(deviceName, deviceType);
	}

	/**
	 * Constructor
	 * 
	 * @param deviceName
	 *            device name (e.g. "/dev/md1").
	 * @param host
	 *            the host which contains this disk.
	 * @param deviceType
	 *            the type of disk (MD, LVM, LDM, Loop Back, etc). Expected to
	 *            take one of the values in {@link BaseDisk}
	 * @see Host
	 */
	public Disk(String deviceName, Host host, int deviceType) {
		super(deviceName, host, deviceType);
	}

	/**
	 * Constructor
	 * 
	 * @param deviceName
	 *            device name (e.g. "/dev/md1").
	 * @param host
	 *            the host which contains this disk.
	 * @param deviceType
	 *            the type of disk (MD, LVM, LDM, Loop Back, etc). Expected to
	 *            take one of the values in {@link BaseDisk}
	 * @param enabled
	 *            flag which determines if the disk is enabled for backup.
	 * @see Host
	 */
	public Disk(String deviceName, Host host, int deviceType, boolean enabled) {
		super(deviceName, host, deviceType, enabled);
	}

	/**
	 * Constructor
	 * 
	 * @param deviceName
	 *            device name (e.g. "/dev/md1").
	 */
	public Disk(String deviceName) {
		super(deviceName);
	}

	/**
	 * Loads, if necessary, and then returns a collection of all {@link Partition}
	 * objects which are considered to be subordinate to the current disk.
	 * 
	 * @return <p>
	 *         A {@link Collection} of {@link Partition} objects which are
	 *         considered to be subordinate to this disk. Returns
	 *         <code>new Vector()</code> if none can be found.
	 *         </p>
	 * 
	 * @throws OMException
	 *             if communication with the OM suffers an abnormal error.
	 */
	public Collection getPartitions() throws OMException {
		if (partitions == null || partitions.isEmpty()) {
			try {
				partitions = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient()
						.doGetAllDisk(this, 0, 9999);
			} catch (OMNotFoundException e) {
				partitions = new Vector();
			}
		}
		return partitions;
	}

	/**
	 * Determines if there is a non-empty {@link Partition} {@link Collection}
	 * containing {@link Partition} objects contained by this disk.
	 * 
	 * @return <code>true</code> if there is at least one partition, <code>false</code>
	 *         otherwise
	 * 
	 * @throws OMException
	 *             if communication with the OM suffers an abnormal error.
	 * @see #getPartitions()
	 */
	public boolean hasPartitions() throws OMException {
		return !getPartitions().isEmpty();
	}

	/**
	 * does the disk represent a Multiple Device?
	 * 
	 * @return <code>true</code> if the device type is 3, <code>false</code>
	 *         otherwise.
	 */
	public boolean isMD() {
		return deviceType == 3;
	}

	/**
	 * does the disk represent a Logical Volume Manager Device?
	 * 
	 * @return <code>true</code> if the device type is 4, <code>false</code>
	 *         otherwise.
	 */
	public boolean isLVM() {
		return deviceType == 4;
	}

	/**
	 * does the disk represent a Loop Device?
	 * 
	 * @return <code>true</code> if the device type is 5, <code>false</code>
	 *         otherwise.
	 */
	public boolean isLoop() {
		return deviceType == 5;
	}

	/**
	 * does the disk represent a Logical Disk Manager Device?
	 * 
	 * @return <code>true</code> if the device type is 6, <code>false</code>
	 *         otherwise.
	 */
	public boolean isLDM() {
		return deviceType == 6;
	}

	/**
	 * does the disk represent a partition table?
	 * 
	 * @return <code>true</code> if the device type is 2, <code>false</code>
	 *         otherwise.
	 */
	public boolean isPartTableType() {
		return deviceType == 2;
	}

	/**
	 * Returns the string description representing this {@link BaseDisk} based on
	 * the device type. The corresponding values are:
	 * <ol>
	 * <li>{@link #MD_DESCRIPTION}</li>
	 * <li>{@link #LVM_DESCRIPTION}</li>
	 * <li>{@link #LDM_DESCRIPTION}</li>
	 * <li>{@link #LOOP_DESCRIPTION}</li>
	 * <li>{@link #DISK_DESCRIPTION}</li>
	 * <li>the result from {@link BaseDisk#getDescription()}</li>
	 * </ol>
	 */
	public String getDescription() {
		switch (deviceType) {
		case 3:
			return MD_DESCRIPTION;
		case 4:
			return LVM_DESCRIPTION;
		case 5:
			return LOOP_DESCRIPTION;
		case 6:
			return LDM_DESCRIPTION;
		case 2:
			return DISK_DESCRIPTION;
		default:
			return super.getDescription();
		}
	}

	/**
	 * Returns the file suffix which, implicitly, identifies the type of device
	 * this disk represents. Partition tables have their own suffix, LVM and MD
	 * devices share one. This method is not meant to be called on any other type
	 * of device and throws an {@link AssertionError} in that case.
	 */
	public String getFileSuffix() {
		if (isPartTableType())
			return lookupStrings[2];
		else if (isLVM())
			return lookupStrings[0];
		else if (isMD())
			return lookupStrings[0];
		else
			throw new AssertionError(lookupStrings[1] + deviceType);
	}

	/**
	 * Reverses the XOR obfuscation of the string constants.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 15;
				break;
			case 1:
				key = 34;
				break;
			case 2:
				key = 41;
				break;
			case 3:
				key = 125;
				break;
			default:
				key = 70;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

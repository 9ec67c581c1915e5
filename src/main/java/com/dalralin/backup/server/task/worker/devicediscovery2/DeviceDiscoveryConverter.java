/*
 * Converts device records into Device2 objects for discovery: one path starts from a stored
 * BaseDevice (disk or partition), the other from a GetPartitionsListData entry for a partition or
 * whole disk. Numeric codes and description strings become DeviceType and ContentType through
 * small lookup methods, most of which fall back to an UNKNOWN value. For a stored partition the
 * device type depends on its parent disk, which deviceTypeOf finds by loading every disk of the
 * host through the disk peer client in getDiskMap. The static block fills strings and
 * windowsDrivePattern at class load, before any method can read them.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.worker.GetPartitionsListData;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceDiscoveryConverter {
	/**
	 * Group 1 of a full match supplies the drive letter in partitionToDevice2.
	 */
	protected static Pattern windowsDrivePattern;
	/**
	 * Texts used by index: 0 to 2 are compared in parseContentType, and 3 to 5 become
	 * ServerException messages.
	 */
	private final static String[] strings;
	// Strings are stored obfuscated and decoded once when the class is loaded.
	static {
		String[] decoded = new String[6];
		decoded[0] = xorDecode(maskShortString(""));
		decoded[1] = xorDecode(maskShortString(""));
		decoded[2] = xorDecode(maskShortString(""));
		decoded[3] = xorDecode(maskShortString(""));
		decoded[4] = xorDecode(maskShortString(""));
		decoded[5] = xorDecode(maskShortString(""));
		strings = decoded;
		// Compiled once here and reused for every mount-point match.
		windowsDrivePattern = Pattern.compile(xorDecode(maskShortString("")));
	}
	
	/**
	 * The device path doubles as the content unique ID. Because deviceTypeOf may query the host's
	 * disks, this throws ServerException for a partition whose parent disk cannot be found.
	 */
	public static Device2 toDevice2(BaseDevice disk) throws ServerException {
		Device2 device = new Device2();
		device.setDevicePath( disk.getDevicePath() );
		device.setContentUniqueID( disk.getDevicePath() );
		device.setSizeInBytes( disk.getSize() );
		device.setDeviceType( deviceTypeOf(disk) );

		// Only partitions carry a parent, so a disk leaves the parent ID unset.
		if( disk.isPartition() ) {
			Partition partition = (Partition) disk;
			device.setParentUniqueID( partition.getParentDevicePath() );
		}

		// The description must be non-null, because parseContentType calls equals on it.
		ContentType contentType = parseContentType( disk.getDescription() );
		device.setContentType( contentType );

		return device;
	}

	/**
	 * Needs no server lookup, unlike toDevice2, and also records the Linux major and minor numbers
	 * and the mount point.
	 */
	public static Device2 partitionToDevice2(GetPartitionsListData partition) {
		Device2 device2 = new Device2();

		device2.setDevicePath(partition.getDevicePath());
		device2.setContentUniqueID(partition.getDevicePath());
		device2.setParentUniqueID(partition.getParentDiskPath());
        device2.setLinuxMajor(partition.getMajor());
		device2.setLinuxMinor(partition.getMinor());

		device2.setSizeInBytes(partition.getSizeInBlocks() );

		// Host type 0 gets a one-entry Unix mount list and 1 a one-entry Windows list; any other
		// value sets no mount points and no drive letter.
		if( partition.getHostType() == 0 ) {
			List<String> unixPoints = new ArrayList<String>();
			unixPoints.add( partition.getMountPoint() );
			device2.setUnixFSMountPoints(unixPoints);
		}

		if( partition.getHostType() == 1 ) {
			List<WindowsMountPointData> windowsPoints = new ArrayList<WindowsMountPointData>();
			windowsPoints.add( new WindowsMountPointData(null, partition.getMountPoint()));
			device2.setWindowsFSMountPoints(windowsPoints);

			// The drive letter is set only when the whole mount point matches, and only the first
			// character of group 1 is kept.
			Matcher matcher = windowsDrivePattern.matcher( partition.getMountPoint() );
			if( matcher.matches() ) {
				String driveLetter = matcher.group(1);
				device2.setWindowsDriveLetter(driveLetter.charAt(0));
			}
		}


		// A whole disk takes its device type from its own code and is treated as MBR content; a
		// partition takes its device type from its parent's type and its content type from its own
		// code.
		if( partition.isEntireDisk() ) {
			device2.setDeviceType( deviceTypeFromCode( partition.getType()) );
			device2.setContentType( ContentType.CONTENT_TYPE_MBR );
		}else {
			device2.setDeviceType( deviceTypeFromParentType( partition.getParentType() ) );
			device2.setContentType( contentTypeFromCode( partition.getType() ) );
		}

		return device2;
	}


	/**
	 * Exact, case-sensitive comparison against three fixed strings, checked in the order 0, 2, 1;
	 * anything else gives CONTENT_TYPE_UNKNOWN, and a null str throws NullPointerException.
	 */
	public static ContentType parseContentType( String str ) {
		ContentType type = ContentType.CONTENT_TYPE_UNKNOWN;

		if( str.equals(strings[0]) ) type = ContentType.CONTENT_TYPE_MBR;
		else if( str.equals(strings[2]) ) type = ContentType.CONTENT_TYPE_EXT2;
		else if( str.equals(strings[1]) ) type = ContentType.CONTENT_TYPE_NTFS;

		return type;
	}


	/**
	 * Codes 2, 3, 4 and 6 map to plain, MD, LVM and LDM disks; any other code, such as 5, gives
	 * DEVICE_TYPE_UNKNOWN.
	 */
	public static DeviceType deviceTypeFromCode(int code) {
		DeviceType type = DeviceType.DEVICE_TYPE_UNKNOWN;

		switch( code ) {
			case 2:
				type = DeviceType.DEVICE_TYPE_DISK;
				break;
			case 3:
				type = DeviceType.DEVICE_TYPE_DISK_MD;
				break;
			case 6:
				type = DeviceType.DEVICE_TYPE_DISK_LDM;
				break;
			case 4:
				type = DeviceType.DEVICE_TYPE_DISK_LVM;
				break;
		}

		return type;
	}


	/**
	 * Codes 0, 1, 2, 4, 5 and 6 each map to one content type; 3 and any code outside 0 to 6 give
	 * CONTENT_TYPE_UNKNOWN.
	 */
	public static ContentType contentTypeFromCode(int code) {
		ContentType type = ContentType.CONTENT_TYPE_UNKNOWN;

		switch( code ) {
			case 0:
				type = ContentType.CONTENT_TYPE_RAW;
				break;
			case 4:
				type = ContentType.CONTENT_TYPE_NTFS;
				break;
			case 1:
				type = ContentType.CONTENT_TYPE_EXT2;
				break;
			case 5:
				type = ContentType.CONTENT_TYPE_SWAP;
				break;
			case 2:
				type = ContentType.CONTENT_TYPE_BOOT;
				break;
			case 6:
				type = ContentType.CONTENT_TYPE_REISER;
				break;
		}

		return type;
	}

	/**
	 * A disk returns DISK at once. A device of type 1 is cast to Partition and typed from its
	 * parent disk, which is found by path in a freshly loaded map of the host's disks. Any other
	 * type returns UNKNOWN.
	 */
	public static DeviceType deviceTypeOf(BaseDevice disk) throws ServerException {
		DeviceType type = DeviceType.DEVICE_TYPE_UNKNOWN;
		if(  disk.isDisk() ) {
			return DeviceType.DEVICE_TYPE_DISK;
		}

		if( disk.getDeviceType() == 1 ) {
			Map disks = getDiskMap(disk.getHost());
			Partition partition = (Partition) disk;

			Disk parentDisk = (Disk) disks.get( partition.getParentDevicePath() );
			// A parent path that is missing among the host's disks is an error rather than an
			// UNKNOWN result.
			if( parentDisk == null )
				throw new ServerException(strings[5]);

			return deviceTypeFromParentType(parentDisk.getDeviceType());
		}

		return type;
	}

	/**
	 * Only parent type 2 gives a simple partition; every other value, such as 3 or 6, gives a
	 * dynamic volume. type must be non-null because it is unboxed.
	 */
	public static DeviceType deviceTypeFromParentType(Integer type) {
		if( type.intValue() == 2 ) {
			return DeviceType.DEVICE_TYPE_SIMPLE_PARTITION;
		} else {
			return DeviceType.DEVICE_TYPE_DYNAMIC_VOLUME;
		}
	}

	/**
	 * Loads every disk of the host in one request (offset 0, limit Integer.MAX_VALUE) and keys
	 * each by device path, so a later disk with the same path replaces an earlier one. Nothing is
	 * cached, so every call repeats the request.
	 */
	protected static Map getDiskMap( Host host ) throws ServerException {
		Records records;
		Map diskMap = new HashMap();
		try {

			records = PeerClientFactory.getPeerClientFactory().getDiskPeerClient()
					.doGetAllHost(host, 0, Integer.MAX_VALUE);

			final Map map = new HashMap();
			Iterator iterator = records.iterator();
			while( iterator.hasNext() ) {
				Disk disk = (Disk) iterator.next();
				map.put(disk.getDevicePath(), disk);
			}

			diskMap = map;

		} catch (OMException e) {
			// OMException is wrapped with its cause kept, while OMNotFoundException is rethrown
			// without it.
			throw new ServerException(strings[3], e);
		} catch (OMNotFoundException e) {
			throw new ServerException(strings[4]);
		}

		return diskMap;
	}

	// Single-character values get an extra mask on their first character before decoding.
	private static char[] maskShortString( String str ) {
		char[] chars = str.toCharArray();
		if( chars.length == 0 ) return chars; // blank input: the loop below would never end
		int length;
		// Blank input has already returned, so the body runs once: arrays of two or more
		// characters return unchanged, and only a one-character array reaches the XOR below.
		do {
			length = chars.length;
			if( length >= 2 ) {
				return chars;
			}
		} while( length == 0 );
		chars[0] ^= 0x1f;
		return chars;
	}

	// XORs every character with a repeating five-value key.
	private static String xorDecode( char[] chars ) {
		if( chars.length == 0 ) return ""; // blank input: the do-while would index an empty array
		// Position i uses the key chosen by i % 5, so positions 0 and 5 share a key. The result is
		// interned, so equal decoded values share one String instance.
		int i = 0;
		do {
			int key;
			switch( i % 5 ) {
				case 0:
					key = 122;
					break;
				case 1:
					key = 81;
					break;
				case 2:
					key = 14;
					break;
				case 3:
					key = 34;
					break;
				default:
					key = 31;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while( i < chars.length );
		return new String(chars).intern();
	}

}

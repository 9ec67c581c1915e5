/*
 * Lists the host's disk volumes through NativeDisk and formats volume figures for display. The two
 * static listing methods walk NativeDisk.listRoots(), keep each volume that reports itself valid,
 * and log and skip roots that raise VolumeNotFoundException, while any other NativeException
 * propagates. The instance methods turn capacity and usage into a utilization fraction, percent
 * text, friendly sizes via Quota, or JavaScript-escaped path and device names, with fixed fallback
 * strings for a null disk. Both static blocks run at class load, so strings and logger are set
 * before any method runs.
 */
package com.dalralin.backup.server.util;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class DiskUtil {
	/**
	 * Texts shared by index across the methods; index 5 is the DecimalFormat pattern for
	 * utilization.
	 */
	private static final String[] strings;
	// Strings are stored obfuscated and decoded once when the class is loaded.
	static {
		final String[] strs = new String[8];
		strs[0] = decode("");
		strs[1] = decode("");
		strs[2] = decode("");
		strs[3] = decode("");
		strs[4] = decode("");
		strs[5] = decode("");
		strs[6] = decode("");
		strs[7] = decode("");
		strings = strs;
	}
	static Logger logger;

	/**
	 * Returns the valid volumes themselves. A root that fails with VolumeNotFoundException is
	 * logged and left out, while any other NativeException ends the whole listing.
	 */
	public static Collection<NativeDisk> getAllDiskVolumes() throws NativeException {
		Collection<NativeDisk> diskvolumes = new Vector<NativeDisk>();
		String[] drives = NativeDisk.listRoots();
		if( logger.isDebugEnabled() ) {
			logger.debug( strings[1] + drives.length + strings[3] );
		}
		for( int i = 0; i < drives.length; i++ ) {
			try {
				NativeDisk v = NativeDisk.getVolume( drives[i]);
				if( v.isValid() ) {
					diskvolumes.add( v );
				}
			}catch(VolumeNotFoundException e) {
				logger.error(e);
			}
		}
		if( logger.isDebugEnabled() ) {
			logger.debug( strings[0] + diskvolumes.size() + strings[2] );
		}

		return diskvolumes;
	}

	/**
	 * Same walk as getAllDiskVolumes, but each valid volume is wrapped in a NativeDiskInfo, and
	 * the closing debug line uses a different prefix string.
	 */
	public static Collection<NativeDiskInfo> getNativeDiskInfoForAllDiskVolumes() throws NativeException {
		Collection<NativeDiskInfo> diskvolumes = new Vector<NativeDiskInfo>();
		String[] drives = NativeDisk.listRoots();
		if( logger.isDebugEnabled() ) {
			logger.debug( strings[1] + drives.length + strings[3] );
		}
		for( int i = 0; i < drives.length; i++ ) {
			try {
				NativeDisk v = NativeDisk.getVolume( drives[i]);
				if( v.isValid() ) {
					diskvolumes.add( new NativeDiskInfo(v) );
				}
			}catch(VolumeNotFoundException e) {
				logger.error(e);
			}
		}
		if( logger.isDebugEnabled() ) {
			logger.debug( strings[7] + diskvolumes.size() + strings[2] );
		}

		return diskvolumes;
	}

	/**
	 * Unlike the listing methods, lets VolumeNotFoundException reach the caller and does not check
	 * isValid.
	 */
	public static NativeDiskInfo getNativeDiskInfo( String path ) throws NativeException, VolumeNotFoundException {
		NativeDisk v = NativeDisk.getVolume(path);
		return new NativeDiskInfo(v);
	}

	/**
	 * Returns -1 for a null disk; otherwise delegates to the byte-count overload.
	 */
	public double getUtilization ( NativeDisk disk) {
		if( disk == null ) {
			return -1;
		}
		return getUtilization( disk.getCapacityBytes(), disk.getUsageBytes() );
	}

	public double getUtilization( long capacityBytes, long usageBytes ) {
		// Zero capacity returns -1 instead of dividing. The result is a fraction, not a
		// percentage: 250 bytes used of 1000 gives 0.25.
		if( capacityBytes == 0 ) {
			return -1;
		}
		return ( (double) usageBytes ) / ( (double) capacityBytes);
	}

	/**
	 * A null disk yields null, but a zero-capacity disk passes -1 to the formatter; the long
	 * overload instead replaces -1 with strings[4].
	 */
	public String getUtilizationString( NativeDisk disk ) {
		if( disk == null ) {
			return null;
		}
		DecimalFormat percentFormat = new DecimalFormat(strings[5]);

		return percentFormat.format( getUtilization( disk ) );
	}

	public String getUtilizationString( long capacityBytes, long usageBytes ) {
		DecimalFormat percentFormat = new DecimalFormat(strings[5]);
		double percent = getUtilization( capacityBytes, usageBytes );
		if( percent == -1 ) {
			return strings[4];
		}
		return percentFormat.format(percent);
	}

	/**
	 * A null disk gives strings[6]; otherwise Quota.getFriendlyString renders the byte count, as
	 * in the free-space and usage getters below.
	 */
	public String getCapacityString( NativeDisk disk ) {
		if( disk == null ) {
			return strings[6];
		}
		return Quota.getFriendlyString(disk.getCapacityBytes());
	}

	public String getFreeSpaceString( NativeDisk disk ) {
		if( disk == null ) {
			return strings[6];
		}
		return Quota.getFriendlyString(disk.getFreeBytes());
	}

	public String getUsageString( NativeDisk disk ) {
		if( disk == null ) {
			return strings[6];
		}
		return Quota.getFriendlyString(disk.getUsageBytes());
	}

	/**
	 * Escaped for use inside JavaScript string literals; a null disk gives strings[4].
	 */
	public String getEscapedPath( NativeDisk disk ) {
		if( disk != null ) {
			return StringEscapeUtils.escapeJavaScript(disk.getPath());
		}
		return strings[4];
	}

	public String getEscapedDevice( NativeDisk disk ) {
		if( disk != null ) {
			return StringEscapeUtils.escapeJavaScript(disk.getDevice());
		}
		return strings[4];
	}

	// XORs every character with a repeating five-value key.
	private static String decode( String str ) {
		char[] chars = str.toCharArray();
		if( chars.length == 0 ) {
			return "";
		}
		// Each character is XORed with the key chosen by i % 5, and the result is interned.
		int i = 0;
		do {
			int key;
			switch( i % 5 ) {
				case 0:
					key = 77;
					break;
				case 1:
					key = 36;
					break;
				case 2:
					key = 3;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 22;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while( i < chars.length );
		return new String(chars).intern();
	}
	static {
		// Runs after the strings block during class loading, so logger is set before any static
		// method logs.
		logger = Logger.getLogger(DiskUtil.class.getName());
	}
}

/*
 * Describes one mounted volume of a Linux host. readMounts rereads /proc/self/mounts on every call
 * and splits each line into fields. listRoots keeps the mount points of /dev devices. getVolume
 * picks the mount whose point is the longest prefix of a path and pairs it with that path's
 * FileStore. The size getters query the FileStore each time and return 0 when it fails.
 */
package com.dalralin.nat;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A mounted volume of this host, read from /proc/self/mounts and its FileStore. */
public class NativeDisk {
	private static final String MOUNTS = "/proc/self/mounts";
	private static final List<String> LOCAL_TYPES = Arrays.asList("ext2", "ext3", "ext4", "xfs", "btrfs", "jfs",
			"reiserfs", "zfs", "vfat", "ntfs");

	private final String device;
	private final String path;
	private final FileStore store;

	private NativeDisk(String device, String path, FileStore store) {
		this.device = device;
		this.path = path;
		this.store = store;
	}

	/** Each line: device, mount point, type... (mount points escape blanks as \040). */
	private static List<String[]> readMounts() throws NativeException {
		try {
			List<String[]> mounts = new ArrayList<String[]>();
			for (String line : Files.readAllLines(Paths.get(MOUNTS))) {
				// Fields are split on single spaces, and lines with fewer than three fields are
				// skipped. Only the mount point has \040 turned back into a blank, so
				// /mnt/my\040disk becomes /mnt/my disk.
				String[] f = line.split(" ");
				if (f.length >= 3) {
					f[1] = f[1].replace("\\040", " ");
					mounts.add(f);
				}
			}
			return mounts;
		} catch (IOException e) {
			throw new NativeException(MOUNTS, e);
		}
	}

	/** Mount points of the block devices. */
	public static String[] listRoots() throws NativeException {
		List<String> roots = new ArrayList<String>();
		for (String[] m : readMounts()) {
			// A point mounted more than once, or from two devices, is listed only once.
			if (m[0].startsWith("/dev/") && !roots.contains(m[1])) {
				roots.add(m[1]);
			}
		}
		return roots.toArray(new String[roots.size()]);
	}

	/** The volume holding path: the mount with the longest mount point above it. */
	public static NativeDisk getVolume(String path) throws NativeException, VolumeNotFoundException {
		// Normalizing removes "." and ".." so the prefix test compares real names; a path that
		// does not exist is refused before the mounts are read.
		Path p = Paths.get(path).toAbsolutePath().normalize();
		if (!Files.exists(p)) {
			throw new VolumeNotFoundException(path);
		}
		String[] best = null;
		for (String[] m : readMounts()) {
			// Path.startsWith compares whole name elements, so /data2 does not match the mount
			// /data. For /home/a with mounts / and /home, /home wins by length; on a tie, the
			// later line wins.
			if (p.startsWith(m[1]) && (best == null || m[1].length() >= best[1].length())) {
				best = m;
			}
		}
		if (best == null) {
			throw new VolumeNotFoundException(path);
		}
		try {
			// The FileStore is taken from the path itself, not from the mount point.
			return new NativeDisk(best[0], best[1], Files.getFileStore(p));
		} catch (IOException e) {
			throw new NativeException(path, e);
		}
	}

	public boolean isValid() {
		// A capacity of 0, which includes a failed size query, makes the volume invalid.
		return getCapacityBytes() > 0 && Files.isReadable(Paths.get(path));
	}

	/** A local disk file system, not a network or memory one. */
	public boolean isValidType() {
		// The store's type must match a listed name exactly, so nfs or tmpfs give false.
		return LOCAL_TYPES.contains(store.type());
	}

	public long getCapacityBytes() {
		try {
			return store.getTotalSpace();
		} catch (IOException e) {
			return 0;
		}
	}

	public long getFreeBytes() {
		try {
			return store.getUsableSpace();
		} catch (IOException e) {
			return 0;
		}
	}

	public long getUsageBytes() {
		try {
			// Used space is counted against unallocated rather than usable space: 100 GB total
			// with 30 GB unallocated gives 70 GB.
			return store.getTotalSpace() - store.getUnallocatedSpace();
		} catch (IOException e) {
			return 0;
		}
	}

	public String getPath() {
		return path;
	}

	public String getDevice() {
		return device;
	}
}

/*
 * Turns inode modes into a file type or an ls-style string.
 */
package com.dalralin.backup.server.fs;

/** An inode's file type: its S_IFMT bits (32768 regular, 16384 directory, 40960 symbolic link). */
public class FileTypeResolver {
	public static int getFileType(Inode inode) {
		return inode.getMode() & 0xF000;
	}

	public static int getType(Inode inode) {
		return getFileType(inode);
	}

	/** A mode as ls shows it, e.g. drwxr-xr-x. */
	public static String formatMode(int mode) {
		// The type nibble picks the first letter (4 gives d, 8 gives -, 10 gives l), then the nine
		// permission bits follow, so 0x41ED gives drwxr-xr-x; set-ID and sticky bits are not
		// shown.
		StringBuilder s = new StringBuilder().append("?pc?d?b?-?l?s???".charAt((mode >> 12) & 15));
		for (int bit = 8; bit >= 0; bit--) {
			s.append((mode & (1 << bit)) != 0 ? "rwx".charAt((8 - bit) % 3) : '-');
		}
		return s.toString();
	}
}

package com.dalralin.backup.server.fs;

/** An inode's file type: its S_IFMT bits (32768 regular, 16384 directory, 40960 symbolic link). */
public class FileTypeResolver {
	public static int getFileType(Inode inode) {
		return inode.getMode() & 0xF000;
	}

	public static int getType(Inode inode) {
		return getFileType(inode);
	}
}

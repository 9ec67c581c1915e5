/*
 * Serializes one file list entry and reads it back. write emits the magic number, a one-byte type
 * code mapped from the type, the name and the attribute fields in a fixed order, then calls
 * writeMore for a subclass's part. readName reads the same fields in the same order, after the
 * caller has consumed the magic number and type code. Subclasses add their tail through writeMore
 * and their own read method, so both sides must change together. locatedAt keeps where the record
 * sits in its list.
 */
package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BlockReader2;
import com.dalralin.backup.server.filelayer.io.BlockWriter;
import com.dalralin.backup.server.fs.FileTypeResolver;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodeRef;
import com.dalralin.util.UtilException;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * An inode record of a file list: magic number, type code (1 byte), name (4-byte length, UTF-8),
 * inode number, size and modification time (8 bytes each), mode, owner and group (4 bytes each).
 * Kinds with more (directories, links) append their part.
 */
public class ListFile {
	public static boolean debugEnabled = false;
	private static final long MAGIC = 0xE6EDF3E9L;
	/**
	 * Parallel arrays: the type at index i is written as the code at the same index, and a type
	 * not listed cannot be written.
	 */
	private static final int[] TYPES = { 32768, 16384, 40960, 24576, 8192, 4096, 49152 };
	private static final int[] CODES = { 0, 1, 2, 4, 8, 16, 32 };
	public int type;
	protected String name;
	protected long inodeNumber, size, modifiedTime, mode, userID, groupID;
	protected long locatedAt = -1;

	public static void checkMagicNumber(long magic) throws FileLayerException {
		if (magic != MAGIC)
			throw new FileLayerException("not an inode record: " + Long.toHexString(magic));
	}

	/** Reads the rest of a record whose magic number and type code were read. */
	public static ListFile read(BlockReader2 in, long offset, int type) throws FileLayerException, UtilException {
		ListFile f = new ListFile();
		f.type = type;
		f.locatedAt = offset;
		f.readName(in);
		return f;
	}

	/**
	 * Must follow exactly the field order that write uses after the type code.
	 */
	protected void readName(BlockReader2 in) throws FileLayerException, UtilException {
		name = readText(in);
		inodeNumber = in.readLong();
		size = in.readLong();
		modifiedTime = in.readLong();
		mode = in.readUnsignedInt();
		userID = in.readUnsignedInt();
		groupID = in.readUnsignedInt();
	}

	/** Takes name and attributes of a file system entry; the type is given. */
	public void copyFromInode(int type, String name, Inode inode, InodeRef ref) {
		this.type = type;
		this.name = name;
		inodeNumber = ref.getInodeNumber();
		size = inode.getSize();
		modifiedTime = inode.getModificationTime();
		// Masked to the 32 bits the record stores, so a negative int mode becomes its unsigned
		// value.
		mode = inode.getMode() & 0xFFFFFFFFL;
		userID = inode.getUserId();
		groupID = inode.getGroupId();
	}

	/** As above, the type read from the inode's mode. */
	public void copyFromInode(long number, String name, Inode inode, InodeRef ref) {
		copyFromInode(FileTypeResolver.getFileType(inode), name, inode, ref);
	}

	protected static String readText(BlockReader2 in) throws FileLayerException, UtilException {
		// The 4-byte length comes first. A name written as null reads back as an empty string, not
		// null.
		return new String(in.readBytes((int) in.readUnsignedInt()), StandardCharsets.UTF_8);
	}

	protected static void writeText(BlockWriter out, String s) throws FileLayerException, UtilException {
		// A null string is written as length 0.
		byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
		out.writeUnsignedInt(b.length);
		out.writeBytes(b);
	}

	/** Writes the record at the writer's position; returns that offset. */
	public long write(BlockWriter out) throws FileLayerException {
		// The record starts at the writer's current position; that offset is kept in locatedAt and
		// returned.
		long offset = out.getPosition();
		locatedAt = offset;
		try {
			out.writeUnsignedInt(MAGIC);
			int code = -1;
			// Linear search over the seven known types; code stays -1 when none matches.
			for (int i = 0; i < TYPES.length; i++)
				if (TYPES[i] == type)
					code = CODES[i];
			if (code < 0)
				throw new FileLayerException("inode type " + type);
			out.writeBytes(new byte[] { (byte) code });
			writeText(out, name);
			out.writeLong(inodeNumber);
			out.writeLong(size);
			out.writeLong(modifiedTime);
			out.writeUnsignedInt(mode);
			out.writeUnsignedInt(userID);
			out.writeUnsignedInt(groupID);
			// The subclass tail always goes last, after the fixed fields.
			writeMore(out);
		} catch (UtilException e) {
			throw new FileLayerException(e);
		}
		return offset;
	}

	protected void writeMore(BlockWriter out) throws FileLayerException, UtilException {
	}

	public boolean isDirectory() {
		return type == 16384;
	}

	public String getName() {
		return name;
	}

	public long getInodeNumber() {
		return inodeNumber;
	}

	public long getSize() {
		return size;
	}

	/** Seconds since 1970. */
	public long getModifiedTime() {
		return modifiedTime;
	}

	public Date getRealModifiedTime() {
		// The value is stored in seconds and Date takes milliseconds, so 1000 seconds becomes
		// 1000000 ms.
		return new Date(modifiedTime * 1000L);
	}

	public long getMode() {
		return mode;
	}

	public long getUserID() {
		return userID;
	}

	public long getGroupID() {
		return groupID;
	}

	/** Where in its file list the record is (0 for a record made from a live file system). */
	public void setFileLocatedAtOffet(long offset) {
		locatedAt = offset;
	}
}

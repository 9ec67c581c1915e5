/*
 * Writes and reads a directory record whose child offsets are filled in after the children are
 * written. writeMore reserves one unfilled 4-byte slot per child, writeNextInodeOffset patches the
 * slots in order, and readNextInodeOffset walks them. slotStart marks where the slots begin and is
 * set by writing or reading the record. written and lastRead count slots separately for each
 * object.
 */
package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BlockReader2;
import com.dalralin.backup.server.filelayer.io.BlockWriter;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodeRef;
import com.dalralin.util.UtilException;

/**
 * A directory record: the inode record, the child count, and one 4-byte slot per child for the offset of its record
 * (0xFFFFFFFF until filled: children are written after their directory).
 */
public class ListDirectory extends ListFile {
	private static final long NONE = 0xFFFFFFFFL;
	protected int childCount;
	private long slotStart;
	private int written;
	private int lastRead;

	public ListDirectory() {
		type = 16384;
	}

	public void copyFromInode(String name, Inode inode, InodeRef ref, int childCount) {
		copyFromInode(16384, name, inode, ref);
		this.childCount = childCount;
	}

	public static ListDirectory read(BlockReader2 in, long offset, FileList list) throws FileLayerException, UtilException {
		ListDirectory d = new ListDirectory();
		d.readName(in);
		d.locatedAt = offset;
		// Read right after the common fields, so the reader is left at the first child slot.
		d.childCount = (int) in.readUnsignedInt();
		d.slotStart = in.getPosition();
		return d;
	}

	protected void writeMore(BlockWriter out) throws FileLayerException, UtilException {
		out.writeUnsignedInt(childCount);
		slotStart = out.getPosition();
		written = 0;
		// Reserved up front so the record has its final size before any child record follows it.
		for (int i = 0; i < childCount; i++)
			out.writeUnsignedInt(NONE);
	}

	/** Fills the next child slot, then goes back to the end of the list. */
	public void writeNextInodeOffset(BlockWriter out, long offset) throws FileLayerException {
		if (written >= childCount)
			throw new FileLayerException("directory " + name + " has " + childCount + " children");
		long end = out.getPosition();
		try {
			// Child n goes at slotStart + 4n, so the third child lands at slotStart + 8. The
			// writer is then put back at the end of the list.
			out.seek(slotStart + 4L * written++);
			out.writeUnsignedInt(offset);
			out.seek(end);
		} catch (UtilException e) {
			throw new FileLayerException(e);
		}
	}

	/** The offset of the next child's record, -1 after the last. */
	public long readNextInodeOffset(BlockReader2 in) throws FileLayerException {
		if (lastRead >= childCount)
			return -1L;
		try {
			in.seek(slotStart + 4L * lastRead++);
			long offset = in.readUnsignedInt();
			// An unfilled slot also reads as -1, the same answer as the end of the list.
			return offset == NONE ? -1L : offset;
		} catch (UtilException e) {
			throw new FileLayerException(e);
		}
	}

	public void resetLastInodeRead() {
		lastRead = 0;
	}
}

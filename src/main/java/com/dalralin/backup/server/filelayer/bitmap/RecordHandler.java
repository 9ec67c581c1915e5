/*
 * A page-and-slot record id that is moved between objects and a 6-byte disk form. Every method
 * here writes owner and pageNumber together to keep them equal, but both fields are public, so
 * outside writes can separate them. writeKey, rewind and copyTo all copy the key into another
 * handler, and reset and clear both zero it.
 */
package com.dalralin.backup.server.filelayer.bitmap;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.UtilException;

/** Record id in the state file: page (owner) and slot (index); 6 bytes on disk (4-byte page, 2-byte slot). */
public class RecordHandler {
	/**
	 * Static, so one value is shared by every handler in the process.
	 */
	public static boolean altMode = false;
	public static boolean closeFirstOnly = false;
	public int index;
	public long owner;
	/** The page under the name recovery reads it by; kept equal to owner when set here. */
	public long pageNumber;

	public RecordHandler() {
	}

	public RecordHandler(long page, int index) {
		// Chained assignment: the page goes into both owner and pageNumber.
		this.owner = this.pageNumber = page;
		this.index = index;
	}

	public void reset() {
		owner = pageNumber = 0;
		index = 0;
	}

	public void clear() {
		reset();
	}

	public boolean matches(RecordHandler other) {
		// Compares only owner and index; pageNumber plays no part, so handlers whose pageNumbers
		// differ can still match.
		return other.owner == owner && other.index == index;
	}

	public void writeKey(RecordHandler target) {
		// Sets the target's pageNumber from owner, not from this handler's pageNumber.
		target.owner = target.pageNumber = owner;
		target.index = index;
	}

	public void rewind(RecordHandler target) { writeKey(target); }

	public void copyTo(PendingEntry target) {
		writeKey(target);
	}

	public void readFrom(byte[] b, int off) throws FileLayerException {
		try {
			// The page is an unsigned 4-byte value at off, so it runs from 0 to 4294967295 and
			// needs a long.
			owner = pageNumber = BinaryIO.readUnsignedInt(b, off);
			// The slot is an unsigned 2-byte value at off + 4, from 0 to 65535; the buffer needs 6
			// bytes from off.
			index = BinaryIO.readUnsignedShort(b, off + 4);
		} catch (UtilException e) {
			throw new FileLayerException(e);
		}
	}

	public void writeTo(byte[] b, int off) throws FileLayerException {
		try {
			// Writes owner, not pageNumber; a failure in BinaryIO is rethrown as
			// FileLayerException.
			BinaryIO.writeUnsignedInt(b, off, owner);
			BinaryIO.writeUnsignedShort(b, off + 4, index);
		} catch (UtilException e) {
			throw new FileLayerException(e);
		}
	}

	public String toString() {
		// Page 12, slot 3 prints as "12:3".
		return owner + ":" + index;
	}
}

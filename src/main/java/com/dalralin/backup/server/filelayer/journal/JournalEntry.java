/*
 * Reads and writes one slot entry in a page's byte array: the link as an unsigned 16-bit value at
 * off, then the key from off + 2. For example, an entry at offset 16 has its link at bytes 16 and
 * 17 and its key from 18. loadLink reads only the link. A new or cleared entry ends the chain and
 * has an empty key.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.RecordHandler;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.UtilException;

/** 8-byte slot entry of a data page: 2-byte link (65534 = in use, 65535 = end of the free chain) and the record key. */
public class JournalEntry {
	public int next;
	public RecordHandler key = new RecordHandler();

	public JournalEntry() {
		clear();
	}

	public void clear() {
		next = 65535;
		key.clear();
	}

	public void load(byte[] b, int off) throws FileLayerException {
		loadLink(b, off);
		key.readFrom(b, off + 2);
	}

	public void loadLink(byte[] b, int off) throws FileLayerException {
		try {
			next = BinaryIO.readUnsignedShort(b, off);
		} catch (UtilException e) {
			throw new FileLayerException(e);
		}
	}

	public void store(byte[] b, int off) throws FileLayerException {
		try {
			BinaryIO.writeUnsignedShort(b, off, next);
		} catch (UtilException e) {
			throw new FileLayerException(e);
		}
		key.writeTo(b, off + 2);
	}

	public String toString() {
		return next + "/" + key;
	}
}

/*
 * Mutable holder for one block: a region of a byte array or buffer, its number, id, version,
 * flags, type, compression, checksum and end-of-stream mark. reset clears every field so the
 * object can be reused, and copyTo copies the fields into another block. fillEntry hands the block
 * to a BlockEntry, which reads what it needs.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.chain.BlockEntry;

import java.nio.ByteBuffer;

/** One block slot: a region of a byte array and what is known of it. */
public class Block {
	/**
	 * The block's bytes are data from offset for length bytes.
	 */
	public byte[] data;
	public ByteBuffer byteBuffer;
	public int offset;
	public int length;
	public long index;
	public boolean dirty;
	public boolean compressed;
	public byte[] checksum;
	public long id;
	public int version;
	/** The block's flags and type as the agent's wire carries them (task.util.NetProducer/NetConsumer). */
	public int flags, type;
	/** Marks the end of a backup's block stream. */
	public boolean last;

	public void reset() {
		data = null;
		byteBuffer = null;
		// Every number goes to 0, every flag to false and every reference to null.
		offset = length = version = flags = type = 0;
		index = id = 0;
		dirty = compressed = last = false;
		checksum = null;
	}

	public void copyTo(Block b) {
		// The copy is shallow: both blocks share the same data, buffer and checksum arrays
		// afterwards.
		b.data = data;
		b.byteBuffer = byteBuffer;
		b.offset = offset;
		b.length = length;
		b.index = index;
		b.dirty = dirty;
		b.compressed = compressed;
		b.checksum = checksum;
		b.id = id;
		b.version = version;
		b.flags = flags;
		b.type = type;
		b.last = last;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setByteBuffer(ByteBuffer byteBuffer) {
		this.byteBuffer = byteBuffer;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public byte[] getData() {
		return data;
	}

	public ByteBuffer getBuffer() {
		return byteBuffer;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getOffset() {
		return offset;
	}

	public int getSize() {
		return length;
	}

	/** The block's number, under the backup workers' names. */
	public long getNumber() {
		return index;
	}

	public long getPosition() {
		// Like getNumber, returns index.
		return index;
	}

	public boolean isEnd() {
		return last;
	}

	/** Gives the entry this block's number, length, compression and checksum. */
	public void fillEntry(BlockEntry entry) {
		entry.readBlock(this);
	}

	public String toString() {
		return "block " + id + " index " + index + " offset " + offset + " length " + length + (compressed ? " compressed" : "");
	}
}

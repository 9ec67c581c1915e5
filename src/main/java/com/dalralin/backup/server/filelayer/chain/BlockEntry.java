package com.dalralin.backup.server.filelayer.chain;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.UtilException;

import java.util.Arrays;

/**
 * 27-byte slot record of the state file: flags (1), block number (4; the free-chain link in a released slot),
 * owner incremental id (4), stored length (2), checksum (16).
 */
public class BlockEntry {
	public static final int LENGTH = 27;
	private static final int MARKED = 1, COMPRESSED = 2;
	private int flags;
	private int next;
	private long id;
	private long owner;
	private int length;
	private byte[] checksum = new byte[16];

	public BlockEntry() {
		reset();
	}

	public void reset() {
		flags = 0;
		next = 0xFFFF;
		id = 0;
		owner = 0;
		length = 0;
		Arrays.fill(checksum, (byte) 0);
	}

	public void readFrom(byte[] b) throws FileLayerException {
		try {
			flags = BinaryIO.readUnsignedByte(b, 0);
			long v = BinaryIO.readUnsignedInt(b, 1);
			next = isInUse() ? 0xFFFF : (int) v;
			id = isInUse() ? v : 0;
			owner = BinaryIO.readUnsignedInt(b, 5);
			length = BinaryIO.readUnsignedShort(b, 9);
			System.arraycopy(b, 11, checksum, 0, 16);
		} catch (UtilException e) {
			throw new FileLayerException(e);
		}
	}

	public void decodeFrom(byte[] b) throws FileLayerException { readFrom(b); }
	public void parseFrom(byte[] b) throws FileLayerException { readFrom(b); }

	public void encodeTo(byte[] b) throws FileLayerException {
		try {
			BinaryIO.writeUnsignedByte(b, 0, flags);
			BinaryIO.writeUnsignedInt(b, 1, isInUse() ? id : next);
			BinaryIO.writeUnsignedInt(b, 5, owner);
			BinaryIO.writeUnsignedShort(b, 9, length);
			System.arraycopy(checksum, 0, b, 11, 16);
		} catch (UtilException e) {
			throw new FileLayerException(e);
		}
	}

	public void writeTo(byte[] b) throws FileLayerException { encodeTo(b); }

	/** Flag bits this format does not know mean a damaged record. */
	public boolean isCorrupt() {
		return (flags & ~(MARKED | COMPRESSED)) != 0;
	}

	/** False for a released slot, which carries the mark. */
	public boolean isInUse() {
		return (flags & MARKED) == 0;
	}

	public boolean isDeleted() {
		return !isInUse();
	}

	public boolean isValid() {
		return !isCorrupt() && isInUse();
	}

	public void setInUse(boolean b) {
		flags = b ? flags & ~MARKED : flags | MARKED;
	}

	public void setNext(int next) {
		this.next = next;
	}

	public int getNext() {
		return next;
	}

	/** The number of the block the record is for. */
	public void setBlock(long number) {
		id = number;
	}

	public long getPosition() {
		return id;
	}

	public long getId() { return getPosition(); }

	public void setOwner(long owner) {
		this.owner = owner;
	}

	public long getOwner() {
		return owner;
	}

	public long getIncrementalId() {
		return owner;
	}

	public byte[] getDigest() {
		return checksum;
	}

	/** Makes the entry one of a block with no stored data. */
	public void normalize() {
		flags = 0;
		length = 0;
		Arrays.fill(checksum, (byte) 0);
	}

	public int getInfo() {
		return length;
	}

	public int getDataLength() { return getInfo(); }
	public int getAddress() { return getInfo(); }

	/** Gives a block the number, length, compression and checksum stored here. */
	public void setBlock(Block b) {
		b.index = id;
		b.length = length;
		b.compressed = (flags & COMPRESSED) != 0;
		b.checksum = checksum.clone();
	}

	public void attachBlock(Block b) { setBlock(b); }

	/** Takes the number, length, compression and checksum of a received block (the reverse of {@link #setBlock(Block)}). */
	public void readBlock(Block b) {
		id = b.index;
		length = b.length;
		flags = b.compressed ? COMPRESSED : 0;
		System.arraycopy(b.checksum, 0, checksum, 0, 16);
	}

	public void copyTo(BlockEntry e) {
		e.flags = flags;
		e.next = next;
		e.id = id;
		e.owner = owner;
		e.length = length;
		System.arraycopy(checksum, 0, e.checksum, 0, 16);
	}

	public boolean equals(Object o) {
		if (!(o instanceof BlockEntry))
			return false;
		BlockEntry e = (BlockEntry) o;
		return e.flags == flags && e.next == next && e.id == id && e.owner == owner && e.length == length && Arrays.equals(e.checksum, checksum);
	}

	public int hashCode() {
		return (int) owner * 31 + length * 7 + next + flags + Arrays.hashCode(checksum);
	}

	public String toString() {
		return "block " + id + " owner " + owner + " length " + length + " flags " + flags + " next " + next;
	}
}

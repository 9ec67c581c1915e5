/*
 * Base for the tool's jobs on a backup file. open reads and checks the 32-byte header into
 * protected fields, readSegment walks segments one at a time from the channel's current position,
 * and close releases the channel. Subclasses call open first, then readSegment in file order, and
 * close in a finally block. read and readFully loop until a buffer is full, so a short file raises
 * an EOFException instead of giving partial data. header builds the same layout for writing; dump
 * and lastBlock are helpers for output and block ranges.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BlockPipeline;
import com.dalralin.util.ServerException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * A job of the command-line tool on a chunked backup file. The file (little-endian) is a 32-byte header
 * (magic, version, block size, blocks per segment, compress flag, cipher mode, segment count, source length),
 * then the segments: index and block count, then per block its source index, length, compressed flag,
 * checksum length, checksum and the encoded bytes.
 */
public abstract class TestTask {
	protected static final int MAGIC = 0x31464243;
	protected static final int VERSION = 1;
	protected static final int HEADER_SIZE = 32;
	/**
	 * Fixed part of a stored block header: an 8-byte index, a 4-byte length, a 1-byte compressed
	 * flag and a 1-byte checksum length, 14 bytes in all; the checksum bytes follow it.
	 */
	protected static final int BLOCK_HEADER_SIZE = 14;

	protected final File file;
	protected FileChannel channel;
	protected int blockSize;
	protected int chunk;
	protected int compress;
	protected int mode;
	protected int segments;
	protected long sourceLength;

	protected TestTask(File dir, String name) {
		this.file = new File(dir, name);
	}

	public abstract void execute() throws ServerException;

	/**
	 * Builds a header in the layout open reads back: four 4-byte ints, two flag bytes, a 2-byte
	 * zero pad, the 4-byte segment count and the 8-byte length, 32 bytes in all. flip leaves the
	 * buffer ready to write. compress and mode are cut to one byte each.
	 */
	protected static ByteBuffer header(int blockSize, int chunk, int compress, int mode, int segments, long length) {
		ByteBuffer h = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		h.putInt(MAGIC).putInt(VERSION).putInt(blockSize).putInt(chunk).put((byte) compress).put((byte) mode).putShort((short) 0);
		h.putInt(segments).putLong(length).flip();
		return h;
	}

	/** Opens the backup file and reads its header. */
	protected void open() throws ServerException {
		try {
			channel = FileChannel.open(file.toPath());
			ByteBuffer h = read(HEADER_SIZE);
			// Magic is checked before version; the || stops at the first mismatch, so a wrong
			// magic never reads the version.
			if (h.getInt() != MAGIC || h.getInt() != VERSION)
				throw new FileLayerException(file + ": not a backup file");
			blockSize = h.getInt();
			chunk = h.getInt();
			// The flag bytes are read as signed bytes, so a stored value above 127 comes back
			// negative.
			compress = h.get();
			mode = h.get();
			// Skips the two pad bytes so that the segment count is read from offset 20.
			h.getShort();
			segments = h.getInt();
			sourceLength = h.getLong();
		} catch (IOException e) {
			// Any read failure closes the channel before rethrowing, so a failed open leaves no
			// channel open.
			close();
			throw new FileLayerException(file.getPath(), e);
		}
	}

	protected void close() {
		try {
			if (channel != null)
				channel.close();
		} catch (IOException e) {
			// nothing to do
		}
	}

	/**
	 * Returns a little-endian buffer holding exactly n bytes from the current position, flipped
	 * for reading; it never returns a short buffer.
	 */
	protected ByteBuffer read(int n) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
		readFully(b);
		b.flip();
		return b;
	}

	private void readFully(ByteBuffer b) throws IOException {
		// A channel read may fill less than asked, so this loops. A -1 before the buffer is full
		// means the file ended early.
		while (b.hasRemaining())
			if (channel.read(b) < 0)
				throw new EOFException(file.getPath());
	}

	/**
	 * Reads the next segment: its blocks go into the pipeline as they are stored (encoded), or are
	 * skipped when the pipeline is null. Returns the segment's index.
	 */
	protected int readSegment(BlockPipeline into) throws ServerException {
		try {
			// Segment header: a 4-byte index, then a 4-byte block count.
			ByteBuffer h = read(8);
			int index = h.getInt();
			int count = h.getInt();
			if (into != null)
				into.clear();
			// Position in the pipeline's data array where the next block's bytes go; blocks are
			// packed back to back.
			int offset = 0;
			// One Block object is reset and refilled for every block, so addBlock is handed the
			// same object each time.
			Block block = new Block();
			for (int i = 0; i < count; i++) {
				ByteBuffer m = read(BLOCK_HEADER_SIZE);
				block.reset();
				block.index = m.getLong();
				block.length = m.getInt();
				block.compressed = m.get() != 0;
				// & 0xff reads the checksum length as 0 to 255, so a high byte never becomes a
				// negative array size.
				block.checksum = new byte[m.get() & 0xff];
				read(block.checksum.length).get(block.checksum);
				// A negative length, or one that would overrun the pipeline's array, is rejected
				// before any bytes are read into it. With a 4096-byte array, offset 4000 and
				// length 200 fails.
				if (block.length < 0 || into != null && offset + block.length > into.getData().length)
					throw new FileLayerException(file + ": bad length " + block.length + " of block " + block.index);
				if (into == null) {
					// When skipping, the block headers and checksums are still read, but the block
					// data is passed over by moving the position.
					channel.position(channel.position() + block.length);
					continue;
				}
				readFully(ByteBuffer.wrap(into.getData(), offset, block.length));
				block.data = into.getData();
				block.byteBuffer = into.getByteBuffer();
				block.offset = offset;
				offset += block.length;
				into.addBlock(block);
			}
			// The channel now sits at the next segment's header, which is where the next call
			// starts reading.
			return index;
		} catch (IOException e) {
			throw new FileLayerException(file.getPath(), e);
		}
	}

	/** Prints bytes as hex, 16 to a line, each line led by its offset. */
	protected static void dump(byte[] b, int off, int len, long base) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i += 16) {
			sb.setLength(0);
			// Each line starts with its absolute offset, base plus i, as eight hex digits.
			sb.append(String.format("%08x ", base + i));
			for (int j = i; j < Math.min(len, i + 16); j++)
				sb.append(String.format(" %02x", b[off + j]));
			System.out.println(sb);
		}
	}

	/** The last block index of a range: -1 means the last block of the file. */
	protected long lastBlock(long end) {
		// Rounds the source length up to whole blocks. 10000 bytes at block size 4096 make 3
		// blocks, so -1 becomes 2. An empty source gives -1, and any end other than a negative one
		// is returned unchanged.
		return end < 0 ? (sourceLength + blockSize - 1) / blockSize - 1 : end;
	}
}

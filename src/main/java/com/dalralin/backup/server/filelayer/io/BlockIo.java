/*
 * Keeps one buffer that holds either read-ahead or pending writes, as marked by writing, covering
 * bufferCount bytes from bufferStart. Any change of direction, seek or positioned access writes
 * pending bytes out first, so the file always holds them before other bytes are read or written
 * there.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.backup.server.filelayer.FileLayerException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Buffered access to an {@link ArchiveFile}: sequential reads and writes go through one buffer
 * (read-ahead or pending bytes), positioned reads and writes go straight to the file.
 * {@link BlockReader2} and {@link BlockWriter} read and write values through it.
 */
public class BlockIo {
	protected final ArchiveFile file;
	protected final byte[] buffer;
	protected long position;
	protected long bufferStart;
	protected int bufferCount;
	protected boolean writing;

	public BlockIo(ArchiveFile file, int bufSize) {
		this.file = file;
		this.buffer = new byte[bufSize];
	}

	public long getPosition() {
		return position;
	}

	public void seek(long pos) throws FileLayerException {
		// Pending bytes go out at their own offsets before the position moves.
		flush();
		position = pos;
	}

	/** Reads up to len bytes at the current position; returns the bytes read, -1 at the end of the file. */
	public int read(byte[] b, int off, int len) throws IOException {
		int done = 0;
		while (done < len) {
			long at = position - bufferStart;
			// Refills when the buffer holds pending writes or the position lies outside the
			// read-ahead; for example, bufferStart 0, count 4096 and position 5000 give an at of
			// 5000 and a refill.
			if (writing || at < 0 || at >= bufferCount) {
				flushPending();
				bufferStart = position;
				// A negative count from the file is taken as zero, which ends the read.
				bufferCount = Math.max(file.read(ByteBuffer.wrap(buffer), position), 0);
				at = 0;
				if (bufferCount == 0)
					return done == 0 ? -1 : done;
			}
			int n = (int) Math.min(len - done, bufferCount - at);
			System.arraycopy(buffer, (int) at, b, off + done, n);
			done += n;
			position += n;
		}
		return done;
	}

	public int read(ByteBuffer dest, long pos) throws FileLayerException {
		try {
			flushPending();
			return file.read(dest, pos);
		} catch (IOException e) {
			throw new FileLayerException(file.getFile().getPath(), e);
		}
	}

	public int write(ByteBuffer src, long pos) throws IOException {
		flushPending();
		// The pending bytes are out; dropping the buffer makes later sequential reads fetch what
		// this write may have changed.
		bufferCount = 0;
		return file.write(src, pos);
	}

	/** Appends len bytes at the current position to the pending bytes. */
	protected void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (bufferCount == buffer.length)
				flushPending();
			// Starting a write run discards any read-ahead; pending bytes are always one run
			// starting at bufferStart.
			if (!writing) {
				writing = true;
				bufferStart = position;
				bufferCount = 0;
			}
			int n = Math.min(len, buffer.length - bufferCount);
			System.arraycopy(b, off, buffer, bufferCount, n);
			bufferCount += n;
			off += n;
			len -= n;
			position += n;
		}
	}

	/** Writes the pending bytes out; returns by how much the file grew. */
	protected long flushPending() throws IOException {
		long grown = 0;
		if (writing && bufferCount > 0) {
			long before = file.length();
			file.write(ByteBuffer.wrap(buffer, 0, bufferCount), bufferStart);
			// Growth, not bytes written: 300 pending bytes at offset 900 of a 1000-byte file grow
			// it by 200.
			grown = file.length() - before;
		}
		writing = false;
		bufferStart = position;
		bufferCount = 0;
		return grown;
	}

	public void flush() throws FileLayerException {
		try {
			flushPending();
		} catch (IOException e) {
			throw new FileLayerException(file.getFile().getPath(), e);
		}
	}

	public void close() throws FileLayerException {
		flush();
	}
}

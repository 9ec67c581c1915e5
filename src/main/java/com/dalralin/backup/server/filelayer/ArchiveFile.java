/*
 * Wraps a RandomAccessFile and its FileChannel. Reads and writes go to absolute positions through
 * the channel and loop until the whole buffer is done, which leaves the RandomAccessFile pointer
 * used by seek and position where it was. The read-only flag picks the open mode and is what
 * isWritable reports; close logs a failure instead of throwing it.
 */
package com.dalralin.backup.server.filelayer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;

/** A random-access layer file; opened read-only or read-write by its read-only flag. */
public class ArchiveFile {
	private static final Logger log = Logger.getLogger(ArchiveFile.class);
	private final File file;
	private final boolean readOnly;
	private RandomAccessFile raf;
	private FileChannel channel;

	public ArchiveFile(File file, String mode, boolean readOnly) throws FileLayerException {
		this.file = file;
		this.readOnly = readOnly;
		try {
			// Mode "rw" creates the file if it is missing; with "r" a missing file throws, and
			// that error is wrapped with the path.
			raf = new RandomAccessFile(file, readOnly ? "r" : "rw");
			channel = raf.getChannel();
		} catch (IOException e) {
			throw new FileLayerException(file.getPath(), e);
		}
	}

	public File getFile() {
		return file;
	}

	public boolean isOpen() {
		// Closing the RandomAccessFile also closes its channel, so after close this returns false.
		return channel != null && channel.isOpen();
	}

	/** True once the file is open for its owner. */
	public boolean isFinished() {
		return isOpen();
	}

	public boolean isWritable() {
		return !readOnly;
	}

	public long length() throws IOException {
		return channel.size();
	}

	public long getLength() throws IOException {
		return length();
	}

	public long position() throws IOException {
		// This is the RandomAccessFile pointer; positional channel reads and writes never move it.
		return raf.getFilePointer();
	}

	public long getFilePointer() throws IOException {
		return position();
	}

	public long getSecondaryLength() throws IOException {
		return position();
	}

	public void seek(long pos) throws IOException {
		raf.seek(pos);
	}

	public void setLength(long len) throws IOException {
		raf.setLength(len);
	}

	/** Reads from the start of the buffer up to its limit; returns the bytes read, -1 at the end of the file. */
	public int read(ByteBuffer buf, long pos) throws IOException {
		// The caller's position is ignored: every read fills from index 0 up to the limit.
		// Example: limit 4 with only 2 bytes left at pos returns 2, and a read starting at the end
		// of the file returns -1.
		buf.rewind();
		int total = 0;
		while (buf.hasRemaining()) {
			int n = channel.read(buf, pos + total);
			if (n < 0)
				return total == 0 ? -1 : total;
			total += n;
		}
		return total;
	}

	public int readAt(ByteBuffer buf, long pos) throws IOException {
		return read(buf, pos);
	}

	public void readFully(ByteBuffer buf, long pos) throws IOException {
		// An end-of-file result of -1 is also below the limit and throws; a buffer with limit 0
		// reads nothing and passes.
		if (read(buf, pos) < buf.limit())
			throw new java.io.EOFException(file.getPath());
	}

	public int write(ByteBuffer buf, long pos) throws IOException {
		buf.rewind();
		int total = 0;
		// A channel write may take fewer bytes than remain, hence the loop; writing past the end
		// grows the file.
		while (buf.hasRemaining())
			total += channel.write(buf, pos + total);
		return total;
	}

	public void sync() throws IOException {
		// Passing true also forces file metadata, not just content, to storage.
		channel.force(true);
	}

	public void flush() throws IOException {
		sync();
	}

	public void close() {
		// An IOException is logged and swallowed, so callers cannot tell that close failed.
		try {
			if (raf != null)
				raf.close();
		} catch (IOException e) {
			log.error(file.getPath(), e);
		}
	}
}

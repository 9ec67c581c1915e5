/*
 * Decodes values at the current position of a BlockIo and advances it; each fixed-size read must
 * get all its bytes or it fails with the file path and position.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.UtilException;

import java.io.IOException;

/** Reads little-endian values one after another through a {@link BlockIo} buffer. */
public class BlockReader2 extends BlockIo {
	/**
	 * Reused for every value, so an array returned by next holds valid bytes only until the next
	 * read.
	 */
	private final byte[] value = new byte[8];

	public BlockReader2(ArchiveFile file, int bufSize) {
		super(file, bufSize);
	}

	private byte[] next(int n) throws FileLayerException {
		try {
			// A short count, including -1 at end of file, is an error.
			if (read(value, 0, n) != n)
				throw new FileLayerException(file.getFile().getPath() + ": end of file at " + position);
		} catch (IOException e) {
			throw new FileLayerException(file.getFile().getPath(), e);
		}
		return value;
	}

	public byte[] readBytes(int n) throws FileLayerException {
		// A fresh array, unlike next, so the result stays valid.
		byte[] b = new byte[n];
		try {
			if (read(b, 0, n) != n)
				throw new FileLayerException(file.getFile().getPath() + ": end of file at " + position);
		} catch (IOException e) {
			throw new FileLayerException(file.getFile().getPath(), e);
		}
		return b;
	}

	public long readUnsignedInt() throws UtilException, FileLayerException {
		return BinaryIO.readUnsignedInt(next(4), 0);
	}

	/**
	 * Same four bytes as readUnsignedInt.
	 */
	public long readMagicNumber() throws UtilException, FileLayerException {
		return readUnsignedInt();
	}

	public long readLong() throws UtilException, FileLayerException {
		return BinaryIO.readLong(next(8), 0);
	}

	public byte readByte() throws UtilException, FileLayerException {
		return next(1)[0];
	}
}

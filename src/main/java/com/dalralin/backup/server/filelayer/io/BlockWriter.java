/*
 * Encodes values into the BlockIo pending buffer and reports file growth to a quota tracker
 * whenever pending bytes are written out, whether through flush, seek, close or a change of
 * direction.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.UtilException;

import java.io.IOException;

/** Writes little-endian values one after another through a {@link BlockIo} buffer; tells the quota tracker how much the file grew. */
public class BlockWriter extends BlockIo {
	/**
	 * Shared scratch for encoded values; write copies it into the buffer, so reusing it does not
	 * disturb pending bytes.
	 */
	private final byte[] value = new byte[8];
	private final QuotaTracker quotaTracker;

	public BlockWriter(ArchiveFile file, int bufSize, QuotaTracker quotaTracker) {
		super(file, bufSize);
		this.quotaTracker = quotaTracker;
	}

	private void put(int n) throws FileLayerException {
		try {
			write(value, 0, n);
		} catch (IOException e) {
			throw new FileLayerException(file.getFile().getPath(), e);
		}
	}

	public void writeUnsignedInt(long v) throws UtilException, FileLayerException {
		BinaryIO.writeUnsignedInt(value, 0, v);
		put(4);
	}

	/**
	 * Written as given, without encoding.
	 */
	public void writeBytes(byte[] b) throws FileLayerException {
		try {
			write(b, 0, b.length);
		} catch (IOException e) {
			throw new FileLayerException(file.getFile().getPath(), e);
		}
	}

	public void writeLong(long v) throws UtilException, FileLayerException {
		BinaryIO.writeLong(value, 0, v);
		put(8);
	}

	@Override
	protected long flushPending() throws IOException {
		long grown = super.flushPending();
		// Only growth counts: overwriting existing bytes charges nothing, and a null tracker is
		// skipped.
		if (grown > 0 && quotaTracker != null)
			quotaTracker.track(grown);
		return grown;
	}
}

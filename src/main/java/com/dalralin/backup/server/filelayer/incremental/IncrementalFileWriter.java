/*
 * Builds an incremental file in order: writeHeader empties the file and lays down the header, each
 * write appends a whole IncrementalData buffer at the running position, and close syncs. Every
 * step adds its byte count to the quota tracker when one is given.
 */
package com.dalralin.backup.server.filelayer.incremental;

import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Writes an incremental file: a 20-byte header (set id 8, incremental id 8, device type 4), then the body. */
public class IncrementalFileWriter {
	private static final int HEADER = 20;
	protected final ArchiveFile file;
	/**
	 * Both stay -1 until writeHeader succeeds.
	 */
	private long setID = -1, incrementalID = -1;
	protected long position;

	public IncrementalFileWriter(ArchiveFile file) {
		this.file = file;
	}

	public void writeHeader(long setID, long incrementalID, int deviceType, QuotaTracker quota) throws FileLayerException {
		byte[] h = new byte[HEADER];
		try {
			BinaryIO.writeLong(h, 0, setID);
			BinaryIO.writeLong(h, 8, incrementalID);
			BinaryIO.writeInt(h, 16, deviceType);
			// Truncated first, so a rewritten file keeps nothing of its earlier content.
			file.setLength(0);
			file.write(ByteBuffer.wrap(h), 0);
		} catch (IOException | UtilException e) {
			throw new FileLayerException(e.getMessage(), e);
		}
		this.setID = setID;
		this.incrementalID = incrementalID;
		// The body starts after the header: two 4096-byte writes end at 20 + 8192 = 8212.
		position = HEADER;
		if (quota != null)
			quota.add(HEADER);
	}

	public void write(IncrementalData data, QuotaTracker quota) throws FileLayerException {
		byte[] b = data.getBuffer();
		try {
			file.write(ByteBuffer.wrap(b), position);
		} catch (IOException e) {
			throw new FileLayerException(e.getMessage(), e);
		}
		position += b.length;
		if (quota != null)
			quota.add(b.length);
	}

	public long getSetID() {
		return setID;
	}

	public long getIncrementalID() {
		return incrementalID;
	}

	/**
	 * Only syncs; the ArchiveFile is not closed here.
	 */
	public void close() throws FileLayerException {
		try {
			file.sync();
		} catch (IOException e) {
			throw new FileLayerException(e.getMessage(), e);
		}
	}
}

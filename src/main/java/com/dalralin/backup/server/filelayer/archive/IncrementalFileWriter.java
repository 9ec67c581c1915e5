/*
 * Writes blocks to an incremental archive file through the base writer, under the method names the
 * flat partition worker calls. Blocks must be written before closeWriter. getPosition reads the
 * base class's position field. getSize asks the file itself, so the two can be compared.
 */
package com.dalralin.backup.server.filelayer.archive;

import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;

import java.io.IOException;

/** The incremental file writer under the names the flat partition backup worker uses. */
public class IncrementalFileWriter extends com.dalralin.backup.server.filelayer.incremental.IncrementalFileWriter {
	public IncrementalFileWriter(ArchiveFile file) {
		super(file);
	}

	public void writeBlock(BlockBuffer block, QuotaTracker quota) throws FileLayerException {
		// The quota tracker goes to the base write unchanged, so any quota check happens there.
		write(block, quota);
	}

	public void closeWriter() throws FileLayerException {
		close();
	}

	/** Where the next bytes go. */
	public long getPosition() {
		return position;
	}

	public long getSize() throws FileLayerException {
		try {
			// Asks the file for its current length; an IOException is rethrown as
			// FileLayerException with the same message and cause.
			return file.length();
		} catch (IOException e) {
			throw new FileLayerException(e.getMessage(), e);
		}
	}
}

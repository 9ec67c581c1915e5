/*
 * Stream source backed by a snapshot node record. openStream reads content through the record's
 * file content reference, the name and the absolute path are both the name given at construction,
 * and the length comes from the record.
 */
package com.dalralin.backup.server.task.worker.file;

import com.dalralin.backup.server.fs.SnapshotReader;
import com.dalralin.backup.server.fs.block.FileContentRef;
import com.dalralin.backup.server.task.worker.StreamSources;

import java.io.IOException;
import java.io.InputStream;

/** A file of a recovery point sent to the agent under a name. */
public class FileSpec implements StreamSources.StreamSource {
	private final SnapshotReader.NodeRecord record;
	private final String name;

	public FileSpec(SnapshotReader.NodeRecord record, String name) {
		this.record = record;
		this.name = name;
	}

	@Override
	public InputStream openStream() {
		final FileContentRef content = record.getFileInfo();
		// Only the two read methods are overridden; bulk reads go straight to the content
		// reference.
		return new InputStream() {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return content.read(b, off, len);
			}

			@Override
			public int read() throws IOException {
				// A single-byte read goes through the array form; & 0xff keeps byte values 128 to
				// 255 from being mistaken for the -1 end marker.
				byte[] one = new byte[1];
				return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
			}
		};
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAbsolutePath() {
		return name;
	}

	@Override
	public long getLength() {
		return record.getLength();
	}
}

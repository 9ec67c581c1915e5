/*
 * Finds one segment by position and dumps a window of its raw bytes. Each segment before it is
 * skipped with readSegment(null), which moves the channel past every block without keeping it. The
 * target segment is read the same way to learn where it ends. The window is then read with a
 * positional read, which leaves the channel position unchanged.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Dumps length bytes of one segment of a chunked backup file as stored, from offset start within the segment. */
public class SegmentTask extends TestTask {
	private final int segment;
	private final int start;
	private final int length;

	public SegmentTask(int segment, int start, int length, File dir, String name) {
		super(dir, name);
		this.segment = segment;
		this.start = start;
		this.length = length;
	}

	@Override
	public void execute() throws ServerException {
		open();
		try {
			if (segment < 0 || segment >= segments)
				throw new FileLayerException(file + ": no segment " + segment + " of " + segments);
			for (int s = 0; s < segment; s++)
				readSegment(null);
			long base = channel.position();
			readSegment(null);
			// Clamps the count to what lies between start and the segment's end, counted from the
			// segment header. With a 100-byte segment, start 90 and length 64, n is 10; a start
			// past the end gives 0.
			int n = (int) Math.max(0, Math.min(length, channel.position() - base - start));
			ByteBuffer bytes = ByteBuffer.allocate(n);
			channel.read(bytes, base + start);
			System.out.println("segment " + segment + " at " + base + ", bytes " + start + ".." + (start + n));
			// bytes.position() is the number of bytes actually read. Offsets print relative to the
			// segment, so the first line is labelled start.
			dump(bytes.array(), 0, bytes.position(), start);
		} catch (IOException e) {
			throw new FileLayerException(file.getPath(), e);
		} finally {
			close();
		}
	}
}

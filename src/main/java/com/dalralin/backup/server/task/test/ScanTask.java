/*
 * Walks a chunked backup file once, front to back, and prints its layout. open reads the header
 * into the inherited fields. Each readSegment call then loads the next segment's stored blocks
 * into one reused BlockBuffer, which is drained block by block to sum the stored bytes and count
 * the compressed blocks before that segment's line is printed. Segments must be read in file
 * order, because each read continues from the channel's current position.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.io.BlockBuffer;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;

import java.io.File;

/** Prints a chunked backup file's header and, per segment, its blocks, stored bytes and compressed blocks. */
public class ScanTask extends TestTask {
	public ScanTask(File dir, String name) {
		super(dir, name);
	}

	@Override
	public void execute() throws ServerException {
		open();
		try {
			System.out.println(file + ": block size " + blockSize + ", " + chunk + " blocks per segment, compress " + compress
					+ ", cipher mode " + mode + ", " + segments + " segments, " + sourceLength + " source bytes");
			// One buffer serves every segment; readSegment clears it before filling it, so block
			// counts and bytes never carry over from the previous segment.
			BlockBuffer buffer = new BlockBuffer(blockSize, chunk, mode);
			Block block = new Block();
			for (int s = 0; s < segments; s++) {
				int index = readSegment(buffer);
				long stored = 0;
				int compressed = 0;
				while (buffer.hasMore()) {
					buffer.readBlock(block);
					stored += block.length;
					compressed += block.compressed ? 1 : 0;
				}
				System.out.println("segment " + index + ": " + buffer.getWriteIndex() + " blocks, " + stored + " bytes, " + compressed + " compressed");
			}
		} catch (InvalidArgumentException e) {
			// Wraps the argument error so callers see one exception type; the finally block still
			// closes the channel.
			throw new ServerException(e);
		} finally {
			close();
		}
	}
}

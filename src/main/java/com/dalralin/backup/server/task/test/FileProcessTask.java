/*
 * Optionally runs ScanTask on the same file first. It then reads every segment through a plain
 * BlockBuffer, without decoding, and prints the blocks whose index lies between start and
 * lastBlock(end), both inclusive. All segments are read even after the range is passed.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.io.BlockBuffer;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;

import java.io.File;

/** Lists the stored block records of a chunked backup file from block start to end (-1: all), after a scan when asked. */
public class FileProcessTask extends TestTask {
	private final File dir;
	private final long start;
	private final long end;
	private final boolean scanFirst;

	public FileProcessTask(File dir, String name, long start, long end, boolean scanFirst) {
		super(dir, name);
		this.dir = dir;
		this.start = start;
		this.end = end;
		this.scanFirst = scanFirst;
	}

	@Override
	public void execute() throws ServerException {
		if (scanFirst)
			new ScanTask(dir, file.getName()).execute();
		open();
		try {
			long last = lastBlock(end);
			BlockBuffer buffer = new BlockBuffer(blockSize, chunk, mode);
			Block block = new Block();
			for (int s = 0; s < segments; s++) {
				// The segment index printed is the one stored in the file.
				int index = readSegment(buffer);
				while (buffer.hasMore()) {
					buffer.readBlock(block);
					// Inclusive on both ends: start 10 with a last block of 12 prints blocks 10,
					// 11 and 12.
					if (block.index >= start && block.index <= last)
						System.out.println("block " + block.index + " segment " + index + ": " + block.length + " bytes"
								+ (block.compressed ? " compressed" : "") + ", checksum " + BinaryIO.toHex(block.checksum));
				}
			}
		} catch (InvalidArgumentException e) {
			throw new ServerException(e);
		} finally {
			close();
		}
	}
}

/*
 * Asks SegmentLocator which segments hold blocks first..last and maps each such block index to a
 * slot. It then reads segments in order, skipping undecoded those before the first needed one and
 * stopping after the last. Blocks in the map have their checksum verified and are dumped at file
 * offset index × blockSize; all others are skipped.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.io.BlockDecoder;
import com.dalralin.backup.server.filelayer.journal.SegmentLocator;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.Map;

/** Decodes source blocks start..end (-1: from the first / to the last) of an unencrypted chunked backup file, reading only their segments, and dumps them. */
public class FileRangeTask extends TestTask {
	private final int decoderBlocks;
	private final long start;
	private final long end;

	public FileRangeTask(int chunk, File dir, String name, long start, long end) {
		super(dir, name);
		this.decoderBlocks = chunk;
		this.start = start;
		this.end = end;
	}

	@Override
	public void execute() throws ServerException {
		open();
		try {
			// A negative start means from block 0.
			int first = (int) Math.max(0, start);
			int last = (int) lastBlock(end);
			int[] needed = SegmentLocator.getNeededSegments(first, last, chunk);
			Map<Integer, Integer> slots = SegmentLocator.mapBlockLocations(first, last, needed, chunk);
			BlockDecoder decoder = new BlockDecoder(blockSize, Math.max(chunk, decoderBlocks), compress, mode, null);
			Block block = new Block();
			// If no segments are needed, nothing is read. Segments between needed ones are still
			// decoded, and their blocks are filtered by the map.
			for (int s = 0; needed.length > 0 && s <= needed[needed.length - 1] && s < segments; s++) {
				if (s < needed[0]) {
					readSegment(null);
					continue;
				}
				readSegment(decoder);
				while (decoder.hasMore()) {
					decoder.readBlock(block);
					Integer slot = slots.get((int) block.index);
					if (slot == null)
						continue;
					decoder.verifyChecksum(block);
					System.out.println("block " + block.index + " (slot " + slot + "), " + block.length + " bytes");
					// The offset is the block's place in the source: block 517 with blockSize 4096
					// starts at 2,117,632.
					dump(block.data, block.offset, block.length, block.index * blockSize);
				}
			}
		} catch (InvalidArgumentException e) {
			throw new ServerException(e);
		} finally {
			close();
		}
	}
}

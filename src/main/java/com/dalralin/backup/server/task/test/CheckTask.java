/*
 * Opens the file, then reads every segment in order. With mode 0 it reads through a BlockDecoder
 * that decodes blocks and checks their checksums; otherwise it uses a plain BlockBuffer that only
 * checks order. A bad block is logged and counted, a misordered segment or bytes after the last
 * one throw at once, and close() always runs.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BlockBuffer;
import com.dalralin.backup.server.filelayer.io.BlockDecoder;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Checks a chunked backup file: its segments and blocks come in order and fit; without encryption every
 * block is also decoded and its checksum compared. Fails if any block is bad.
 */
public class CheckTask extends TestTask {
	private static final Logger log = Logger.getLogger(CheckTask.class);

	public CheckTask(File dir, String name) {
		super(dir, name);
	}

	@Override
	public void execute() throws ServerException {
		open();
		try {
			BlockBuffer buffer = mode == 0 ? new BlockDecoder(blockSize, chunk, compress, 0, null) : new BlockBuffer(blockSize, chunk, mode);
			Block block = new Block();
			long blocks = 0;
			long bytes = 0;
			int bad = 0;
			for (int s = 0; s < segments; s++) {
				// readSegment returns the stored segment index, which must equal the segment's
				// position.
				if (readSegment(buffer) != s)
					throw new FileLayerException(file + ": segment " + s + " out of order");
				while (buffer.hasMore()) {
					try {
						buffer.readBlock(block);
						if (block.index != blocks)
							throw new FileLayerException("block " + block.index + " where " + blocks + " was due");
						if (mode == 0)
							buffer.verifyChecksum(block);
						bytes += block.length;
					} catch (FileLayerException e) {
						log.error(file + ": " + e.getMessage());
						bad++;
					}
					// The expected index advances even after a bad block, so each block is
					// compared with its position in the file.
					blocks++;
				}
			}
			if (channel.position() != channel.size())
				throw new FileLayerException(file + ": " + (channel.size() - channel.position()) + " bytes after the last segment");
			// Decoded bytes must add up to the source length; a mismatch counts as one more bad
			// block.
			if (mode == 0 && bytes != sourceLength)
				bad++;
			System.out.println(file + ": " + segments + " segments, " + blocks + " blocks, " + bad + " bad");
			if (bad > 0)
				throw new FileLayerException(file + ": " + bad + " bad blocks");
		} catch (InvalidArgumentException e) {
			throw new ServerException(e);
		} catch (IOException e) {
			throw new FileLayerException(file.getPath(), e);
		} finally {
			close();
		}
	}
}

/*
 * Opens the backup file, creates or truncates the output, and decodes every segment with the given
 * key. Each block's checksum is verified before the block is written at block.index × blockSize.
 * The writes are positional, so blocks land in place whatever order they arrive in, and the
 * printed size is the furthest byte written.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BlockDecoder;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherKey;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/** Decodes a chunked backup file back into the source file, checking every block's checksum. */
public class RestoreTask extends TestTask {
	private final int decoderBlocks;
	private final File output;
	private final CipherKey key;

	public RestoreTask(int chunk, File output, File dir, String name, CipherKey key) {
		super(dir, name);
		this.decoderBlocks = chunk;
		this.output = output;
		this.key = key;
	}

	@Override
	public void execute() throws ServerException {
		open();
		try (FileChannel out = FileChannel.open(output.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			// Sized for the larger of the file's chunk and the chunk given here.
			BlockDecoder decoder = new BlockDecoder(blockSize, Math.max(chunk, decoderBlocks), compress, mode, key);
			Block block = new Block();
			for (int s = 0; s < segments; s++) {
				readSegment(decoder);
				while (decoder.hasMore()) {
					decoder.readBlock(block);
					decoder.verifyChecksum(block);
					out.write(ByteBuffer.wrap(block.data, block.offset, block.length), block.index * blockSize);
				}
			}
			System.out.println(file + ": " + out.size() + " bytes restored to " + output);
		} catch (InvalidArgumentException e) {
			throw new ServerException(e);
		} catch (IOException e) {
			// Only the output channel throws IOException here, hence the output path in the error.
			throw new FileLayerException(output.getPath(), e);
		} finally {
			close();
		}
	}
}

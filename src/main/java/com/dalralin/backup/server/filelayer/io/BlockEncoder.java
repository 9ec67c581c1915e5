package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherKey;

/**
 * The writing side of {@link BlockCodec}, the mirror of {@link BlockDecoder}: each block a reader cuts
 * is checksummed, compressed when that makes it smaller (compress 1), encrypted in mode 1, then kept.
 * BlockCodec's step names are reversed for a codec that is not {@code writing}, as this one: there
 * {@code inflateZlib} deflates and {@code decryptBlock} runs the cipher in encrypt mode.
 */
public class BlockEncoder extends BlockCodec {
	private static final int LEVEL = 6;

	public BlockEncoder(int blockSize, int blockCount, int compress, int cipherMode, CipherKey key) throws ServerException, InvalidArgumentException {
		super(blockSize, blockCount, compress, LEVEL, cipherMode, key, false);
		clear();
	}

	/** A reader fills only the plain block bytes, not the room kept for the cipher's overhead. */
	@Override
	public void clear() {
		super.clear();
		byteBuffer.limit(blockSize * blockCount);
	}

	@Override
	public void processBlock(Block block) throws FileLayerException {
		computeChecksum(block);
		Block next = block;
		if (protocolVersion == 1) {
			inflateZlib(next, outputBlock);
			next = outputBlock;
		}
		if (mode == 1) {
			decryptBlock(next, scratchBlock);
			next = scratchBlock;
		}
		addBlock(next);
	}
}

/*
 * Holds a fixed number of preallocated Block objects as a first-in, first-out queue, alongside a
 * raw byte array sized for the same number of blocks. addBlock copies blocks in at the write
 * cursor and readBlock copies them out at the read cursor, so callers never hold the stored Block
 * instances. reset replays what was written, while clear empties the queue. One Checksum instance
 * is shared by the digest helpers, which reset it before each use.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.BlockNotFoundException;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.Checksum;
import com.dalralin.util.crypto.CryptoUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class BlockBuffer implements BlockSource, BlockPipeline {

	private static Logger logger = Logger.getLogger(BlockBuffer.class.getName());
	
	/**
	 * Slots filled in allocate; invariant 0 <= readIndex <= writeIndex <= blockCount.
	 */
	protected Block[] blocks;
	protected byte[] data;
	protected ByteBuffer byteBuffer;
	protected int readIndex;
	protected int writeIndex;
	protected int blockSize;
	protected int blockCount;
	/**
	 * Only mode 1 changes sizing: each block then reserves the extra bytes CryptoUtil reports for
	 * one unit.
	 */
	protected int mode;
	
	protected Checksum checksum;
	
	public BlockBuffer(int blockSize, int blockCount, int mode) throws com.dalralin.util.ServerException, com.dalralin.util.InvalidArgumentException {		
		this.blockCount = blockCount;
		this.blockSize = blockSize;
		this.mode = mode;
		
		allocate();
	}
	
	private void allocate() throws com.dalralin.util.ServerException, com.dalralin.util.InvalidArgumentException {
		this.readIndex = 0;
		this.writeIndex = 0;
		
		int bufferBlockSize = blockSize + CryptoUtil.getOverheadSize(1);
		
		if(this.mode == 1) {
			// With blockSize 4096 and blockCount 8, other modes get 32768 bytes, while mode 1 adds
			// the overhead eight times.
			data = new byte[bufferBlockSize*blockCount];
		}else {
			data = new byte[blockSize*blockCount];
		}
		
		// The buffer wraps data, so writes through it land in the same array getData returns.
		this.byteBuffer = ByteBuffer.wrap(data);
		
		
		blocks = new Block[blockCount];
		
		for(int i=0;i<blockCount;i++) {
			blocks[i] = new Block();
		}
		
		this.checksum = new Checksum();
	}
	
	@Override
	public void reset() {		
		readIndex = 0;
		// Only the read cursor moves back, so already written blocks can be read again.
		byteBuffer.rewind();		
		
	}
	
	@Override
	public void clear() {
		readIndex = 0;
		writeIndex = 0;	
		// Slot contents are not wiped; the next addBlock overwrites them.
		byteBuffer.clear();
	}
	
	@Override
	public int addBlock(Block sourceBlock) throws com.dalralin.backup.server.filelayer.FileLayerException, com.dalralin.backup.server.filelayer.io.BufferFullException {
		if(writeIndex == blockCount) {
			throw new BufferFullException();
		}
		// The slot index is returned so callers can locate the block; with blockCount 2, a third
		// add throws BufferFullException.
		int index = writeIndex;
		
		Block targetBlock = blocks[writeIndex];
		sourceBlock.copyTo(targetBlock);
		
		writeIndex++;	
		return index;
	}
	
	@Override
	public void readBlock(Block targetBlock) throws com.dalralin.backup.server.filelayer.FileLayerException, com.dalralin.backup.server.filelayer.BlockNotFoundException {
		// Equal cursors mean every written block has been read.
		if(readIndex == writeIndex) {
			throw new BlockNotFoundException();
		}
		
		Block srcBlock = blocks[readIndex];
		srcBlock.copyTo(targetBlock);
		readIndex++;
		
	}
	
	@Override
	public boolean hasMore() {
		if(readIndex == writeIndex) {
			return false;
		}
		return true;
	}

	@Override
	public int getBlockSize() {
		return this.blockSize;
	}
	
	@Override
	public int getBlockCount() {
		return blockCount;
	}
	
	@Override
	public int getReadIndex() {
		return readIndex;
	}
	
	@Override
	public int getWriteIndex() {
		return this.writeIndex;
	}
	
	/**
	 * allocate is not run again, so the buffer is not usable after this.
	 */
	public void release() {
		if(blocks != null) {
			blocks = null;
		}
		if(data != null) {
			data = null;
		}
		if(byteBuffer != null) {
			byteBuffer = null;
		}		
	}

	@Override
	public byte[] getData() {
		return data;
	}
	
	@Override
	public ByteBuffer getByteBuffer() {
		return byteBuffer;
	}
	
	/**
	 * Recomputes the digest over block.data from offset for length bytes and compares it to the
	 * stored block.checksum.
	 */
	public void verifyChecksum(Block block) throws BlockFailedChecksumException {
		checksum.reset();
		checksum.update(block.data, block.offset, block.length);
		byte[] computedChecksum = checksum.digest();
		
		
		if(!Arrays.equals(computedChecksum, block.checksum )) {
			   throw new BlockFailedChecksumException(messages[1] +block.id + messages[5] + messages[2] + BinaryIO.toHex(computedChecksum) + messages[4] +  BinaryIO.toHex(block.checksum) + messages[3]);
		} else {
			// The guard avoids building hex strings when debug logging is off.
			if(logger.isDebugEnabled()) {
				logger.debug(messages[1] +block.id + messages[0] +BinaryIO.toHex(computedChecksum) + messages[4] + BinaryIO.toHex(block.checksum) +  messages[3]);
			}
		}
	}
	
	/**
	 * Produces the value verifyChecksum later compares against.
	 */
	protected void computeChecksum(Block block) {
		checksum.reset();
		checksum.update(block.data, block.offset, block.length);
		block.checksum = checksum.digest();
	}
	
	/**
	 * Filled once at class initialization and used only to assemble the checksum messages.
	 */
	private static final String[] messages;
	
	static {
		String[] inputStrings = new String[6];
		String[] encoded = { "", "", "", "", "", "" };
		
		// each string is XOR-decoded with a repeating five-character key
		for (int index = 0; index < encoded.length; index++) {
			char[] arrayOfChar = encoded[index].toCharArray();
			for (int n = 0; n < arrayOfChar.length; n++) {
				char c = arrayOfChar[n];
				switch (n % 5) {
				case 0: 
					arrayOfChar[n] = (char) (c ^ 0x61);
					break;
				case 1: 
					arrayOfChar[n] = (char) (c ^ 0x73);
					break;
				case 2: 
					arrayOfChar[n] = (char) (c ^ 0x59);
					break;
				case 3: 
					arrayOfChar[n] = (char) (c ^ 0x35);
					break;
				default: 
					arrayOfChar[n] = (char) (c ^ 0x77);
				}
			}
			inputStrings[index] = new String(arrayOfChar).intern();
		}
		messages = inputStrings;
	}
}

/*
 * Base of readers that fill a pipeline. The pipeline's byte array and ByteBuffer are taken once at
 * construction, so subclasses read straight into its storage, and one Block object is reused for
 * every block they cut.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.util.ServerException;

import java.nio.ByteBuffer;

/** Fills a pipeline's own buffer from a source, one block at a time. */
public abstract class BlockReader {
	protected BlockPipeline pipeline;
	protected int inBlockCount;
	protected int bufferOffsetStart;
	protected ByteBuffer byteBuffer;
	protected byte[] buffer;
	protected Block block;

	public BlockReader(BlockPipeline pipeline) {
		this.pipeline = pipeline;
		this.buffer = pipeline.getData();
		this.byteBuffer = pipeline.getByteBuffer();
		this.block = new Block();
	}

	/** Reads the next fill; returns the bytes read, -1 at the end. */
	public abstract int read() throws ServerException;
}

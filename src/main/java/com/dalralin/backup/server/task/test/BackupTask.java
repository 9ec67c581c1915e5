/*
 * Splits the source into segments of blockSize × chunk bytes, encodes them on a fixed pool of
 * threads, and writes a header followed by the segments in order. Each pool thread borrows one
 * BlockEncoder from a blocking queue holding one per thread and returns it when done. Results are
 * collected in batches of threads futures, so at most that many encoded segments wait in memory.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BlockEncoder;
import com.dalralin.backup.server.filelayer.io.FileChannelBlockReader;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/** Writes a source file as a chunked backup file; the segments are encoded by a pool of threads, each with its own encoder. */
public class BackupTask extends TestTask {
	private static final Logger log = Logger.getLogger(BackupTask.class);
	private final File source;
	private final int threads;
	private final BlockingQueue<BlockEncoder> encoders;

	public BackupTask(int bufSize, int chunk, File source, File destDir, String destName, int compress, int threads, int cipherMode, CipherKey key) throws ServerException, InvalidArgumentException {
		super(destDir, destName);
		this.source = source;
		this.blockSize = bufSize;
		this.chunk = chunk;
		this.compress = compress;
		this.mode = cipherMode;
		// A zero or negative thread count becomes 1. The pool size and encoder count stay equal,
		// so a running segment always finds a free encoder.
		this.threads = Math.max(1, threads);
		this.encoders = new ArrayBlockingQueue<BlockEncoder>(this.threads);
		for (int i = 0; i < this.threads; i++)
			encoders.add(new BlockEncoder(bufSize, chunk, compress, cipherMode, key));
	}

	@Override
	public void execute() throws ServerException {
		long segmentBytes = (long) blockSize * chunk;
		sourceLength = source.length();
		// Rounded up: with blockSize 4096 and chunk 256 a segment is 1,048,576 bytes, and a
		// 2,500,000-byte source gives 3 segments, the last one partial. An empty source gives 0,
		// and only the header is written.
		segments = (int) ((sourceLength + segmentBytes - 1) / segmentBytes);
		ExecutorService pool = Executors.newFixedThreadPool(threads);
		try (FileChannel out = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			out.write(header(blockSize, chunk, compress, mode, segments, sourceLength));
			List<Future<byte[]>> pending = new ArrayList<Future<byte[]>>();
			for (int s = 0; s < segments; s++) {
				final int segment = s;
				pending.add(pool.submit(() -> encodeSegment(segment)));
				// The batch is flushed when full or at the last segment; waiting on futures in
				// submission order keeps segments in file order, whatever order the threads finish
				// in.
				if (pending.size() == threads || s == segments - 1) {
					for (Future<byte[]> f : pending)
						out.write(ByteBuffer.wrap(f.get()));
					pending.clear();
				}
			}
			System.out.println(source + ": " + sourceLength + " bytes in " + segments + " segments, " + out.size() + " bytes written to " + file);
		} catch (IOException e) {
			throw new FileLayerException(file.getPath(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServerException(e);
		} catch (ExecutionException e) {
			// A failure inside a segment arrives wrapped. A ServerException is rethrown as is, and
			// anything else, IOException included, is wrapped in a new ServerException.
			throw e.getCause() instanceof ServerException ? (ServerException) e.getCause() : new ServerException(e.getCause());
		} finally {
			// Also interrupts segments still running after a failure.
			pool.shutdownNow();
		}
	}

	/** Reads one segment of the source through an encoder and returns it as stored. */
	private byte[] encodeSegment(int segment) throws ServerException, IOException, InterruptedException {
		BlockEncoder encoder = encoders.take();
		try (FileChannel in = FileChannel.open(source.toPath())) {
			in.position((long) segment * blockSize * chunk);
			new FileChannelBlockReader(encoder, in).read();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ByteBuffer meta = ByteBuffer.allocate(BLOCK_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
			// Segment header: its index and block count as two little-endian ints, 8 bytes in all.
			meta.putInt(segment).putInt(encoder.getWriteIndex());
			bytes.write(meta.array(), 0, 8);
			Block block = new Block();
			while (encoder.hasMore()) {
				encoder.readBlock(block);
				meta.clear();
				// Per block, a file-wide index comes first; for segment 2, block 5 with chunk 256,
				// that is 517. Then come the length, the compressed flag and the checksum length,
				// followed by the checksum and data.
				meta.putLong((long) segment * chunk + block.index).putInt(block.length).put((byte) (block.compressed ? 1 : 0)).put((byte) block.checksum.length);
				bytes.write(meta.array(), 0, BLOCK_HEADER_SIZE);
				bytes.write(block.checksum);
				bytes.write(block.data, block.offset, block.length);
			}
			if (log.isDebugEnabled())
				log.debug("segment " + segment + ": " + encoder.getWriteIndex() + " blocks, " + bytes.size() + " bytes");
			return bytes.toByteArray();
		} finally {
			// Returned in finally, so a failed segment doesn't leave the queue short and the other
			// threads waiting in take().
			encoders.put(encoder);
		}
	}
}

/*
 * Runs as a background thread that receives batches of blocks from an agent connection and passes
 * them, once checked, to a shared producer-consumer queue. run repeatedly calls read, which
 * decodes one batch into pooled Block objects held in a private staging queue. read also compares
 * a 16-byte digest over the batch's header and data bytes against the one sent after the batch.
 * Only after read returns does run move the staged blocks to the shared queue with addToQueue. A
 * failure is stored by setError, which also tells the queue to stop, and a consumer can rethrow it
 * through throwExceptionIfError.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.ProtocolStream;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.UncheckedInterruptedException;
import com.dalralin.backup.server.web.screens.BrowserScreens.ScreenState;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.Checksum;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class NetProducer extends Thread {
	/**
	 * Per-batch totals returned by read; run adds them to the atomic counters.
	 */
	private class ReadStats {
		public long bytesRead = 0;
		public long blocksRead = 0;
	}

	private static Logger logger;

	private static final String[] MESSAGES;

	/**
	 * Staging area for the current batch, so blocks reach the shared queue only after the batch
	 * digest has matched.
	 */
	private Queue tmpQueue = new LinkedList();
	private ProducerConsumerQueue queue = null;
	private TaskSignal signal = null;
	/**
	 * Milliseconds spent inside read only; time spent handing blocks to the queue is kept apart in
	 * queueWaitTime.
	 */
	private AtomicLong transferTimeElapsed = new AtomicLong(0);
	private AtomicLong queueWaitTime = new AtomicLong(0);

	private AgentSocket sock;
	private int blockSize;
	private int numBlocksPerRead;

	private int encType;

	private ProtocolStream encMsg;

	private Throwable error;

	private GenericObjectPool blockPool;

	/**
	 * Counts every byte taken off the connection (message payload, headers and block data),
	 * whereas totalBytesOfBlockDataRead counts block data alone.
	 */
	private AtomicLong totalBytesRead = new AtomicLong(0);
	private AtomicLong totalBytesOfBlockDataRead = new AtomicLong(0);
	private AtomicLong totalNumberOfBlocksRead = new AtomicLong(0);
	private Checksum hash = new Checksum();
	private ByteBuffer md5SumBuf;
	private byte[] md5Sum;
	private byte[] md5SumComputed;
	private ByteBuffer blockHeaderBuf;
	private byte[] blockHeaderArray;
	private TaskRun run;

	public NetProducer(ProducerConsumerQueue queue, GenericObjectPool blockPool, TaskSignal signal, TaskRun run,
			AgentSocket sock, ProtocolStream encMsg, int blockSize, int numBlocksPerRead, int encType) {
		super();
		boolean flag = CPUserDir.earlyExit;
		this.queue = queue;
		this.blockPool = blockPool;
		this.signal = signal;
		this.run = run;
		this.sock = sock;
		this.blockSize = blockSize;
		this.numBlocksPerRead = numBlocksPerRead;
		this.encType = encType;
		this.encMsg = encMsg;

		this.hash = new Checksum();
		this.md5Sum = new byte[16];
		this.md5SumComputed = new byte[16];

		this.md5SumBuf = ByteBuffer.wrap(md5Sum);
		// One reused header buffer: 8 bytes index, 1 byte flags, 16 bytes checksum and 4 bytes
		// length, 8+1+16+4 = 29.
		blockHeaderArray = new byte[29];
		blockHeaderBuf = ByteBuffer.wrap(this.blockHeaderArray);
		if (flag) {
			ScreenState.count += 1;
		}
	}

	@Override
	public void run() {
		boolean flag = CPUserDir.earlyExit;

		if (logger.isDebugEnabled()) {
			logger.debug(MESSAGES[1]);
		}

		ReadStats stats = null;
		try {
			long startTime, endTime;
			// Each pass reads one batch, then drains the staging queue into the shared queue,
			// stopping as soon as the queue is told to stop or the task is interrupted.
			while (true) {
				if (queue.mustStop()) {
					break;
				}

				signal.checkInterrupt();
				startTime = System.currentTimeMillis();
				stats = this.read();
				endTime = System.currentTimeMillis();

				// A null result from read means the end of the stream.
				if (stats == null && !flag)
					break;
				transferTimeElapsed.addAndGet(endTime - startTime);

				totalBytesOfBlockDataRead.addAndGet(stats.bytesRead);
				totalNumberOfBlocksRead.addAndGet(stats.blocksRead);

				// Blocks left behind when mustStop turns true stay in tmpQueue; the next read
				// would return them to the pool through clearTmpQueue.
				while (!tmpQueue.isEmpty() && !queue.mustStop()) {
					signal.checkInterrupt();
					this.addToQueue((Block) tmpQueue.poll());
					if (flag) {
						break;
					}
				}

				signal.checkInterrupt();
				if (flag) {
					break;
				}
			}

		} catch (InterruptedException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[3]);
			}
			// Storing the error also sets mustStop on the queue, so the consumer side learns that
			// this producer has failed.
			setError(e);
		} catch (ServerException e) {
			setError(e);
		} catch (InvalidArgumentException e) {
			setError(e);
		} catch (Throwable t) {
			setError(t);
		} finally {
			// Runs on every exit path, normal or failed, so the queue is always marked with
			// mayStop once this thread ends.
			if (queue != null) {
				queue.setMayStop(true);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[2]);
			}
		}
	}

	public long getQueueWaitTime() {
		return queueWaitTime.get();
	}

	public long getTotalBytesRead() {
		return totalBytesRead.get();
	}

	public long getTotalBytesOfBlockDataRead() {
		return totalBytesOfBlockDataRead.get();
	}

	public long getTotalNumberOfBlocksRead() {
		return totalNumberOfBlocksRead.get();
	}

	public long getTransferTimeElapsed() {
		long t = transferTimeElapsed.get();
		if (t == 0) {
			// This avoids dividing by zero...
			t = 1L;
		}
		return t;
	}

	public synchronized Throwable getError() {
		return error;
	}

	/**
	 * Requires error to be non-null; an existing ServerException is returned as is, anything else
	 * is wrapped with its message and cause.
	 */
	private synchronized ServerException getErrorAsServerException() {
		ServerException ex = null;
		if (ServerException.class.isAssignableFrom(error.getClass())) {
			ex = (ServerException) error;
		} else {
			ex = new ServerException(error.getMessage(), error);
		}
		return ex;
	}

	/**
	 * Interrupt exceptions are rethrown unchanged so callers can still tell a cancellation apart
	 * from a failure.
	 */
	public synchronized void throwExceptionIfError() throws InterruptedException, UncheckedInterruptedException,
			ServerException {
		if (error != null) {
			if (InterruptedException.class.isAssignableFrom(error.getClass())) {
				throw (InterruptedException) error;
			} else if (UncheckedInterruptedException.class.isAssignableFrom(error.getClass())) {
				throw (UncheckedInterruptedException) error;
			} else {
				throw getErrorAsServerException();
			}
		}
	}

	private synchronized void setError(Throwable e) {
		error = e;
		queue.setMustStop(true);
	}

	/**
	 * For example, 2,000,000 bytes over 500 ms gives 2,000,000 / 0.5 = 4,000,000 bytes per second.
	 */
	public double getBytesPerSecond() {
		double bytes = getTotalBytesRead();
		double sec = getTransferTimeElapsed() / 1000.0;
		return bytes / sec;
	}

	public double getBlocksPerSecond() {
		double blocks = getTotalNumberOfBlocksRead();
		double sec = getTransferTimeElapsed() / 1000.0;
		return blocks / sec;
	}

	/**
	 * Pool failures of any kind surface as ServerException so that read declares only its own
	 * exception types.
	 */
	private Block getBlockObject() throws ServerException {
		try {
			return (Block) blockPool.borrowObject();
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}

	/**
	 * A failed return is only logged, so cleanup loops such as clearTmpQueue keep going.
	 */
	private void returnBlockObject(Block b) {
		try {
			blockPool.returnObject(b);
		} catch (Throwable t) {
			logger.error(MESSAGES[0], t);
		}
	}

	/**
	 * Gives every staged block back to the pool, so the pool does not lose blocks between batches
	 * or after a digest mismatch.
	 */
	private void clearTmpQueue() throws InterruptedException {
		boolean flag = CPUserDir.earlyExit;
		Block b = null;
		while ((b = (Block) tmpQueue.poll()) != null) {
			signal.checkInterrupt();
			returnBlockObject(b);
			if (flag) {
				break;
			}
		}

	}

	private ReadStats read() throws ServerException, InterruptedException, InvalidArgumentException {
		boolean flag = CPUserDir.earlyExit;

		ReadStats s = new ReadStats();

		try {
			encMsg.receive();
		} catch (CryptoException e) {
			throw new ServerException(e);
		}

		totalBytesRead.addAndGet(encMsg.available());

		// The first int of each message selects the case: one value raises an error, one ends the
		// stream with null, one introduces a batch, and any other value is rejected.
		long i32 = encMsg.readInt();
		if (i32 == 3790071283L) {
			throw new ServerException(MESSAGES[23]);
		} else if (i32 == 3790072048L) {
			return null;
		} else if (i32 == 3790072814L) {

		} else {
			throw new ServerException(MESSAGES[7] + i32 + MESSAGES[4]);
		}

		/* Read the number of blocks that will follow. */
		int numberOfBlocksToRead = 0;
		numberOfBlocksToRead = encMsg.readShort();

		if (logger.isTraceEnabled()) {
			logger.trace(MESSAGES[18] + numberOfBlocksToRead + MESSAGES[12]);
		}

		// A batch may hold no more than numBlocksPerRead blocks.
		if (numberOfBlocksToRead > numBlocksPerRead) {
			throw new ServerException(MESSAGES[21] + numberOfBlocksToRead + MESSAGES[9] + numBlocksPerRead
					+ MESSAGES[4]);
		}

		clearTmpQueue();
		s.bytesRead = 0;
		s.blocksRead = 0;
		// The digest restarts for each batch, so it covers exactly this batch's headers and data.
		hash.reset();

		// A fixed command must precede the block headers, and another precedes the digest after
		// them.
		sock.expectCommand(3790072558L);

		for (int i = 0; i < numberOfBlocksToRead; i++) {
			Block b = getBlockObject();

			blockHeaderBuf.clear();

			sock.readBuffer(blockHeaderBuf);
			totalBytesRead.addAndGet(blockHeaderBuf.position());
			hash.update(blockHeaderArray, 0, blockHeaderArray.length);
			try {
				int offset = 0;
				b.index = BinaryIO.readLong(blockHeaderArray, offset);
				offset += 8;
				b.flags = BinaryIO.readByte(blockHeaderArray, offset);
				offset += 1;
				System.arraycopy(blockHeaderArray, offset, b.checksum, 0, 16);
				offset += 16;
				b.length = BinaryIO.readInt(blockHeaderArray, offset);
				offset += 4;
			} catch (UtilException e) {
				throw new ServerException(e);
			}

			if (logger.isTraceEnabled()) {
				logger.trace(MESSAGES[16] + b.index + MESSAGES[10] + b.flags + MESSAGES[6] + b.type + MESSAGES[5]
						+ BinaryIO.toHexString(b.checksum) + MESSAGES[14] + b.length + MESSAGES[4]);
			}

			// A zero-length block carries only its header; it is still staged and counted but adds
			// no data bytes.
			if (b.length > 0) {
				ByteBuffer bb = b.getBuffer();
				bb.position(0);
				assert (b.length >= 0 && b.length <= bb.capacity()) : MESSAGES[13] + b.length + MESSAGES[22]
						+ bb.capacity();
				// Limiting the buffer to b.length makes readBuffer fill exactly the block's
				// payload.
				bb.limit(b.length);

				if (logger.isTraceEnabled()) {
					logger.trace(MESSAGES[11] + bb.position() + MESSAGES[20] + bb.limit() + MESSAGES[15] + 0
							+ MESSAGES[19] + b.length + "");
				}

				sock.readBuffer(bb);
				totalBytesRead.addAndGet(b.length);

				if (logger.isTraceEnabled()) {
					logger.trace(MESSAGES[8] + bb.position() + MESSAGES[20] + bb.limit() + MESSAGES[15] + 0
							+ MESSAGES[19] + b.length + "");
				}

				if (logger.isTraceEnabled()) {
					logger.trace(MESSAGES[17] + b.getData().length + MESSAGES[15] + 0 + MESSAGES[19] + b.length
							+ "");
				}

				hash.update(b.getData(), 0, b.length);
				b.offset = 0;
				s.bytesRead += b.length;
			}
			addToTmpQueue(b);
			b = null;

			s.blocksRead++;
			if (flag) {
				break;
			}
		}

		try {
			hash.digest(md5SumComputed, 0, 16);
		} catch (DigestException e) {
			throw new ServerException(e);
		}

		sock.expectCommand(3790072559L);
		md5SumBuf.clear();
		sock.readBuffer(md5SumBuf);

		// MessageDigest.isEqual compares the digest sent after the batch with the one computed
		// over what was received.
		if (!MessageDigest.isEqual(md5Sum, md5SumComputed)) {
			clearTmpQueue();
			throw new ServerException("Checksum of received block data does not match: expected "
					+ BinaryIO.toHexString(md5Sum) + ", computed " + BinaryIO.toHexString(md5SumComputed));
		}

		return s;
	}

	private void addToTmpQueue(Block b) throws InterruptedException {
		tmpQueue.offer(b);
	}

	/**
	 * Null blocks are ignored; otherwise the offer is retried every 500 ms until accepted, with an
	 * interrupt check before each try so that a cancelled task stops waiting.
	 */
	private void addToQueue(Block b) throws InterruptedException {
		boolean flag = CPUserDir.earlyExit;
		if (b == null) {
			return;
		}
		boolean receivedFromQueue = false;
		long startTime = System.currentTimeMillis();
		while (true) {
			if (receivedFromQueue) {
				break;
			}
			signal.checkInterrupt();
			try {
				receivedFromQueue = queue.offer(b, 500);
			} catch (InterruptedException ex) {
				if (flag) {
					break;
				}
			}
		}
		long endTime = System.currentTimeMillis();
		// Wall time of the whole handoff, retries included, is added to queueWaitTime.
		queueWaitTime.addAndGet((endTime - startTime));

	}

	static {
		// Encoded message texts, decoded at class load
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "" };
		String[] decoded = new String[24];
		// Each character is XORed with one of five keys, chosen by its position modulo 5, and the
		// result is interned.
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 2;
					break;
				case 1:
					key = 41;
					break;
				case 2:
					key = 119;
					break;
				case 3:
					key = 4;
					break;
				default:
					key = 122;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		MESSAGES = decoded;
		logger = Logger.getLogger(NetProducer.class.getName());
	}
}

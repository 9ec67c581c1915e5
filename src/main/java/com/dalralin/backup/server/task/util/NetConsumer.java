/*
 * Consumer thread that drains a ProducerConsumerQueue of pooled blocks and writes them to the
 * agent in batches. run polls for blocks and decides when a batch is full or due. send writes one
 * batch's framing, headers and data while updating a running digest. release hands each block back
 * to the pool whether or not the write worked. A failure is kept by setError, which also stops the
 * queue, and the owning thread later calls throwExceptionIfError to rethrow it.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.ProtocolStream;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.UncheckedInterruptedException;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.Checksum;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * Sends the blocks of a {@link ProducerConsumerQueue} to the agent, the mirror of {@link NetProducer}: per batch a
 * secure [0xE1E7EBEE, short n], raw 0xE1E7EAEE, n x (29-byte header: long index, byte flags, 16-byte MD5, int length;
 * then the data), raw 0xE1E7EAEF and the MD5 of all of it. Sent blocks go back to the pool.
 */
public class NetConsumer extends Thread {
	private static final Logger log = Logger.getLogger(NetConsumer.class);

	private final ProducerConsumerQueue queue;
	private final GenericObjectPool pool;
	private final TaskSignal signal;
	private final TaskRun run;
	private final AgentSocket sock;
	private final ProtocolStream stream;
	private final int blocksPerBatch;
	private final int flushPolls;
	private final boolean dryRun;
	/**
	 * One digest is reused across batches; send resets it at the start of each batch.
	 */
	private final Checksum hash = new Checksum();
	/**
	 * Reused block header buffer: an 8-byte index, 1 flag byte, a 16-byte checksum and a 4-byte
	 * length make 29 bytes.
	 */
	private final byte[] header = new byte[29];
	/**
	 * Written by this thread and read by the owning thread, both only through synchronized
	 * methods.
	 */
	private Throwable error;

	/** @param flushPolls empty half-second polls after which a part-filled batch is sent */
	public NetConsumer(ProducerConsumerQueue queue, GenericObjectPool pool, TaskSignal signal, TaskRun run, AgentSocket sock,
			ProtocolStream stream, int blocksPerBatch, int flushPolls, boolean dryRun) {
		this.queue = queue;
		this.pool = pool;
		this.signal = signal;
		this.run = run;
		this.sock = sock;
		this.stream = stream;
		this.blocksPerBatch = blocksPerBatch;
		this.flushPolls = flushPolls;
		this.dryRun = dryRun;
	}

	@Override
	public void run() {
		List<Block> batch = new ArrayList<Block>();
		// Counts consecutive empty polls while a partial batch waits; it is reset whenever a block
		// arrives.
		int empty = 0;
		try {
			while (!queue.mustStop()) {
				signal.checkInterrupt();
				// Waits at most half a second, so interrupts and stop flags are checked at least
				// that often.
				Block b = (Block) queue.poll(500);
				if (b != null) {
					batch.add(b);
					empty = 0;
				}
				// Read after the poll, so a producer that finished during the wait still gets its
				// last partial batch sent now.
				boolean last = queue.consumerShouldStop();
				// A batch goes out when it is full, when the queue is finishing, or after
				// flushPolls empty polls in a row; with flushPolls 4, a partial batch waits about
				// two seconds of silence. Because of short-circuiting, empty only grows when no
				// block came and neither earlier condition held.
				if (!batch.isEmpty() && (batch.size() == blocksPerBatch || last || (b == null && ++empty >= flushPolls))) {
					send(batch);
					batch.clear();
				}
				// Leaves the loop after the final flush above has already sent any blocks still
				// held.
				if (last)
					break;
			}
		} catch (Throwable t) {
			// Catches everything, Errors included, so the failure reaches the owner through
			// throwExceptionIfError and the queue is marked to stop.
			setError(t);
		} finally {
			// Returns blocks still held when the loop ended early; after a normal send the list is
			// already empty.
			for (Block b : batch)
				release(b);
		}
	}

	private void send(List<Block> batch) throws ServerException, UtilException {
		try {
			// A dry run writes nothing, but the finally block still returns the blocks to the
			// pool.
			if (dryRun)
				return;
			// The start marker and block count go through the protocol stream's buffered path,
			// while the markers and data below go straight to the socket.
			stream.clearBuffer();
			stream.writeInt(0xE1E7EBEEL);
			stream.writeShort(batch.size());
			stream.sendBuffered();
			sock.writeInt(0xE1E7EAEEL);
			hash.reset();
			for (Block b : batch) {
				BinaryIO.writeLong(header, 0, b.index);
				BinaryIO.writeByte(header, 8, b.flags);
				// Copies the first 16 checksum bytes; ProducerConsumerBlockFactory gives each
				// block a 16-byte checksum array.
				System.arraycopy(b.checksum, 0, header, 9, 16);
				BinaryIO.writeInt(header, 25, b.length);
				// The digest covers each header and then its data, in send order; the markers are
				// not hashed.
				hash.update(header, 0, header.length);
				sock.writeBuffer(ByteBuffer.wrap(header));
				hash.update(b.getData(), b.offset, b.length);
				sock.writeBuffer(ByteBuffer.wrap(b.getData(), b.offset, b.length));
			}
			sock.writeInt(0xE1E7EAEFL);
			sock.writeBuffer(ByteBuffer.wrap(hash.digest()));
		} finally {
			// Blocks are returned even if a write failed, and the list is cleared so that run's
			// finally block does not return them a second time.
			for (Block b : batch)
				release(b);
			batch.clear();
		}
	}

	private void release(Block b) {
		try {
			// A failed return is only logged, so one bad block does not stop the remaining blocks
			// from being returned.
			pool.returnObject(b);
		} catch (Exception e) {
			log.error("Can't return a block to the pool of run " + run.getTaskRunID(), e);
		}
	}

	private synchronized void setError(Throwable t) {
		error = t;
		// Setting mustStop ends this thread's loop and tells the producer to stop.
		queue.setMustStop(true);
	}

	/**
	 * Rethrows the stored failure on the caller's thread, keeping interrupt types as they are so
	 * that cancellation is not reported as an error. Any other failure becomes a ServerException,
	 * and the method does nothing when no error was set.
	 */
	public synchronized void throwExceptionIfError() throws InterruptedException, ServerException {
		if (error instanceof InterruptedException)
			throw (InterruptedException) error;
		if (error instanceof UncheckedInterruptedException)
			throw (UncheckedInterruptedException) error;
		if (error instanceof ServerException)
			throw (ServerException) error;
		if (error != null)
			throw new ServerException(error.getMessage(), error);
	}
}

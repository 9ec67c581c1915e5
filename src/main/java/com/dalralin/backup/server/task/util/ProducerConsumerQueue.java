/*
 * Wraps a fixed-capacity ArrayBlockingQueue with two flags. offer and poll wait at most the given
 * milliseconds, returning false or null on a timeout. The volatile flags let each thread see the
 * other's stop decisions without locking.
 */
package com.dalralin.backup.server.task.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A bounded hand-over queue between a producer thread and a consumer thread.
 * The producer says it is done with {@link #setMayStop}; either side aborts both with {@link #setMustStop}.
 */
public class ProducerConsumerQueue {
	private final BlockingQueue<Object> queue;
	/**
	 * Both flags are volatile, so a flag set on one thread is seen by the other thread's next
	 * check.
	 */
	private volatile boolean mustStop;
	private volatile boolean mayStop;

	public ProducerConsumerQueue(int max) {
		// max must be at least 1, because ArrayBlockingQueue rejects a smaller capacity.
		queue = new ArrayBlockingQueue<Object>(max);
	}

	public boolean offer(Object o, long millis) throws InterruptedException {
		return queue.offer(o, millis, TimeUnit.MILLISECONDS);
	}

	public Object poll(long millis) throws InterruptedException {
		return queue.poll(millis, TimeUnit.MILLISECONDS);
	}

	public boolean mustStop() {
		return mustStop;
	}

	public void setMustStop(boolean mustStop) {
		this.mustStop = mustStop;
	}

	public void setMayStop(boolean mayStop) {
		this.mayStop = mayStop;
	}

	/** True when aborted, or when the producer is done and nothing is left. */
	public boolean consumerShouldStop() {
		// While the producer is not done, the consumer keeps running even on an empty queue;
		// mayStop alone never stops it while items remain.
		return mustStop || (mayStop && queue.isEmpty());
	}
}

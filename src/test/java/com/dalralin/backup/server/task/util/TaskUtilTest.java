/*
 * Checks ProducerConsumerQueue's stop rules, and checks that a NetConsumer drains a queue fed from
 * a block pool. The consumer is expected to stop when it must stop, even with items left. It also
 * stops when the producer may stop and the queue is empty. The second test then checks that every
 * block borrowed from the pool has been returned.
 */
package com.dalralin.backup.server.task.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.task.TaskSignal;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.jupiter.api.Test;

class TaskUtilTest {
	@Test
	void consumerStopsWhenAbortedOrWhenTheProducerIsDoneAndTheQueueEmpty() throws Exception {
		ProducerConsumerQueue q = new ProducerConsumerQueue(1);
		assertTrue(q.offer("a", 10));
		// Capacity is 1, so the second offer waits its 10 ms and returns false.
		assertFalse(q.offer("b", 10));
		q.setMayStop(true);
		// May-stop alone is not enough while an item is still queued.
		assertFalse(q.consumerShouldStop());
		assertEquals("a", q.poll(10));
		assertTrue(q.consumerShouldStop());
		// On an empty queue poll waits its timeout and gives null.
		assertNull(q.poll(10));

		ProducerConsumerQueue aborted = new ProducerConsumerQueue(2);
		aborted.offer("a", 10);
		aborted.setMustStop(true);
		assertTrue(aborted.mustStop());
		// Must-stop ends consumption even with an item left in the queue.
		assertTrue(aborted.consumerShouldStop());
	}

	@Test
	void dryRunConsumerDrainsTheQueueAndGivesEveryBlockBack() throws Exception {
		ProducerConsumerQueue q = new ProducerConsumerQueue(8);
		GenericObjectPool pool = new GenericObjectPool(new ProducerConsumerBlockFactory(4096, 0));
		NetConsumer consumer = new NetConsumer(q, pool, new TaskSignal(), null, null, null, 3, 3, true);
		consumer.start();
		for (int i = 0; i < 5; i++) {
			assertTrue(q.offer(pool.borrowObject(), 1000));
		}
		// Set only after all five offers, so the consumer may finish only once it has drained
		// them.
		q.setMayStop(true);
		consumer.join(5000);
		assertFalse(consumer.isAlive());
		// Rethrows any error from the consumer thread, which join alone would not surface.
		consumer.throwExceptionIfError();
		// Zero active objects means the consumer returned every block it was handed.
		assertEquals(0, pool.getNumActive());
	}
}

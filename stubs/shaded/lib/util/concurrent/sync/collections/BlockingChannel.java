// Stands in for a shaded blocking-queue class, over java.util.concurrent.LinkedBlockingQueue.
package shaded.lib.util.concurrent.sync.collections;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlockingChannel extends LinkedBlockingQueue<Object> {
	/** Waits up to ms milliseconds for an element; null if none came. */
	public Object poll(long ms) throws InterruptedException {
		return poll(ms, TimeUnit.MILLISECONDS);
	}
}

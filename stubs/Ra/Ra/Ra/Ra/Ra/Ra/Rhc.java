// Stands in for the obfuscated synchronized long of the concurrency library, over java.util.concurrent.atomic.AtomicLong.
package Ra.Ra.Ra.Ra.Ra.Ra;

import java.util.concurrent.atomic.AtomicLong;

public class Rhc {
	private final AtomicLong value;

	public Rhc(long initial) {
		value = new AtomicLong(initial);
	}

	/** get */
	public long Ra_4() {
		return value.get();
	}

	/** set, returning the old value */
	public long Ra(long v) {
		return value.getAndSet(v);
	}

	/** add, returning the new value */
	public long Rb(long v) {
		return value.addAndGet(v);
	}

	public String toString() {
		return String.valueOf(value.get());
	}
}

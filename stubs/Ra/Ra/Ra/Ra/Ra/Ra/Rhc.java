// Stands in for an obfuscated synchronized-long holder, over java.util.concurrent.atomic.AtomicLong.
package Ra.Ra.Ra.Ra.Ra.Ra;

import java.util.concurrent.atomic.AtomicLong;

public class Rhc extends AtomicLong {
	public Rhc(long value) {
		super(value);
	}

	public long Ra_4() {
		return get();
	}

	/** Sets the value; returns the old one. */
	public long Ra(long value) {
		return getAndSet(value);
	}

	/** Adds; returns the new value. */
	public long Rb(long delta) {
		return addAndGet(delta);
	}
}

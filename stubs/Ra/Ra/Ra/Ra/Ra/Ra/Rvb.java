// Stands in for the obfuscated synchronized boolean of the concurrency library, over java.util.concurrent.atomic.AtomicBoolean.
package Ra.Ra.Ra.Ra.Ra.Ra;

import java.util.concurrent.atomic.AtomicBoolean;

public class Rvb {
	private final AtomicBoolean value;

	public Rvb(boolean initial) {
		value = new AtomicBoolean(initial);
	}

	/** get */
	public boolean Ra_4() {
		return value.get();
	}

	/** set, returning the old value */
	public boolean Ra(boolean v) {
		return value.getAndSet(v);
	}
}

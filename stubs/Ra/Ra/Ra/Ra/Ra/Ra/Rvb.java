// Stands in for an obfuscated synchronized-boolean holder, over java.util.concurrent.atomic.AtomicBoolean.
package Ra.Ra.Ra.Ra.Ra.Ra;

import java.util.concurrent.atomic.AtomicBoolean;

public class Rvb extends AtomicBoolean {
	public Rvb(boolean value) {
		super(value);
	}

	public boolean Ra_4() {
		return get();
	}

	/** Sets the value; returns the old one. */
	public boolean Ra(boolean value) {
		return getAndSet(value);
	}
}

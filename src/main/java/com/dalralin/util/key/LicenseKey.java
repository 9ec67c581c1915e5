/*
 * Single shared instance whose every answer is fixed and reports that no key is present.
 */
package com.dalralin.util.key;

/**
 * The installed licence key. No key is shipped, made or accepted, so none is
 * ever found: the key is not loaded and grants nothing.
 */
public class LicenseKey {
	private static final LicenseKey instance = new LicenseKey();

	public static LicenseKey getInstance() {
		return instance;
	}

	public boolean isLoaded() {
		return false;
	}

	public boolean isPooled() {
		return false;
	}

	public boolean isUnlimited() {
		return false;
	}

	/** No key: a type that matches no edition. */
	public long getKeyType() {
		return -1L;
	}

	public Feature getFeature(long id) {
		// Returns null for every id, so callers must handle null.
		return null;
	}

	/** Looks for a key again; there is none to accept. */
	public void reload() {
	}
}

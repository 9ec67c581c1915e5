/*
 * Single shared instance that reports activation from LicenseKeyManager.
 */
package com.dalralin.util.key;

/** Activation state: activated only with a valid key installed. */
public class KeyManager {
	private static final KeyManager instance = new KeyManager();

	public static KeyManager getInstance() {
		return instance;
	}

	public boolean isActivated() {
		// LicenseKey.isLoaded always returns false, so this is never true.
		return LicenseKeyManager.getInstance().isKeyOK();
	}
}

/*
 * Single shared instance whose answers are either fixed or forwarded to LicenseKey, so with no key
 * loaded it reports a missing, unlimited-free key.
 */
package com.dalralin.util.key;

import com.dalralin.util.uuid.UUID;

import java.util.Collections;
import java.util.List;

/** The state of the installed key file, answered from LicenseKey. */
public class LicenseKeyManager {
	private static final LicenseKeyManager instance = new LicenseKeyManager();

	public static LicenseKeyManager getInstance() {
		return instance;
	}

	public boolean keyFileExists() {
		return LicenseKey.getInstance().isLoaded();
	}

	public boolean isKeyOK() {
		return LicenseKey.getInstance().isLoaded();
	}

	public UUID getProductKey() {
		return null;
	}

	public List getWarnings() {
		// The shared empty list cannot be changed; adding to it throws
		// UnsupportedOperationException.
		return Collections.EMPTY_LIST;
	}

	public String getLastErrorMsg() {
		// Since isKeyOK is false, this always returns the no-key message.
		return isKeyOK() ? null : "No licence key is installed";
	}

	public boolean isTimeLimited() {
		return false;
	}

	public long getProductCode() {
		return 0L;
	}

	public boolean isMeteredBilling() {
		return false;
	}

	public boolean isPooledLicense() {
		return LicenseKey.getInstance().isPooled();
	}
}

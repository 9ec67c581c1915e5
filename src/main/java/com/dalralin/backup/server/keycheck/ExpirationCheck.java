/*
 * Starts out failed, so isFailed and isExpired both report failure until a check finds the key
 * loaded and the check-in accepted; each check redoes both tests.
 */
package com.dalralin.backup.server.keycheck;

import com.dalralin.util.key.LicenseKey;

import java.util.Date;

/** Whether the key's time limit still holds; it fails until the licence server accepts a check-in. */
public class ExpirationCheck {
	private final LicenseKey key;
	private final String feature;
	private boolean failed = true;

	public ExpirationCheck(LicenseKey key, int enabled, int maxFailures, String feature) {
		this.key = key;
		this.feature = feature;
	}

	public void initialize() {
		check();
	}

	public void check() {
		failed = !key.isLoaded() || !LicenseServer.checkIn(feature);
	}

	public boolean isFailed() {
		return failed;
	}

	public boolean isExpired() {
		return failed;
	}

	public Date getExpirationDate() {
		return null;
	}
}

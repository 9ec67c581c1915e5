package com.dalralin.backup.server.keycheck;

import com.dalralin.util.key.PooledLicenseFeatureList;

/** Stand-in for the licence server that keys check in with: it refuses every request. */
final class LicenseServer {
	private LicenseServer() {
	}

	/** A time-limited key's check-in: refused. */
	static boolean checkIn(String feature) {
		return false;
	}

	/** A pooled key's feature allocation: none given. */
	static PooledLicenseFeatureList allocate(String feature) {
		return null;
	}
}

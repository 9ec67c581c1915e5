/*
 * Holds the feature list from the latest allocation. Each check replaces it, with null when the
 * key is not loaded, and isValid, getMessage and getFeature all follow that one field.
 */
package com.dalralin.backup.server.keycheck;

import com.dalralin.util.key.Feature;
import com.dalralin.util.key.LicenseKey;
import com.dalralin.util.key.PooledLicenseFeatureList;

/** The features a pooled key gets from the licence server; valid only once it allocates some. */
public class FeatureUsageCheck {
	private final LicenseKey key;
	private final String feature;
	private PooledLicenseFeatureList features;

	public FeatureUsageCheck(LicenseKey key, int maxFailures, int interval, String feature) {
		this.key = key;
		this.feature = feature;
	}

	public void initialize() {
		check();
	}

	public void check() {
		features = key.isLoaded() ? LicenseServer.allocate(feature) : null;
	}

	public boolean isValid() {
		return features != null;
	}

	public String getMessage() {
		return isValid() ? null : "No licence features allocated";
	}

	public Feature getFeature(long id) {
		return features == null ? null : features.getFeature(id);
	}

	/**
	 * Replaces the list directly, without asking the licence server; the next check overwrites it.
	 */
	public void setFeatures(PooledLicenseFeatureList features) {
		this.features = features;
	}
}

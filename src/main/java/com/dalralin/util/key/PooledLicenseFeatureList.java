/*
 * A list of features looked up by id.
 */
package com.dalralin.util.key;

import java.util.ArrayList;

/** Features a licence server allocated to a pooled key. */
public class PooledLicenseFeatureList extends ArrayList<Feature> {
	private static final long serialVersionUID = 1L;

	public Feature getFeature(long id) {
		// A linear search: the first match wins among duplicates, and an id not found gives null.
		for (Feature f : this) {
			if (f.getId() == id) {
				return f;
			}
		}
		return null;
	}
}

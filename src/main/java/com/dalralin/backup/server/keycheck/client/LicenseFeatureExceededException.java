/*
 * Checked exception that addAgent throws, carrying the licence checker's feature error message.
 */
package com.dalralin.backup.server.keycheck.client;

public class LicenseFeatureExceededException extends Exception {
	private static final long serialVersionUID = 1L;

	public LicenseFeatureExceededException(String message) {
		super(message);
	}
}

/*
 * Checked exception getVolume throws, carrying the requested path, when that path is missing or no
 * mount covers it.
 */
package com.dalralin.nat;

public class VolumeNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public VolumeNotFoundException(String message) {
		super(message);
	}
}

/*
 * Checked exception NativeDisk throws when reading the mount table or a file store fails, with the
 * path as message.
 */
package com.dalralin.nat;

public class NativeException extends Exception {
	private static final long serialVersionUID = 1L;

	public NativeException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Being an IOException, it is caught by any handler that catches IOException.
 */
package com.dalralin.backup.server.fs;

import java.io.IOException;

public class FsException extends IOException {
	/** Flag the file-system classes test; it stays 0. */
	public static int breakFlag;

	public FsException(String message) {
		super(message);
	}
}

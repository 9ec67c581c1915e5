/*
 * The storage layer's error type, with the usual four constructors that forward their message and
 * cause to ServerException.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ServerException;

public class FileLayerException extends ServerException {
	public FileLayerException() {
		// The cast picks the String constructor; a bare null would match both the String and the
		// Throwable overloads and not compile.
		super((String) null);
	}

	public FileLayerException(String message) {
		super(message);
	}

	public FileLayerException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileLayerException(Throwable cause) {
		super(cause);
	}
}

/*
 * The checked error of the object layer, with constructors for a message, a cause, or both, each
 * passed straight to ServerException.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.ServerException;

public class OMException extends ServerException {
	private static final long serialVersionUID = 1L;

	public OMException(String message) {
		super(message);
	}

	public OMException(String message, Throwable cause) {
		super(message, cause);
	}

	public OMException(Throwable cause) {
		super(cause);
	}
}

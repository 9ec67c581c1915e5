/*
 * Carries either no message, or a message together with a cause.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.ServerException;

/** No row matched; a sibling of OMException, not a subclass, so callers can tell the two apart. */
public class OMNotFoundException extends ServerException {
	private static final long serialVersionUID = 1L;

	public OMNotFoundException() {
		// The cast selects ServerException's String constructor; a bare null would match both that
		// one and the Throwable constructor.
		super((String) null);
	}

	public OMNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}

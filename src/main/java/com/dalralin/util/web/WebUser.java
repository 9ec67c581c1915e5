/*
 * authorize checks a password and may fail with ServerException; the session parameters hold
 * per-user state, such as the multi-step page state that Transaction.get stores there under its
 * own keys.
 */
package com.dalralin.util.web;

import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.Parameters;

/** A logged-in user of the web interface, kept in the HTTP session. */
public interface WebUser {
	boolean authorize(String password) throws ServerException;

	boolean isAuthorized();

	Parameters getSessionParams();

	void setSessionParams(Parameters sessionParams);

	boolean isValid();

	String getInvalidMessage();
}

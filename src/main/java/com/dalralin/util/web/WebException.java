/*
 * A ServerException for the web layer, built from a message, a cause or both; WebView wraps
 * template failures in it.
 */
package com.dalralin.util.web;

import com.dalralin.util.ServerException;

public class WebException extends ServerException {
	public WebException(String message) {
		super(message);
	}

	public WebException(String message, Throwable cause) {
		super(message, cause);
	}

	public WebException(Throwable cause) {
		super(cause);
	}
}

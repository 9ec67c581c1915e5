/*
 * Pairs WebHandler's request, response and parameters with the User read from the session, and
 * hands that user back under two getters.
 */
package com.dalralin.backup.server.web;

import com.dalralin.backup.server.om.User;
import com.dalralin.util.web.WebHandler;
import com.dalralin.util.web.util.Parameters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** One request to the web interface and the logged-in user who sent it. */
public class WebRequestContext extends WebHandler {
	/** Read by ServerWebConfig; stays 0. */
	public static int debugFlag;
	/** The HTTP session attribute that holds the logged-in user. */
	public static final String USER_ATTRIBUTE = WebRequestContext.class.getName() + ".user";

	/**
	 * Null when the session holds no user; R1Servlet passes the session attribute as it finds it.
	 */
	private final User user;

	public WebRequestContext(HttpServletRequest request, HttpServletResponse response, Parameters parameters, User user) {
		super(request, response, parameters);
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	@Override
	public User getSession() {
		return user;
	}
}

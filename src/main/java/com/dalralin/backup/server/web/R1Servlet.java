/*
 * Builds a page-name map once in init, then serves GET and POST alike through doPost. Each request
 * gets a fresh screen instance, so screens keep no state across requests. recycle always runs
 * afterwards, whatever happened before it.
 */
package com.dalralin.backup.server.web;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.download.ArchiveDownloadPageImpl;
import com.dalralin.backup.server.web.history.TaskRunHistoryScreen;
import com.dalralin.backup.server.web.screens.SupportBundleScreen;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.WebScreen;
import com.dalralin.util.web.util.Parameters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * The web interface's servlet: per request a WebRequestContext, the screen named by the request path
 * (screens are found by their page names), its step run, then its view rendered unless it sent its own output.
 * A request without a valid user is refused and its session's user dropped, so it must log in again.
 */
public class R1Servlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(R1Servlet.class);
	/**
	 * Each class needs a no-argument constructor that reflection can call, or init fails with a
	 * ServletException.
	 */
	private static final Class<?>[] SCREENS = { ArchiveDownloadPageImpl.class, TaskRunHistoryScreen.class, SupportBundleScreen.class };

	/**
	 * Filled only in init and only read afterwards; if two screens share a page name, the class
	 * listed later wins.
	 */
	private final Map<String, Class<?>> screens = new HashMap<String, Class<?>>();

	@Override
	public void init() throws ServletException {
		for (Class<?> c : SCREENS) {
			// A throwaway instance is created only to learn its page name.
			screens.put(newScreen(c).getPageName(), c);
		}
	}

	private static WebScreen newScreen(Class<?> c) throws ServletException {
		try {
			return (WebScreen) c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ServletException(c.getName(), e);
		}
	}

	/**
	 * "/history" gives "history"; a request with no extra path gives "", which matches only a
	 * screen whose page name is empty.
	 */
	static String screenName(HttpServletRequest request) {
		String name = request.getPathInfo();
		if (name != null && name.startsWith("/")) {
			name = name.substring(1);
		}
		return name == null ? "" : name;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Class<?> c = screens.get(screenName(request));
		// Unknown pages get 404 before any session is created.
		if (c == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Creates a session if needed; a new session holds no user, so the context then gets null.
		HttpSession session = request.getSession(true);
		WebRequestContext ctx = new WebRequestContext(request, response, new Parameters(request.getParameterMap()),
				(User) session.getAttribute(WebRequestContext.USER_ATTRIBUTE));
		WebScreen screen = newScreen(c);
		ctx.setScreen(screen);
		try {
			screen.execute(ctx);
			// Set after execute, because the screen decides cacheability while it runs.
			if (!ctx.isCacheable()) {
				response.setHeader("Cache-Control", "no-cache");
			}
			// Renders only when the screen asked for rendering, did not write its own output, and
			// chose both a view and a template.
			if (ctx.isRender() && !ctx.isRawOutput() && ctx.getView() != null && ctx.getTemplate() != null) {
				ctx.getView().render(ctx);
			}
		} catch (InvalidUserException e) {
			// Dropping the user means the next request from this session arrives without one.
			session.removeAttribute(WebRequestContext.USER_ATTRIBUTE);
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
		} catch (WebException e) {
			log.error(c.getName(), e);
			// sendError on a committed response would throw IllegalStateException, so only the log
			// records errors after output began.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			}
		} finally {
			// recycle's own failures are only logged, so they cannot replace the response already
			// chosen.
			try {
				screen.recycle();
			} catch (Exception e) {
				log.warn(c.getName(), e);
			}
		}
	}
}

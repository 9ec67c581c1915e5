/*
 * Base for interface screens built on BackupScreen: process runs initialize, init, prepare and
 * processRequest in that order, and setup copies the request's context, errors, user, session
 * preferences, system properties and locale into fields that later steps and templates read.
 * recycle clears those fields so a reused screen object holds nothing from the previous request.
 */
package com.dalralin.backup.server.web.screens.base;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.screenbase.BackupScreen;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.context.Context;

/**
 * A screen of the interface with a name, a path (its template) and a description. A request runs
 * init (which calls setup), prepare and processRequest.
 */
public abstract class BaseScreen extends BackupScreen {
	protected Context context;
	protected Errortable messages;
	/** The user's preferences, kept in the session. */
	protected Parameters preferences;
	/** The server's settings (system properties). */
	protected Parameters settings;
	protected Locale locale;
	protected String path;

	public abstract String getName();

	@Override
	public String getPageName() {
		return getName();
	}

	public String getPath() {
		return path;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public void recycle() throws Exception {
		super.recycle();
		context = null;
		messages = null;
		preferences = null;
		settings = null;
		locale = null;
		path = null;
	}

	@Override
	public void process(WebRequestContext rc) throws WebException, InvalidUserException {
		initialize(rc);
		init(rc);
		prepare(rc);
		processRequest(rc);
	}

	public void setup(WebRequestContext rc) throws WebException, InvalidUserException {
		// Reads fields BackupScreen fills in initialize, so setup must run after it, as process
		// does.
		context = velocityContext;
		messages = errors;
		currentUser = user;
		preferences = user.getSessionParams();
		Map<String, Object> props = new HashMap<String, Object>();
		// Copies the properties on every request; only entries whose key and value are both
		// strings are included.
		for (String k : System.getProperties().stringPropertyNames()) {
			props.put(k, System.getProperty(k));
		}
		settings = new Parameters(props);
		// Falls back to the JVM default locale when the context has no servlet request.
		locale = rc.getRequest() != null ? rc.getRequest().getLocale() : Locale.getDefault();
	}

	public void init(WebRequestContext rc) throws WebException, InvalidUserException {
		// Subclasses overriding init must still call setup, or every field stays null.
		setup(rc);
	}

	/** Shows the screen's template. */
	public void prepare(WebRequestContext rc) throws WebException, InvalidUserException {
		rc.setTemplate(getPath());
	}

	public void processRequest(WebRequestContext rc) throws WebException, InvalidUserException {
	}

	/** The worker server that answers for the disks shown. */
	protected WorkerServerClient getDiskInfoContext() throws WebException {
		return connectWorkerServer();
	}
}

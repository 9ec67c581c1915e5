package com.dalralin.backup.server.web.screenbase;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.support.RequestHandler;
import com.dalralin.backup.server.web.Screen;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.util.DateFormats;
import com.dalralin.util.web.InvalidTransIDException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.WebHandler;
import com.dalralin.util.web.WebScreen;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.Transaction;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.velocity.context.Context;

public abstract class BaseScreen extends WebScreen implements RequestHandler, Screen {

	public static boolean recycleFlag = false;
	
	private static Logger logger;
	protected String transId = null;
	protected Parameters parameters = null;
	protected Errortable errors = null;
	protected Parameters sessionParams = null;
	protected User user = null;
	protected Context velocityContext = null;
	protected WebRequestContext webRequest = null;
	protected String description = null;
	protected FastDateFormat dateFormat = null;
	protected Transaction transaction = null;
	private static final String[] messages;

	static {
		messages = new String[] {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
		};
		logger = Logger.getLogger(BaseScreen.class.getName());
	}

	public BaseScreen() {

	}

	@Override
	public void recycle() throws Exception {
		transId = null;
		parameters = null;
		sessionParams = null;
		errors = null;
		user = null;
		velocityContext = null;
		webRequest = null;
		dateFormat = null;
		description = null;
		transaction = null;
	}

	protected void initialize(WebRequestContext webRequest)
			throws WebException, InvalidUserException {
		this.webRequest = webRequest;
		this.user = webRequest.getUser();
		if (user == null) {
			throw new InvalidUserException(messages[3]);
		}
		if (user.isCPUser() && !isCpUserAllowed()) {
			throw new InvalidUserException(messages[4]);
		}
		this.errors = webRequest.getErrors();
		this.parameters = webRequest.getParameters();
		this.sessionParams = webRequest.getUser().getSessionParams();
		this.velocityContext = webRequest.getContext();
		initDefaults();
	}

	@Override
	public void execute(WebHandler handler) throws WebException,
			InvalidUserException {
		process((WebRequestContext) handler);
	}
	
	
	
	public abstract void process(WebRequestContext mainContext)
			throws WebException, InvalidUserException;

	@Override
	public void checkErrors() throws WebDisplayErrorException {

		if (errors.size() > 0) {
			if (logger.isDebugEnabled()) {
				logger.debug(messages[6] + errors.toString() + messages[5]);
			}
			throw new WebDisplayErrorException(errors.toString());
		}
	}

	public void checkTransId() throws InvalidTransIDException {
		if (!webRequest.isTransIdValid()) {
			if (logger.isDebugEnabled()) {
				logger.debug(messages[1]);
			}
			throw new InvalidTransIDException(messages[0]);
		}
	}

	protected String getErrorMessage(Throwable t) {
		String s = t.getMessage();
		if (s == null){ s = "";}
		return s;
	}

	protected void putDateFormat() {
		FastDateFormat fastdateformat = DateFormats.getDateFormat();
		velocityContext.put(messages[2], fastdateformat); 
	}

	protected void initDefaults() {
		putDateFormat();
	}
	
	protected boolean isCpUserAllowed() {
		return false;
	}

	// XORs each character with a repeating five-character key
	private static String decode(String input) {
		char[] chars = input.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			switch (i % 5) {
				case 0: {
					chars[i] ^= 'T';
					break;
				}
				case 1: {
					chars[i] ^= 'M';
					break;
				}
				case 2: {
					chars[i] ^= '7';
					break;
				}
				case 3: {
					chars[i] ^= '8';
					break;
				}
				default: {
					chars[i] ^= '\u0007';
				}
			}
		}
		return new String(chars).intern();
	}

}

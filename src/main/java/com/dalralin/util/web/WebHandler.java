/*
 * Carries one request through a screen and its view: the servlet request and response, two
 * parameter sets, the error table, the Velocity context and the flags that say how to answer. The
 * constructor copies the request parameters, so screens can edit the form values while
 * Transaction.isValid still reads what the client actually sent. Transaction.get registers its
 * transaction here and puts its id and step into the shared context, which the view later merges
 * into the template. The flags default to render, successful and cacheable, with raw output and
 * error display off.
 */
package com.dalralin.util.web;

import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.Transaction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

/** State of one web request: its parameters, errors, template context and how the answer is sent. */
public abstract class WebHandler {
	/**
	 * Set once in the constructor; subclasses and the view reach the servlet objects through the
	 * getters.
	 */
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final Parameters requestParameters;
	private final Parameters parameters;
	private final Errortable errors = new Errortable();
	private final Context context = new VelocityContext();
	private Transaction transaction;
	private String template;
	/**
	 * Defaults to a plain WebView, which renders getTemplate() with the context; replace it to
	 * answer some other way.
	 */
	private WebView view = new WebView();
	private WebScreen screen;
	private boolean render = true;
	private boolean displayError;
	private boolean successful = true;
	private boolean rawOutput;
	private boolean cacheable = true;

	public WebHandler(HttpServletRequest request, HttpServletResponse response, Parameters requestParameters) {
		this.request = request;
		this.response = response;
		this.requestParameters = requestParameters;
		// copy() builds a new map holding the same entries, so the String[] values are shared:
		// changing an array in place shows in both sets, while putting a new value does not.
		this.parameters = requestParameters.copy();
	}

	/** The logged-in user holding the session parameters, or null. */
	public abstract WebUser getSession();

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/** The parameters as the request sent them. */
	public Parameters getRequestParameters() {
		return requestParameters;
	}

	/** The form parameters, which screens may change before they are shown again. */
	public Parameters getParameters() {
		return parameters;
	}

	public Errortable getErrors() {
		return errors;
	}

	public Context getContext() {
		return context;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	/**
	 * False when no transaction is set; otherwise the transaction's current id must equal the
	 * transId sent with the request.
	 */
	public boolean isTransIdValid() {
		return transaction != null && transaction.isValid(this);
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public WebView getView() {
		return view;
	}

	public void setView(WebView view) {
		this.view = view;
	}

	public void setScreen(WebScreen screen) {
		this.screen = screen;
	}

	public boolean isRender() {
		return render;
	}

	public void setRender(boolean render) {
		this.render = render;
	}

	/**
	 * Same as setRender.
	 */
	public void setRenderView(boolean render) {
		setRender(render);
	}

	public boolean isDisplayError() {
		return displayError;
	}

	public void setDisplayError(boolean displayError) {
		this.displayError = displayError;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public boolean isRawOutput() {
		return rawOutput;
	}

	public void setRawOutput(boolean rawOutput) {
		this.rawOutput = rawOutput;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}
}

/*
 * Screens are abstract: execute does the work for a handler, checkErrors reports form errors
 * through WebDisplayErrorException, and getPageName defaults to the screen's fully qualified class
 * name.
 */
package com.dalralin.util.web;

/** A page of the web interface: one request is run through execute(), then the screen is recycled. */
public abstract class WebScreen {
	public abstract void recycle() throws Exception;

	public abstract void execute(WebHandler handler) throws WebException, InvalidUserException;

	public abstract void checkErrors() throws WebDisplayErrorException;

	public String getPageName() {
		return getClass().getName();
	}
}

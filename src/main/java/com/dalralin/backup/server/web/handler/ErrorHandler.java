/*
 * Handles a request by writing a minimal HTML page showing the response's status and reason.
 */
package com.dalralin.backup.server.web.handler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringEscapeUtils;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/** Writes the page of an HTTP error: its status and reason. */
public class ErrorHandler extends AbstractHttpHandler {
	public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response) throws IOException {
		// Escaping keeps reason text from being read as markup; a null reason becomes "".
		String reason = response.getReason() == null ? "" : StringEscapeUtils.escapeHtml(response.getReason());
		response.setContentType("text/html");
		OutputStream out = response.getOutputStream();
		// Encoded as ISO-8859-1; the content type names no charset.
		out.write(("<html><body><h1>" + response.getStatus() + " " + reason + "</h1></body></html>").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		// Marks the request handled, so Jetty passes it to no further handler.
		request.setHandled(true);
	}
}

/*
 * Any failure, from a missing template to a failed write, becomes a WebException whose message is
 * the template name.
 */
package com.dalralin.util.web;

import java.io.Writer;

import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;

/** Renders the handler's Velocity template with its context to the response. */
public class WebView {
	public void render(WebHandler handler) throws WebException {
		try {
			Template template = Velocity.getTemplate(handler.getTemplate());
			// The content type is set before the writer is taken, because a servlet applies the
			// content type's charset only to a writer obtained afterwards.
			handler.getResponse().setContentType("text/html");
			Writer out = handler.getResponse().getWriter();
			template.merge(handler.getContext(), out);
			out.flush();
		} catch (Exception e) {
			throw new WebException(handler.getTemplate(), e);
		}
	}
}

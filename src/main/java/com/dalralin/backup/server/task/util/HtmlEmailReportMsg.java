/*
 * Sends the report as HTML with a plain-text alternative. The inherited plain-text pieces build
 * the message unchanged, and only the final copy into the email differs.
 */
package com.dalralin.backup.server.task.util;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

/** The report as HTML (the plain report kept preformatted), with the plain text as the alternative part. */
public class HtmlEmailReportMsg extends PlainTextEmailReportMsg {
	private final HtmlEmail email;

	public HtmlEmailReportMsg(HtmlEmail email, long taskRunID) {
		super(email);
		this.email = email;
	}

	@Override
	public void copyEmailReportMsgToEmail(String msg) throws EmailException {
		// Escaping keeps characters such as < and & in the report from being read as markup; the
		// pre element keeps the plain layout and line breaks.
		email.setHtmlMsg("<html><body><pre>" + StringEscapeUtils.escapeHtml(msg) + "</pre></body></html>");
		email.setTextMsg(msg);
	}
}

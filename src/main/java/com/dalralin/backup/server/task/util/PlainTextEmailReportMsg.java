/*
 * Formats a task report for a plain-text email and places it as the message body of the Email
 * given to the constructor. The report is built as pieces: a summary of elapsed time and per-state
 * run counts, one tab-separated row per task run, and the log messages of a run. Each piece ends
 * with getNewLine(). The start, end and task-list marker methods return empty strings.
 * copyEmailReportMsgToEmail is the only method that touches the Email. The others only build
 * strings, so they can be called in any order before it.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.TaskLogMsg;
import com.dalralin.backup.server.om.TaskRun;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;

public class PlainTextEmailReportMsg implements EmailReportMsg {

	protected static final String CRLF = "";
	/**
	 * Target email, set once in the constructor. Only copyEmailReportMsgToEmail writes into it.
	 */
	private Email em;

	private static final String NOT_SET = "";
	private static final String ERROR_GETTING_TASK_LOG_MSGS = "";
	private static final String TASK_LOG_MSG_SEPARATOR2 = "";
	private static final String TASK_LOG_MSG_SEPARATOR = "";
	private static final String SUMMARY_TASK_RUN_COUNTS = "";
	private static final String STATE_COUNT_SEPARATOR = "";
	private static final String SUMMARY_ELAPSED_TIME = "";
	private static final String SUMMARY_ITEM_SUFFIX = "";
	
	public PlainTextEmailReportMsg(final Email em){
		this.em = em;
	}

	/**
	 * @see org.apache.commons.mail.Email
	 * {@inheritDoc}
	 */
	@Override
	public void copyEmailReportMsgToEmail(final String msg) throws EmailException {
		// setMsg replaces any body already on the email, so the caller must pass the complete
		// assembled report in one call.
		this.em.setMsg(msg);
	}

	/**
	 * @see com.dalralin.backup.server.task.util.EmailReportMsg
	 * {@inheritDoc}
	 */
	@Override
	public String getEndMsgString() {
		return "";	
	}

	/**
	 * @see com.dalralin.backup.server.task.util.EmailReportMsg
	 * {@inheritDoc}
	 */
	@Override
	public String getEndTaskListString() {
		return "";
	}

	@Override
	public String getStartMsgString() {
		return "";
	}
	
	@Override
	public String getNewLine() {
		return CRLF;
	}

	@Override
	public String getReportSummaryString(final long elapsedTime, @SuppressWarnings("rawtypes") final HashMap taskCountMap, final int[] validRunStates) {
		// The summary is a header line, then a tab, the elapsed time, and one entry per state in
		// validRunStates, in that array's order. Each count is looked up with the int state, which
		// autoboxes to Integer, so the map keys must be Integer. A state missing from the map
		// appends the text "null" through string concatenation.
		String msg;
		final StringBuffer sb = new StringBuffer();
		sb.append(SUMMARY_TASK_RUN_COUNTS);
		sb.append(this.getNewLine());
		sb.append("\t");
		sb.append(SUMMARY_ELAPSED_TIME + elapsedTime + SUMMARY_ITEM_SUFFIX);
		for (final int state : validRunStates) {
			msg = StringUtils.capitalize(TaskRun.runStateToString(state)) + STATE_COUNT_SEPARATOR + taskCountMap.get(state) + SUMMARY_ITEM_SUFFIX;
			sb.append(msg);
		}
		// Three newlines follow the summary so it is visually separated from the task rows that
		// come after it.
		sb.append(this.getNewLine());
		sb.append(this.getNewLine());
		sb.append(this.getNewLine());
		return sb.toString();
	}

	@Override
	public String getStartTaskListString() {
		return "";
	}

	@Override
	public String taskLogMessagesToString(final Collection tlms) {
		final StringBuffer sb = new StringBuffer();
		// A null or empty collection skips the loop, but the trailing newline below is still
		// appended, so the result is never empty.
		if ((tlms != null) && (!tlms.isEmpty())) {
			for (final Iterator iterator = tlms.iterator(); iterator.hasNext();) {
				// Elements are cast unchecked, so anything other than a TaskLogMsg in the
				// collection throws ClassCastException.
				final TaskLogMsg element = (TaskLogMsg) iterator.next();
				sb.append(TASK_LOG_MSG_SEPARATOR);
				sb.append(StringUtils.capitalize(element.getLevel().toString()));
				sb.append(TASK_LOG_MSG_SEPARATOR2);
				sb.append(element.getMsg());
				sb.append(this.getNewLine());
			}
		}
		sb.append(this.getNewLine());
		return sb.toString();
	}

	@Override
	public String taskRunToString(final TaskRun tr) {
		
		final StringBuffer sb = new StringBuffer();
		sb.append(StringUtils.capitalize(tr.getRunStateString()));
		sb.append("\t");
		
		// The host column uses the host name only when a host ID is present. If the name lookup
		// throws OMException, the raw ID is written instead so the row is still produced.
		if(tr.getHostID() != null ) {
			try {
				sb.append(tr.getHost().getHostName());
			} catch (OMException e) {
				sb.append("").append(tr.getHostID()).append(""); // fall back to the host ID
			}
		} else {
			sb.append("");
		}
		
		sb.append("\t");
		
		sb.append(tr.getTaskName());
		sb.append("\t");
		
		sb.append(tr.getTimeStarted());
		sb.append("\t");
		
		// A run with no end time gets the NOT_SET placeholder rather than the text "null".
		if( tr.getTimeEnded() == null ) {
			sb.append(NOT_SET);
		}else {
			sb.append(tr.getTimeEnded());
		}
		// Columns are state, host, task name, start and end. Each is followed by a tab, including
		// the last one, before the newline.
		sb.append("\t");
		sb.append(this.getNewLine());
		
		return sb.toString();
	}

	@Override
	public String getErrorGettingTaskLogMessagesString() {
		return ERROR_GETTING_TASK_LOG_MSGS + this.getNewLine();
	}
	
}

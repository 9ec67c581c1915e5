/*
 * Contract for the pieces of a task-run report email. The getters supply the fixed framing strings
 * and the formatted sections, and copyEmailReportMsgToEmail puts the assembled text into the
 * email.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.om.TaskRun;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.mail.EmailException;

/** The text pieces of a task-run email report, in one markup or another. */
public interface EmailReportMsg {
	void copyEmailReportMsgToEmail(String msg) throws EmailException;

	String getStartMsgString();

	String getEndMsgString();

	String getStartTaskListString();

	String getEndTaskListString();

	String getNewLine();

	/**
	 * taskCountMap is a raw HashMap, so implementations must cast its keys and values themselves.
	 */
	String getReportSummaryString(long elapsedTime, HashMap taskCountMap, int[] validRunStates);

	String taskLogMessagesToString(Collection tlms);

	String taskRunToString(TaskRun tr);

	String getErrorGettingTaskLogMessagesString();
}

/*
 * Builds and sends an SMTP report of task runs whose times fall between lastRunTime and the
 * current run's start time, limited to the configured run states and task types. executeTask
 * builds the filter, fetches the matching runs and hands them to sendReport. sendReport formats
 * them as HTML or plain text through an EmailReportMsg, adding per-state counts and, optionally,
 * each run's log messages. sendEmail sends the mail on a worker thread and polls the task signal.
 * lastRunTime then moves forward and is saved with the scheduled task. The transient filter and
 * count map are rebuilt on each run, and the filter must exist before sendReport reads it.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.EmailReportMsg;
import com.dalralin.backup.server.task.util.HtmlEmailReportMsg;
import com.dalralin.backup.server.task.util.PlainTextEmailReportMsg;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.SimpleEmail;
import org.apache.log4j.Logger;

public class SendEmailReportTask extends Task {

	private static Logger logger = Logger.getLogger(SendEmailReportTask.class.getName());

	private static final long serialVersionUID = 1L;

	/**
	 * Task constants
	 */
	public static final String NAME = decodeString(toCharArray(""));
	public static final String DESCRIPTION = decodeString(toCharArray(""));
	public static final int TYPE = 0;
	/**
	 * getRequiredPermissions returns this same array instance to every caller.
	 */
	public static final int[] REQUIRED_PERMISSIONS = new int[] { -1 };

	private String[] emailAddresses = null;
	private String fromEmailAddress = null;
	/**
	 * Start of the next report window; after each completed run it moves to that run's start time
	 * and is saved with the scheduled task.
	 */
	private long lastRunTime;
	/**
	 * Used both as a filter criterion and as the preset keys of runStateCountMap, so it must be
	 * set before sendReport, because initRunStateCountMap iterates it.
	 */
	private int[] runStates;
	private boolean sendEmailEvenIfNoNotifications;
	private boolean isHtmlEmail;

	private String smtpHost;
	private int smtpPort;
	private boolean smtpAuthRequired;
	private String smtpUsername;
	private String smtpPassword;
	/**
	 * Null or empty skips fetching log messages for each run.
	 */
	private int[] logLevels;
	private String[] taskTypes;
	public static final int DEFAULT_SMTP_PORT = 25;

	static {
		// Register additional mailcap entries with the default command map
		final MailcapCommandMap mailcapCommandMap = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
		mailcapCommandMap.addMailcap(decodeString(toCharArray("")));
		mailcapCommandMap.addMailcap(decodeString(toCharArray("")));
		mailcapCommandMap.addMailcap(decodeString(toCharArray("")));
		mailcapCommandMap.addMailcap(decodeString(toCharArray("")));
		// Replacing the process-wide default command map makes these entries apply to every later
		// JavaMail use in the JVM, not only to this task.
		CommandMap.setDefaultCommandMap(mailcapCommandMap);
	}

	/**
	 * Rebuilt by generateTaskRunFilter each run; sendEmail and the debug section of sendReport
	 * read it.
	 */
	protected transient TaskRunFilter filter;
	/**
	 * Maps a run state int to a Long count; sendReport resets it at its start.
	 */
	protected transient HashMap runStateCountMap;

	/**
	 * Inside the constructor the field still holds its default 0, so a new task's first window
	 * starts when the object is created.
	 */
	public SendEmailReportTask() {
		if (lastRunTime < 1) {
			this.lastRunTime = System.currentTimeMillis();
		}
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		this.run.updateProgress(-99);
		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), decodeString(toCharArray(""))));
		this.generateTaskRunFilter();
		Records records = null;

		try {
			// Offset 0 and limit Integer.MAX_VALUE fetch every match in one call; a not-found
			// result leaves records null, which sendReport treats as empty.
			records = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetByTaskRunFilter(this.filter, 0, Integer.MAX_VALUE);
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), decodeString(toCharArray("")) + records.size() + decodeString(toCharArray(""))));
		}
		catch (OMNotFoundException e) {
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), decodeString(toCharArray(""))));

		}

		// Check for canceled status
		this.signal.checkInterrupt();

		sendReport(records);

		// update the last run time to this run's start time
		this.lastRunTime = this.run.getTimeStarted().getTime();
		ScheduledTask scheduledTask = this.run.getScheduledTask();
		if (scheduledTask != null) {
			// Storing this task on the scheduled task and saving it persists the new lastRunTime.
			scheduledTask.setTask(this);
			scheduledTask.save();
		}
		if (this.run.getRunState() != -1)
		{
			this.setStateFinishedOK();
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), decodeString(toCharArray(""))));
		}
		return this.run;
	}

	public void generateTaskRunFilter() {
		this.filter = new TaskRunFilter();

		// Set the task run filter properties
		this.filter.setPeriodType(7);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(this.lastRunTime);
		this.filter.setFromDate(c.getTime());
		this.filter.setToDate(this.run.getTimeStarted());
		// The window runs exactly from lastRunTime to this run's start time.
		this.filter.setUseExactDateRange(true);
		this.filter.setTaskRunStates(this.runStates);
		this.filter.setTaskTypes(this.taskTypes);
	}

	public String generateEmailSubject() {

		String scheduledTaskName = null;
		try {
			ScheduledTask scheduledTask = this.run.getScheduledTask();
			if (scheduledTask != null) {
				scheduledTaskName = scheduledTask.getScheduledTaskName();
			}
		}
		catch (OMException e) {
			scheduledTaskName = null;
		}

		// Subject is a prefix, the scheduled task name when one could be read, a space, and the
		// run's formatted start date; an OMException only drops the name.
		return decodeString(toCharArray("")) + ((scheduledTaskName != null) ? ("" + scheduledTaskName + "") : "") + " " + DateFormats.getDateFormat().format(this.run.getTimeStarted());
	}

	protected void initializeEmail(final Email email) throws EmailException, ServerException {

		email.setFrom(this.fromEmailAddress, decodeString(toCharArray("")));

		email.setSubject(generateEmailSubject());

		// Missing recipients fail here before any SMTP settings are applied.
		if ((this.emailAddresses == null) || (this.emailAddresses.length < 1)) {
			throw new ServerException(decodeString(toCharArray("")));
		}

		for (final String emailAddress : this.emailAddresses) {
			// Entries that are empty after trimming are skipped; the others are added trimmed.
			if (!emailAddress.trim().isEmpty()) {
				email.addTo(emailAddress.trim());
			}
		}

		// Set smtp server info
		email.setHostName(this.smtpHost);
		// getSmtpPort turns a non-positive port into 25.
		email.setSmtpPort(getSmtpPort());

		// Only null counts as missing; empty username or password strings pass these checks.
		if (this.smtpAuthRequired) {
			if (this.smtpUsername == null) {
				throw new ServerException(decodeString(toCharArray("")));
			}
			if (this.smtpPassword == null) {
				throw new ServerException(decodeString(toCharArray("")));
			}
			email.setAuthentication(this.smtpUsername, this.smtpPassword);
		}

		email.getMailSession().getProperties().setProperty(decodeString(toCharArray("")), decodeString(toCharArray("")));
	}

	protected void initRunStateCountMap() {
		this.runStateCountMap = new HashMap();

		// Presetting each configured state to 0 lets the summary show states that had no runs.
		for (int i : this.runStates) {
			this.runStateCountMap.put(i, Long.valueOf(0L));
		}
	}

	/**
	 * An absent state starts at 0 and is stored as 1; a state at 3 becomes 4.
	 */
	protected void incrementCountForRunState(final int state) {
		long count = 0L;
		if (this.runStateCountMap.get(state) != null) {
			count = (Long) this.runStateCountMap.get(state);
		}
		this.runStateCountMap.put(state, ++count);
	}

	public void sendReport(Records records) throws ServerException, InterruptedException {
		long countEmailSendError = 0;
		initRunStateCountMap();
		if (records == null) {
			records = new Records();
		}

		// With no runs and the flag off, no mail is built or sent and the method returns normally.
		if (records.isEmpty() && !this.sendEmailEvenIfNoNotifications) {

			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), decodeString(toCharArray(""))));
			return;
		}

		Email email = null;
		EmailReportMsg emailReportMsg = null;

		// The EmailReportMsg wraps the same Email and renders every section in the matching
		// format.
		if (this.isHtmlEmail) {
			email = new HtmlEmail();
			emailReportMsg = new HtmlEmailReportMsg((HtmlEmail) email, this.run.getTaskRunID());
		}
		else {
			email = new SimpleEmail();
			emailReportMsg = new PlainTextEmailReportMsg(email);
		}

		try {
			this.initializeEmail(email);

			StringBuffer msgBuffer = new StringBuffer();

			// With no runs but the flag on, the body holds only the start string, the summary and
			// the end string.
			if (!records.isEmpty()) {
				msgBuffer.append(emailReportMsg.getStartTaskListString());
				Iterator it = records.iterator();
				while (it.hasNext()) {
					TaskRun taskRun = (TaskRun) it.next();

					// check for task interrupt every loop
					this.signal.checkInterrupt();

					// Counts are built here, during the loop, which is why the summary is inserted
					// only after the loop.
					this.incrementCountForRunState(taskRun.getRunState());
					msgBuffer.append(emailReportMsg.taskRunToString(taskRun));

					// Retrieve the log messages
					try {
						if ((this.logLevels != null) && (this.logLevels.length > 0)) {
							msgBuffer.append(emailReportMsg.taskLogMessagesToString(PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
									.doGetTaskLogMsgsByLevels(taskRun.getTaskRunID(), this.logLevels, false)));
						}
					}
					catch (OMException e) {
						// This counts failed log lookups, one per failing run; the report is still
						// sent with a placeholder for that run.
						countEmailSendError++;
						msgBuffer.append(emailReportMsg.getErrorGettingTaskLogMessagesString());
						String msg = decodeString(toCharArray("")) + taskRun.getTaskRunID() + decodeString(toCharArray(""))
								+ e.getMessage();
						logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), msg).toString(), e);
					}
				}

				msgBuffer.append(emailReportMsg.getEndTaskListString());
			}

			if (countEmailSendError > 0) {
				logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(), decodeString(toCharArray("")) + countEmailSendError + decodeString(toCharArray(""))));
			}
			if (logger.isDebugEnabled()) {
				// Only at debug level, the filter description is appended after the task list.
				msgBuffer.append(emailReportMsg.getNewLine()).append(emailReportMsg.getNewLine()).append("").append(this.filter.getDescriptionString()).append("");
			}

			// Two inserts at index 0 leave the order start string, summary, task list, optional
			// debug text, end string.
			msgBuffer.insert(0, emailReportMsg.getReportSummaryString(records.size(), this.runStateCountMap, this.runStates));

			msgBuffer.insert(0, emailReportMsg.getStartMsgString());

			msgBuffer.append(emailReportMsg.getEndMsgString());
			emailReportMsg.copyEmailReportMsgToEmail(msgBuffer.toString());

			sendEmail(email);
		}
		catch (EmailException e) {
			// Only EmailException is wrapped here; InterruptedException from the interrupt checks
			// passes through unchanged.
			throw new ServerException(decodeString(toCharArray("")) + getUsefulMessage(e) + "", e);
		}

		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), decodeString(toCharArray("")) + records.size() + decodeString(toCharArray(""))));

	}

	/**
	 * Sending on a separate thread keeps the task responsive: the loop checks the task signal at
	 * least once a second while the send runs.
	 */
	private void sendEmail(Email email) throws InterruptedException, EmailException {
		SenderThread trd = new SenderThread();
		trd.setName(decodeString(toCharArray("")) + this.run.getTaskRunID());
		trd.emailToSend = email;
		trd.start();
		try {
			while (trd.isAlive()) {
				this.signal.checkInterrupt();
				synchronized (trd) {
					try {
						// The worker's notifyAll ends the wait early; if it finished before the
						// wait began, the one-second timeout still bounds the delay.
						trd.wait(1000);
					}
					catch (InterruptedException e) {
						// ignored; the loop re-checks the task signal
					}
				}

			}
		}
		catch (InterruptedException ex) {
			// The task was interrupted, close the mail transport directly to abort the send
			try {
				// Closing the session transport is how the send in progress is aborted; the
				// interruption is rethrown after any close failure is logged.
				email.getMailSession().getTransport().close();
				logger.fatal(decodeString(toCharArray("")));
			}
			catch (EmailException e) {
				logger.fatal(decodeString(toCharArray("")), e);
			}
			catch (NoSuchProviderException e) {
				logger.fatal(decodeString(toCharArray("")), e);
			}
			catch (MessagingException e) {
				logger.fatal(decodeString(toCharArray("")), e);
			}
			throw ex;
		}

		finally {
			// Because this runs in finally, a worker exception replaces an InterruptedException
			// that is already being thrown.
			if (trd.emailException != null) {
				throw trd.emailException;
			}
			if (trd.runtimeException != null) {
				throw trd.runtimeException;
			}
		}
		// A null message ID means no send succeeded, so nothing is logged.
		if (trd.messageID != null) {
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), decodeString(toCharArray("")) + trd.messageID + decodeString(toCharArray("")) + this.filter.getDescriptionString()).toString());
		}
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return this.run;
	}

	/**
	 * Sends the email on its own thread so the task can stop waiting for it
	 * when the task is interrupted.
	 */
	private static class SenderThread extends Thread {
		/**
		 * Written by the worker thread and read only after isAlive() returns false, which under
		 * the Java memory model makes those writes visible.
		 */
		Email emailToSend;
		EmailException emailException;
		RuntimeException runtimeException;
		String messageID;

		@Override
		public void run() {
			try {
				messageID = emailToSend.send();
			}
			catch (EmailException e) {
				emailException = e;
			}
			catch (RuntimeException e) {
				runtimeException = e;
			}
			// notify anything waiting
			synchronized (this) {
				this.notifyAll();
			}
		}
	}

	@Override
	public String toString() {
		// Lists every field of the task by reflection.
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public String getTaskName() {
		return NAME;
	}

	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}

	@Override
	public String getClassName() {
		return SendEmailReportTask.class.getName();
	}

	@Override
	public int getTaskType() {
		// Same value as the TYPE constant.
		return 0;
	}

	@Override
	public boolean needsTaskLock() {
		return false;
	}

	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	public String[] getEmailAddresses() {
		return this.emailAddresses;
	}

	public void setEmailAddresses(final String emailAddresses[]) {
		this.emailAddresses = emailAddresses;
	}

	public String getFromEmailAddress() {
		return this.fromEmailAddress;
	}

	public void setFromEmailAddress(final String fromEmailAddress) {
		this.fromEmailAddress = fromEmailAddress;
	}

	public long getLastRunTime() {
		return this.lastRunTime;
	}

	public void setLastRunTime(final long lastRunTime) {
		this.lastRunTime = lastRunTime;
	}

	public int[] getRunStates() {
		return this.runStates;
	}

	public void setRunStates(final int[] runStates) {
		this.runStates = runStates;
	}

	public boolean isSendEmailEvenIfNoNotifications() {
		return this.sendEmailEvenIfNoNotifications;
	}

	public void setSendEmailEvenIfNoNotifications(final boolean sendEmailEvenIfNoNotifications) {
		this.sendEmailEvenIfNoNotifications = sendEmailEvenIfNoNotifications;
	}

	public String getSmtpHost() {
		return this.smtpHost;
	}

	public void setSmtpHost(final String smtpHost) {
		this.smtpHost = smtpHost;
	}

	/**
	 * Normalizes and stores the port: 0 or -3 becomes 25, while 587 is kept.
	 */
	public int getSmtpPort() {
		if (this.smtpPort <= 0)
			this.smtpPort = DEFAULT_SMTP_PORT;
		return this.smtpPort;
	}

	/**
	 * Applies the same rule as the getter, so a stored port is always positive.
	 */
	public void setSmtpPort(int smtpPort) {
		if (smtpPort <= 0)
			smtpPort = DEFAULT_SMTP_PORT;
		this.smtpPort = smtpPort;
	}

	public String[] getTaskTypes() {
		return this.taskTypes;
	}

	public void setTaskTypes(final String[] taskTypes) {
		this.taskTypes = taskTypes;
	}

	public boolean isSmtpAuthRequired() {
		return this.smtpAuthRequired;
	}

	public void setSmtpAuthRequired(final boolean smtpAuthRequired) {
		this.smtpAuthRequired = smtpAuthRequired;
	}

	public String getSmtpPassword() {
		return this.smtpPassword;
	}

	public void setSmtpPassword(final String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}

	public String getSmtpUsername() {
		return this.smtpUsername;
	}

	public void setSmtpUsername(final String smtpUsername) {
		this.smtpUsername = smtpUsername;
	}

	public int[] getLogLevels() {
		return this.logLevels;
	}

	public void setLogLevels(final int[] logLevels) {
		this.logLevels = logLevels;
	}

	@Override
	public boolean isSystemTask() {
		return true;
	}

	@Override
	public boolean isDeletableTask() {
		return true;
	}

	public boolean isHtmlEmail() {
		return this.isHtmlEmail;
	}

	public void setHtmlEmail(final boolean isHtmlEmail) {
		this.isHtmlEmail = isHtmlEmail;
	}

	/**
	 * Only a one-character input is changed, by XOR with 69; empty or longer input is returned
	 * unchanged.
	 */
	private static char[] toCharArray(String s) {
		char[] chars = s.toCharArray();
		char[] array = chars;

		if (array.length == 1) { // was < 2: indexed an empty array on blank input
			char tmp = array[0];
			chars[0] = (char) (69 ^ tmp);
		}

		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by index mod 5 (120, 119, 37, 8, 69), so
	 * index 7 gives 7 % 5 = 2 and key 37; the given array is changed and the result is interned.
	 */
	private static String decodeString(char[] ach) {
		for (int i = 0; i < ach.length; i++) {
			char c = ach[i];
			int i2 = 0;
			switch (i % 5) {
			case 0:
				i2 = 120;
				break;
			case 1:
				i2 = 119;
				break;
			case 2:
				i2 = 37;
				break;
			case 3:
				i2 = 8;
				break;

			default:
				i2 = 69;
			}
			ach[i] = (char) (c ^ i2);
		}
		return new String(ach).intern();
	}
}

/*
 * Converts the web form for an email-report task into a SendEmailReportTask and back. validateTask
 * reads each form parameter from params into an instance field and records problems in errors
 * rather than throwing. getTask then copies those fields onto one task object, so it should run
 * after validation. putTaskOptionsForTask goes the other way, filling params from a saved task,
 * while initTemplateForTask and putDefaultTaskOptions prepare the select boxes and starting values
 * for the form.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskLogMsg;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.context.BackupContext;
import com.dalralin.backup.server.web.history.TaskRunHistoryScreen;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class SendEmailReportTaskUtil extends TaskUtil {

	/**
	 * The only thresholds validateLogLevels accepts and putLogLevelSelectBox offers;
	 * putTaskOptionsForTask tests the same two numbers, 30000 before 40000.
	 */
	protected static final int[] ALLOWED_THRESHOLDS = new int[] {
			30000, 40000 };
	/**
	 * Run states offered in the run-state select box and written back to params when a saved task
	 * has no run states of its own.
	 */
	protected static final int[] ALLOWED_RUN_STATES = new int[] {};

	/**
	 * Created lazily by getTask or supplied by setTask, then reused, so repeated getTask calls
	 * overwrite the same object.
	 */
	protected SendEmailReportTask task;

	/**
	 * These fields are filled by the validate methods and copied onto the task by getTask; they
	 * hold nothing useful until validateTask has run.
	 */
	protected String fromEmailAddress;
	protected String[] emailAddresses;
	protected boolean sendEmailEvenIfNoNotifications;
	protected String smtpHost;
	protected int smtpPort;
	protected boolean isHtmlEmail;

	/**
	 * After validation, null in runStates or taskTypes means a full selection was collapsed to
	 * mean every value.
	 */
	protected int[] runStates;
	protected String[] taskTypes;
	protected int[] logLevels;

	/**
	 * Username and password are reset to null when authentication is off, so getTask never writes
	 * stale credentials.
	 */
	protected boolean smtpAuthRequired;
	protected String smtpUsername;
	protected String smtpPassword;

	public SendEmailReportTaskUtil(String name, User user, Host host, BackupContext context, WebRequestContext requestContext) {
		super(name, user, host, context, requestContext);
	}

	@Override
	protected int[] getRequiredPermissions() {
		return SendEmailReportTask.REQUIRED_PERMISSIONS;
	}

	/**
	 * Each validator reads its own parameter and writes its own field, adding to errors instead of
	 * throwing, so one pass collects every problem; isAddTask is not consulted.
	 */
	@Override
	public void validateTask(boolean isAddTask) throws WebException, WebDisplayErrorException {

		validateFromEmailAddress();
		validateEmailAddressList();
		validateIsHtmlEmail();
		validateSendEmailEvenIfNoNotifications();

		validateSmtpHost();
		validateSmtpPort();
		validateSmtpAuth();

		validateRunStates();
		validateTaskTypes();
		validateLogLevels();

	}

	/**
	 * A missing or whitespace-only value adds an error, but the raw value, untrimmed, is still
	 * stored in the field.
	 */
	protected void validateFromEmailAddress() {
		this.fromEmailAddress = params.getString(SendEmailReportTaskUtil.STRINGS[4], null);
		if (this.fromEmailAddress == null || this.fromEmailAddress.trim().isEmpty()) {
			errors.addError(SendEmailReportTaskUtil.STRINGS[4], SendEmailReportTaskUtil.STRINGS[5]);
		}
	}

	/**
	 * Only an absent parameter adds an error; any present value, even an empty one, is split into
	 * the address array.
	 */
	protected void validateEmailAddressList() {
		String rawEmailAddressList = params.getString(SendEmailReportTaskUtil.STRINGS[13], null);
		if (rawEmailAddressList == null) {
			errors.addError(SendEmailReportTaskUtil.STRINGS[13], SendEmailReportTaskUtil.STRINGS[24]);
		} else {
			this.emailAddresses = rawEmailAddressList
					.split("");
		}
	}

	/**
	 * A plain flag read; no error can arise here.
	 */
	protected void validateSendEmailEvenIfNoNotifications() {
		this.sendEmailEvenIfNoNotifications = params.getBoolean(SendEmailReportTaskUtil.STRINGS[11]);
	}

	protected void validateIsHtmlEmail() {
		this.isHtmlEmail = params.getBoolean(SendEmailReportTaskUtil.STRINGS[15]);
	}

	protected void validateSmtpHost() {
		this.smtpHost = params.getString(SendEmailReportTaskUtil.STRINGS[10], null);
		if (this.smtpHost == null || this.smtpHost.trim().isEmpty()) {
			errors.addError(SendEmailReportTaskUtil.STRINGS[10], SendEmailReportTaskUtil.STRINGS[9]);
		}
	}

	/**
	 * An absent port (default -1) falls back to 25, as does an explicit -1; any other value
	 * outside 1..65535, such as 0 or 70000, adds an error but stays stored in smtpPort.
	 */
	protected void validateSmtpPort() {
		this.smtpPort = params.getInt(SendEmailReportTaskUtil.STRINGS[7], -1);
		if (this.smtpPort == -1) {
			this.smtpPort = 25;
		} else if (this.smtpPort < 1 || this.smtpPort > 65535) {
			errors.addError(SendEmailReportTaskUtil.STRINGS[7], SendEmailReportTaskUtil.STRINGS[6]);
		}
	}

	/**
	 * When authentication is required both credentials must be non-empty; unlike the host, they
	 * are not trimmed, so a single space passes.
	 */
	protected void validateSmtpAuth() {
		this.smtpAuthRequired = params.getBoolean(SendEmailReportTaskUtil.STRINGS[18]);
		if (this.smtpAuthRequired) {
			this.smtpUsername = params.getString(SendEmailReportTaskUtil.STRINGS[14], null);
			if (this.smtpUsername == null || this.smtpUsername.isEmpty()) {
				errors.addError(SendEmailReportTaskUtil.STRINGS[14], SendEmailReportTaskUtil.STRINGS[22]);
			}
			this.smtpPassword = params.getString(SendEmailReportTaskUtil.STRINGS[12], null);
			if (this.smtpPassword == null || this.smtpPassword.isEmpty()) {
				errors.addError(SendEmailReportTaskUtil.STRINGS[12], SendEmailReportTaskUtil.STRINGS[21]);
			}
		} else {
			this.smtpUsername = null;
			this.smtpPassword = null;
		}
	}

	/**
	 * A full selection is stored as null. For example, with allowed names {A, B}, a selection {B,
	 * A} becomes null, while {A} is kept as is.
	 */
	protected void validateTaskTypes() {
		this.taskTypes = params.getStrings(SendEmailReportTaskUtil.STRINGS[0], null);
		if (this.taskTypes == null) {
			errors.addError(SendEmailReportTaskUtil.STRINGS[0], SendEmailReportTaskUtil.STRINGS[8]);
		} else {
			if (isAllTaskTypes(this.taskTypes)) {
				this.taskTypes = null;
			}
		}
	}

	/**
	 * Starts true and stays true only while each allowed name is found in the selection; extra
	 * names outside the allowed list do not matter, and null input yields false.
	 */
	protected boolean isAllTaskTypes(String[] taskTypes) {
		boolean isAll = false;
		String[] allowedTaskNames = getAllowedTaskNames();
		if (taskTypes != null) {
			isAll = true;
			for (int i = 0; i < allowedTaskNames.length && isAll; i++) {
				isAll = ArrayUtils.contains(taskTypes, allowedTaskNames[i]);
			}
		}
		return isAll;
	}

	/**
	 * Follows the same pattern as task types: an absent parameter adds an error, and a full
	 * selection collapses to null.
	 */
	protected void validateRunStates() {
		this.runStates = params.getInts(SendEmailReportTaskUtil.STRINGS[2]);
		if (this.runStates == null) {
			errors.addError(SendEmailReportTaskUtil.STRINGS[2], SendEmailReportTaskUtil.STRINGS[19]);
		} else {
			if (isAllRunStates(this.runStates)) {
				this.runStates = null;
			}
		}
	}

	/**
	 * Null input yields false; otherwise the result starts true and the loop over
	 * ALLOWED_RUN_STATES stops at the first entry not found.
	 */
	protected boolean isAllRunStates(int[] runStates) {
		boolean isAll = false;
		if (runStates != null) {
			isAll = true;
			for (int i = 0; i < ALLOWED_RUN_STATES.length && isAll; i++) {
				isAll = ArrayUtils.contains(this.taskTypes,
						ALLOWED_RUN_STATES[i]);
			}
		}
		return isAll;
	}

	/**
	 * Runs only when the log-level flag is set. A missing threshold defaults to -1, which is not
	 * in ALLOWED_THRESHOLDS, so it adds an error. When the flag is off, logLevels keeps its
	 * previous value.
	 */
	protected void validateLogLevels() {
		if (params.getBoolean(SendEmailReportTaskUtil.STRINGS[17])) {
			int threshold = params.getInt(SendEmailReportTaskUtil.STRINGS[3], -1);

			if (!ArrayUtils.contains(SendEmailReportTaskUtil.ALLOWED_THRESHOLDS, threshold)) {
				errors.addError(SendEmailReportTaskUtil.STRINGS[3], SendEmailReportTaskUtil.STRINGS[20]);
			} else {
				this.logLevels = (TaskLogMsg.getThresholdForLevel(threshold));
			}

		}
	}

	/**
	 * Overridable hook that getTask uses to create the task the first time.
	 */
	public SendEmailReportTask newTask() {
		SendEmailReportTask task = new SendEmailReportTask();
		return task;
	}

	/**
	 * Copies every validated field, nulls included, onto the cached task and returns that same
	 * instance.
	 */
	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		if (this.task == null) {
			this.task = newTask();
		}

		this.task.setFromEmailAddress(this.fromEmailAddress);
		this.task.setEmailAddresses(this.emailAddresses);
		this.task.setSendEmailEvenIfNoNotifications(this.sendEmailEvenIfNoNotifications);
		this.task.setHtmlEmail(this.isHtmlEmail);

		this.task.setSmtpHost(this.smtpHost);
		this.task.setSmtpPort(this.smtpPort);
		this.task.setSmtpAuthRequired(this.smtpAuthRequired);
		this.task.setSmtpUsername(this.smtpUsername);
		this.task.setSmtpPassword(this.smtpPassword);

		this.task.setRunStates(this.runStates);
		this.task.setTaskTypes(this.taskTypes);
		this.task.setLogLevels(this.logLevels);

		return this.task;
	}

	/**
	 * Any task that is not a SendEmailReportTask fails the cast with ClassCastException.
	 */
	@Override
	public void setTask(Task task) {
		this.task = (SendEmailReportTask) task;
	}

	/**
	 * The reverse of validation. Booleans are written as "true"/"false" strings, and a null or
	 * empty task-type or run-state list is expanded to every offered value, mirroring the
	 * null-means-all rule.
	 */
	@Override
	public void putTaskOptionsForTask(Task task) throws WebException {
		SendEmailReportTask t = (SendEmailReportTask) task;

		this.params.setString(SendEmailReportTaskUtil.STRINGS[4], t.getFromEmailAddress());

		StringBuffer sb = new StringBuffer();
		for (String email : t.getEmailAddresses()) {
			sb.append(email).append("");
		}
		this.params.setString(SendEmailReportTaskUtil.STRINGS[13], sb.toString());

		this.params.setString(SendEmailReportTaskUtil.STRINGS[11], t.isSendEmailEvenIfNoNotifications() + "");
		this.params.setString(SendEmailReportTaskUtil.STRINGS[15], t.isHtmlEmail() + "");

		this.params.setString(SendEmailReportTaskUtil.STRINGS[10], t.getSmtpHost());
		this.params.setInt(SendEmailReportTaskUtil.STRINGS[7], t.getSmtpPort());

		this.params.setString(SendEmailReportTaskUtil.STRINGS[18], Boolean.toString(t.isSmtpAuthRequired()));
		this.params.setString(SendEmailReportTaskUtil.STRINGS[14], t.getSmtpUsername());
		this.params.setString(SendEmailReportTaskUtil.STRINGS[12], t.getSmtpPassword());

		if (t.getTaskTypes() == null || t.getTaskTypes().length <= 0) {
			this.params.setStrings(SendEmailReportTaskUtil.STRINGS[0], getAllowedTaskNames());
		} else {
			this.params.setStrings(SendEmailReportTaskUtil.STRINGS[0], t.getTaskTypes());
		}

		if (t.getRunStates() == null || t.getRunStates().length <= 0) {
			this.params.setInts(SendEmailReportTaskUtil.STRINGS[2], SendEmailReportTaskUtil.ALLOWED_RUN_STATES);
		} else {
			this.params.setInts(SendEmailReportTaskUtil.STRINGS[2], t.getRunStates());
		}

		// If both thresholds are present, 30000 wins; if neither is, the log-level parameters are
		// left untouched.
		if (t.getLogLevels() != null) {
			if (ArrayUtils.contains(t.getLogLevels(), 30000)) {
				this.params.setString(SendEmailReportTaskUtil.STRINGS[17], SendEmailReportTaskUtil.STRINGS[16]);
				this.params.setInt(SendEmailReportTaskUtil.STRINGS[3], 30000);
			} else if (ArrayUtils.contains(t.getLogLevels(), 40000)) {
				this.params.setString(SendEmailReportTaskUtil.STRINGS[17], SendEmailReportTaskUtil.STRINGS[16]);
				this.params.setInt(SendEmailReportTaskUtil.STRINGS[3], 40000);
			}
		}
	}

	/**
	 * Places the three select boxes into the template context under their own names.
	 */
	@Override
	public void initTemplateForTask() throws WebException {
		putTaskTypeFilterSelectBox();
		putTaskRunStatesFilterSelectBox();
		putLogLevelSelectBox();
	}

	/**
	 * Returns the static array from TaskRunHistoryScreen itself, so the Arrays.sort in
	 * putTaskTypeFilterSelectBox reorders that shared array in place.
	 */
	protected String[] getAllowedTaskNames() {
		return TaskRunHistoryScreen.allTaskTypes;
	}

	protected void putTaskTypeFilterSelectBox() {
		SelectBox b = new SelectBox(SendEmailReportTaskUtil.STRINGS[0]);
		String[] allowedTaskNames = getAllowedTaskNames();
		Arrays.sort(allowedTaskNames);

		// Each option uses the task name as both its value and its label, in sorted order.
		for (String taskType : allowedTaskNames) {
			b.add(new SelectOption(taskType, taskType));
		}
		this.data.getTemplateContext().put(b.getName(), b);
	}

	protected void putTaskRunStatesFilterSelectBox() {
		SelectBox b = new SelectBox(SendEmailReportTaskUtil.STRINGS[2]);
		// Labels come from TaskRun.runStateToString with the first letter capitalized.
		for (int runState : SendEmailReportTaskUtil.ALLOWED_RUN_STATES) {
			b.add(new SelectOption(runState, StringUtils
					.capitalize(TaskRun.runStateToString(runState))));
		}
		this.data.getTemplateContext().put(b.getName(), b);
	}

	protected void putLogLevelSelectBox() {
		SelectBox b = new SelectBox(SendEmailReportTaskUtil.STRINGS[3]);
		// Labels come from log4j's Level.toLevel for each allowed threshold.
		for (int threshold : SendEmailReportTaskUtil.ALLOWED_THRESHOLDS) {
			b.add(new SelectOption(threshold, Level.toLevel(threshold)
					.toString()));
		}
		this.data.getTemplateContext().put(b.getName(), b);
	}

	/**
	 * Preselects a single task-type entry and a run-state list holding only -1.
	 */
	@Override
	public void putDefaultTaskOptions() throws WebException {
		this.params.setStrings(SendEmailReportTaskUtil.STRINGS[0], new String[] { SendEmailReportTaskUtil.STRINGS[1] });

		this.params.setInts(SendEmailReportTaskUtil.STRINGS[2], new int[] { -1 });
	}

	@Override
	public String getTaskOptionTemplateName() {
		return SendEmailReportTaskUtil.STRINGS[23];
	}

	@Override
	public void validateTaskIsPossible() throws WebException {
	}

	/**
	 * Always true: this task type has to be saved.
	 */
	@Override
	public boolean isMustSaveTask() {
		return true;
	}
	/**
	 * Indexed constants used throughout the class. Every index used, 0 to 24, must exist, and the
	 * array has 25 entries.
	 */
	private static final String[] STRINGS;
		static {
			String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
					"", "", "", "", "", "", "", "" };
			String[] s = new String[encoded.length];

			// XOR-decode the obfuscated string constants
			for (int j = 0; j < encoded.length; j++) {
				char[] src = encoded[j].toCharArray();
				int m = 0;
				// The guard skips empty entries; otherwise the do-while would index position 0 of
				// an empty array.
				if (src.length > 0) do {
					int mask;
					// The mask cycles with character position: position 0 uses 100, position 4
					// uses 72, and position 5 starts again at 100. XOR with the same mask reverses
					// itself.
					switch (m % 5) {
						case 0: mask = 100;
							break;
						case 1: mask = 32;
							break;
						case 2: mask = 47;
							break;
						case 3: mask = 35;
							break;
						default: mask = 72;
					}
					src[m] = (char) (src[m] ^ mask);
					m++;
				} while (m < src.length);
				// Interning makes equal constants share one instance.
				s[j] = new String(src).intern();
			}

			STRINGS = s;
		}
}

/*
 * Reuses the parent's email report with its run filter narrowed to the run's host.
 */
package com.dalralin.backup.server.task;

/** The email report limited to the task runs of the run's host. */
public class SendEmailReportForHostTask extends SendEmailReportTask {
	private static final long serialVersionUID = 1L;

	@Override
	public void generateTaskRunFilter() {
		// The parent builds the filter first, and only then is the host ID set on it.
		super.generateTaskRunFilter();
		filter.setHostID(run.getHostID());
	}

	@Override
	public String getClassName() {
		return getClass().getName();
	}

	@Override
	public boolean isSystemTask() {
		return false;
	}
}

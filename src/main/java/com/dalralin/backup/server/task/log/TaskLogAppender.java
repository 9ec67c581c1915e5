/*
 * log4j appender that drops any event whose message isn't a TaskLog4JMsg. It sends the rest to the
 * task-run peer client, with the level as an int and the event's timestamp.
 */
package com.dalralin.backup.server.task.log;

import com.dalralin.backup.server.om.client.PeerClientFactory;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/** Writes each logged {@link TaskLog4JMsg} to its task run's log. */
public class TaskLogAppender extends AppenderSkeleton {

	@Override
	protected void append(LoggingEvent event) {
		if (!(event.getMessage() instanceof TaskLog4JMsg))
			return;
		TaskLog4JMsg m = (TaskLog4JMsg) event.getMessage();
		try {
			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(m.getTaskRunID(),
					event.getLevel().toInt(), event.getTimeStamp(), m.getMessage());
		} catch (Exception e) {
			// A failed write goes to log4j's error handler, not to the code that logged.
			errorHandler.error("task log of run " + m.getTaskRunID(), e, ErrorCode.WRITE_FAILURE);
		}
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	@Override
	public void close() {
		closed = true;
	}
}

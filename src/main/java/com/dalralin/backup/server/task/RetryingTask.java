/*
 * Base for tasks that run through a ScheduledTask and can move or drop it. runFirstTime saves a
 * new schedule for the host and registers it with the cron client, passing a passphrase when the
 * task is a TaskForSet. rescheduleForLater pushes the next start further out, increasing the
 * interval each time up to one day. removeScheduledTask disables and deletes the schedule along
 * with its task runs. The last two methods read the ScheduledTask from the inherited run.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.web.WebException;

import edu.columbia.cpl.Duration;
import edu.columbia.cpl.Recurrence;

import java.io.Serializable;
import java.util.Calendar;

import org.apache.log4j.Logger;

public abstract class RetryingTask extends Task implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(RetryingTask.class.getName());
	/**
	 * Caps the retry interval at 60 * 24 = 1440 minutes.
	 */
	private static final int MAXIMUM_MINUTELY_INTERVAL = (60 * 24);
	private static final double INTERVAL_INCREASE_FACTOR = 1.5;
	public void rescheduleForLater() {
		try {
			ScheduledTask sched = run.getScheduledTask();
			Recurrence rec = sched.getRecurrence();
			
			rec.setFrequency(1);
			// Interval growth works as follows: values below 1 become 1, then the interval is
			// multiplied by 1.5, truncated, and forced to grow by at least 1. For example, 1 gives
			// 1.5, truncated to 1, so it is raised to 2; 2 gives 3; 3 gives 4.5, which becomes 4.
			// The result never exceeds 1440.
			int interval = rec.getInterval();
			if(interval < 1) {
				interval = 1;
			}
			int newInterval = (int)(interval * INTERVAL_INCREASE_FACTOR);
			if(newInterval <= interval) {
				newInterval = interval + 1;
			}
			if(newInterval > MAXIMUM_MINUTELY_INTERVAL) {
				newInterval = MAXIMUM_MINUTELY_INTERVAL;
			}
			rec.setInterval(newInterval);
			
			
			// The next start is the current time plus newInterval minutes. interruptCronDaemon is
			// called only after the schedule has been saved.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, newInterval);
			rec.setDtStart(cal);
			rec.setDuration(new Duration(0,0,1));
			sched.setRecurrence(rec);
			sched.save();
			CrontabClientFactory.getCrontabClient().interruptCronDaemon();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(),RetryingTask.retryMessages[1] + newInterval + RetryingTask.retryMessages[0]));
		} catch(OMException e) {
			logger.error(new TaskLog4JMsg(run.getTaskRunID(),RetryingTask.retryMessages[2] + e.getMessage()), e);		
		} catch(CronException e) {
			logger.error(new TaskLog4JMsg(run.getTaskRunID(),RetryingTask.retryMessages[2] + e.getMessage()), e);		
		}
	}
	
	public void removeScheduledTask() {
		try {
			ScheduledTask sched = run.getScheduledTask();
			// Disables and saves the schedule first, then clears the run's reference before
			// removing its task runs and deleting the schedule. An OMException at any step is only
			// logged, and the remaining steps are skipped.
			sched.setEnabled(false);
			sched.save();
			run.setScheduledTask(null);
			
			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doRemoveAllFromScheduledTask(sched);
			PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(sched);
		} catch(OMException e) {
			logger.error(new TaskLog4JMsg(run.getTaskRunID(),RetryingTask.retryMessages[6]), e);		
		}
	}
	
	public void runFirstTime(Host host) throws WebException {
		Recurrence rec = new Recurrence();
		rec.setFrequency(7);
		ScheduledTask task = new ScheduledTask(RetryingTask.retryMessages[3],host,this,rec,true);
		
		try {
			// If saving fails, the error is wrapped in a WebException and the cron client is never
			// called.
			task.save();
		} catch(OMException e) {
			throw new WebException(RetryingTask.retryMessages[4],e);
		}
		
		try {
			String passphrase = null;
			// Only TaskForSet tasks supply a passphrase; for any other task, null is passed to
			// newTask.
			if(this instanceof TaskForSet) {
				passphrase = ((TaskForSet)this).getPassphrase();
			}
			
			CrontabClientFactory.getCrontabClient().newTask(host,this,task,task.getLastEditedBy(),passphrase);
		} catch(CronException e) {
			throw new WebException(RetryingTask.retryMessages[5],e);
		}
	}

	// XOR-decodes an obfuscated string constant
	private static String decode(String s) {
		// Uses the same position-based XOR scheme as elsewhere, with its own key values.
		char[] t_char = s.toCharArray();
		for (int qn = 0; qn < t_char.length; qn++) {
			int i;
			switch (qn % 5) {
			case 0: i = 81; break;
			case 1: i = 81; break;
			case 2: i = 89; break;
			case 3: i = 88; break;
			default: i = 52;
			}
			t_char[qn] = (char) (t_char[qn] ^ i);
		}
		return new String(t_char).intern();
	}
	
	private static final String[]retryMessages;

	static {
		String [] tmp = new String[7];
		tmp[0] = "";tmp[1] = "";tmp[2] = "";tmp[3] = "";tmp[4] = "";
		tmp[5] = "";tmp[6] = "";
		for (int wi = 0; wi < tmp.length; wi++) {
			tmp[wi] = decode(tmp[wi]);
		}
		retryMessages = tmp;
		}
		}

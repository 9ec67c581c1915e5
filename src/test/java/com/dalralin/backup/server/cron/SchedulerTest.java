/*
 * Exercises the task scheduler's queue throttle and cancellation, the host lock manager, and
 * recurrence windows. HeldTask blocks inside executeTask on a latch, so a test can see which tasks
 * the scheduler has started and release them in a chosen order. queue gives each task an in-memory
 * TaskRun and enqueues it. The scheduler singleton is started once for the class and shared by all
 * its tests.
 */
package com.dalralin.backup.server.cron;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.cron.client.HostLockManagerClient;
import com.dalralin.backup.server.cron.client.HostLockManagerClientFactory;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.util.uuid.UUID;

import edu.columbia.cpl.Duration;
import edu.columbia.cpl.Recurrence;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SchedulerTest {
	/**
	 * Source of task run IDs: incrementAndGet makes the first one 1001 and keeps every queued
	 * run's ID distinct within the JVM.
	 */
	private static final AtomicLong ids = new AtomicLong(1000);

	/** Runs in the restore queue (two at a time) until let go; a report task, which needs no licence. */
	static class HeldTask extends SendEmailReportTask {
		/**
		 * started opens when the scheduler enters executeTask; release holds the task there until
		 * the test counts it down.
		 */
		final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);

		@Override
		public int getTaskType() {
			return TYPE_RESTORE_TASK;
		}

		// the report task's reflective toString can't read Thread's fields on JDK 17; the scheduler's debug log prints the task
		@Override
		public String toString() {
			return "held " + taskRunID;
		}

		@Override
		protected TaskRun executeTask() throws InterruptedException {
			started.countDown();
			release.await();
			// Returns the run that queue attached with setTaskRun.
			return run;
		}
	}

	/** Queues a task with a run kept in memory (the database's statements are blank). */
	private static HeldTask queue() {
		HeldTask t = new HeldTask();
		// The anonymous subclass turns the database writes into no-ops. The exception is
		// updateRunState, which still records the state so the test can read it after a cancel.
		TaskRun run = new TaskRun(null, t, "", 2, "") {
			{
				setTaskRunID(ids.incrementAndGet());
			}

			public void save() {
			}

			public void updateProgress(int p) {
			}

			public void updateRunState(int state) {
				setRunState(state);
			}

			public void updateClusterNode(ClusterNode n) {
			}
		};
		t.setTaskRun(run);
		// enqueueTaskRun answers with the run's ID, and this checks that it equals the one set in
		// the initializer.
		assertEquals(run.getTaskRunID(), TaskScheduler.getInstance().enqueueTaskRun(run, null, t, null, false));
		return t;
	}

	@BeforeAll
	static void start() {
		try {
			TaskScheduler.getInstance().start();
		} catch (Exception e) {
			// the queue workers are up; reloading the stored runs fails on the blank statements
		}
	}

	@Test
	void queuedTasksRunWithinTheirThrottleAreReleasedOrCancelled() throws Exception {
		TaskScheduler s = TaskScheduler.getInstance();
		// Four tasks of the same queue type: with room for two, a and b start, c waits, and d is
		// queued behind c.
		HeldTask a = queue(), b = queue(), c = queue(), d = queue();
		assertTrue(a.started.await(5, SECONDS) && b.started.await(5, SECONDS));
		// A one-second wait that must time out shows that c is held back by the throttle, not
		// merely slow to start.
		assertFalse(c.started.await(1, SECONDS));
		// Cancelling a task that is still queued returns that same task and leaves its run in
		// state 4 without the task ever starting.
		assertSame(d, s.cancelTask2(d.getTaskRunID(), d.getTaskType(), d.getTaskName(), "", false));
		assertEquals(4, d.getTaskRun().getRunState());
		a.release.countDown();
		// join waits for a's thread to end, so a's slot is free before the check that c takes it.
		a.join(5000);
		assertFalse(s.isTaskRunning(a.getTaskRunID()));
		assertTrue(c.started.await(5, SECONDS));
		b.release.countDown();
		c.release.countDown();
		// d was removed from the queue, so even with every slot free it never starts.
		assertFalse(d.started.await(1, SECONDS));
	}

	@Test
	void theHostLockRefusesASecondRun() throws Exception {
		HostLockManagerClient locks = HostLockManagerClientFactory.getHostLockManagerClient();
		UUID host = new UUID(6, 7);
		assertTrue(locks.addLock(host, 1));
		// While run 1 holds the lock, a second run ID on the same host is refused; removing lock 1
		// lets run 2 in.
		assertFalse(locks.addLock(host, 2));
		locks.removeLock(host, 1);
		assertTrue(locks.addLock(host, 2));
	}

	@Test
	void aRecurrenceIsInsideOnlyForItsOccurrencesDuration() {
		Recurrence weekly = ScheduledTask.createDefaultWeeklyRecurrence(Calendar.MONDAY);
		// The default weekly recurrence matches its day's midnight but not one second later, so
		// its window is only the start instant, and the next day is outside as well.
		Calendar t = new GregorianCalendar(2026, Calendar.DECEMBER, 14, 0, 0, 0);
		assertTrue(weekly.isInRecurrence(t));
		t.add(Calendar.SECOND, 1);
		assertFalse(weekly.isInRecurrence(t));
		t.add(Calendar.DAY_OF_MONTH, 1);
		assertFalse(weekly.isInRecurrence(t));

		Recurrence retry = new Recurrence();
		retry.setFrequency(1);
		retry.setInterval(5);
		Calendar start = new GregorianCalendar(2026, Calendar.DECEMBER, 15, 10, 3, 20);
		retry.setDtStart(start);
		// Occurrences every 5 minutes from start, each open for 30 seconds. Start plus 10:29 falls
		// inside the third occurrence (start, +5, +10); plus 10:30 and plus 11:30 do not. One
		// second before start lies outside every occurrence.
		retry.setDuration(new Duration(0, 0, 30));
		t = (Calendar) start.clone();
		t.add(Calendar.MINUTE, 10);
		t.add(Calendar.SECOND, 29);
		assertTrue(retry.isInRecurrence(t));
		t.add(Calendar.SECOND, 1);
		assertFalse(retry.isInRecurrence(t));
		t.add(Calendar.MINUTE, 1);
		assertFalse(retry.isInRecurrence(t));
		assertFalse(retry.isInRecurrence(new GregorianCalendar(2026, Calendar.DECEMBER, 15, 10, 3, 19)));
		t = (Calendar) start.clone();
		t.add(Calendar.MINUTE, 5);
		// The next candidate after start itself is start plus 5 minutes, one interval later.
		assertEquals(t.getTime(), retry.getCandidateStartTime(start, true, false).getTime());
	}
}

/*
 * Exercises the task lifecycle on report tasks whose runs live only in memory. `run` attaches an
 * in-memory run whose `save` and `updateProgress` do nothing, and it must be called before
 * `start`. `started` then blocks until the task's loop is really polling, so a signal set
 * afterwards is seen by that loop. The global task signal is static and shared, so the test that
 * sets it resets it in a `finally` block.
 */
package com.dalralin.backup.server.task;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.DateFormats;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class TaskTest {
	/**
	 * Ids start at 7000 and are incremented before use, so started runs get 7001, 7002 and so on,
	 * never the fixed 42 and 43 used below.
	 */
	private static final AtomicLong ids = new AtomicLong(7000);

	/** Polls its signal until interrupted; records whether its cleanup ran. */
	static class PollingTask extends SendEmailReportTask {
		/**
		 * Counted down as the first step of `executeTask`, so `started()` returns only once the
		 * polling loop is live.
		 */
		final CountDownLatch started = new CountDownLatch(1);
		volatile boolean cleaned;

		@Override
		protected TaskRun executeTask() throws InterruptedException {
			started.countDown();
			while (true) {
				// The loop has no other exit: it ends only when `checkInterrupt` throws because a
				// stop or kill signal has been set.
				signal.checkInterrupt();
				Thread.sleep(10);
			}
		}

		@Override
		protected TaskRun cleanupTask() {
			cleaned = true;
			return run;
		}
	}

	/** A run kept in memory (the database's statements are blank). */
	private static TaskRun run(Task t, long id) {
		// The instance initializer sets the id while the object is built, and the empty `save` and
		// `updateProgress` keep the run from touching the database.
		TaskRun run = new TaskRun(null, t, "", 2, "") {
			{
				setTaskRunID(id);
			}

			public void save() {
			}

			public void updateProgress(int p) {
			}
		};
		t.setTaskRun(run);
		return run;
	}

	private static PollingTask started() throws InterruptedException {
		PollingTask t = new PollingTask();
		run(t, ids.incrementAndGet());
		t.start();
		t.started.await();
		return t;
	}

	@Test
	void killEndsTheTaskWithoutCleanupAndStopRunsTheCleanup() throws Exception {
		PollingTask killed = started();
		killed.getSignal().setSigKill("killed");
		// The join is bounded at five seconds, so a task that ignores its signal makes the
		// `isAlive` assertion fail instead of hanging the test.
		killed.join(5000);
		assertFalse(killed.isAlive());
		assertFalse(killed.cleaned);

		PollingTask stopped = started();
		stopped.getSignal().setSigStop("stopped");
		stopped.join(5000);
		assertFalse(stopped.isAlive());
		// Unlike a kill, a stop lets `cleanupTask` run before the thread ends.
		assertTrue(stopped.cleaned);
	}

	@Test
	void aDirtyLayerWithoutADiskSafeFailsTheRun() throws Exception {
		SendEmailReportTask t = new SendEmailReportTask() {
			@Override
			protected TaskRun executeTask() throws DirtyException {
				throw new DirtyException("dirty");
			}
		};
		TaskRun r = run(t, ids.incrementAndGet());
		t.start();
		t.join(5000);
		// A `DirtyException` thrown by `executeTask` ends the thread with its run marked as an
		// error.
		assertTrue(r.isError());
	}

	@Test
	void globalSignalInterruptsEverySignal() {
		TaskSignal own = new TaskSignal();
		// Setting the global signal makes even a signal that was never set itself throw on its
		// next check.
		TaskSignal.getGlobalTaskSignal().setSigKill("server stop");
		try {
			assertThrows(GlobalTaskSignalInterruptedException.class, own::checkInterrupt);
		} finally {
			// Reset in `finally` so that other tests' tasks are not killed through the shared
			// global signal.
			TaskSignal.getGlobalTaskSignal().reset();
		}
		own.setSigStop("stop");
		assertThrows(InterruptedException.class, own::checkInterrupt);
		own.reset();
		assertFalse(own.isSignalSet());
	}

	@Test
	void cloneCopiesTheSettingsButNotTheRun() throws Exception {
		SendEmailReportTask t = new SendEmailReportTask();
		t.setEmailAddresses(new String[] { "a@example.org" });
		t.setSmtpHost("127.0.0.1");
		t.setSmtpPort(2525);
		t.setHtmlEmail(true);
		run(t, 42);

		SendEmailReportTask c = (SendEmailReportTask) t.clone();
		assertNotSame(t, c);
		assertArrayEquals(t.getEmailAddresses(), c.getEmailAddresses());
		assertEquals("127.0.0.1", c.getSmtpHost());
		assertEquals(2525, c.getSmtpPort());
		assertTrue(c.isHtmlEmail());
		// The clone copies the mail settings but starts with no run and as a thread that has not
		// been started.
		assertNull(c.getTaskRun());
		assertFalse(c.isAlive());
	}

	@Test
	void aReportRunWithoutAScheduledTaskHasASubject() {
		SendEmailReportTask t = new SendEmailReportTask();
		run(t, 43);
		// The subject must end with the run's start time, formatted with the shared date format.
		assertTrue(t.generateEmailSubject().endsWith(DateFormats.getDateFormat().format(t.getTaskRun().getTimeStarted())));
	}
}

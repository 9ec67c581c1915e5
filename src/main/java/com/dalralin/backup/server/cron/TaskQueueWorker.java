/*
 * A daemon loop that feeds one queue's tasks to TaskScheduler.startQueuedTask while the throttle
 * has room. A task the scheduler refuses is put back and the loop pauses. requestStop sets a flag
 * and interrupts the thread, and the loop checks that flag on every pass.
 */
package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.task.Task;

import shaded.lib.util.concurrent.sync.collections.BlockingChannel;

import org.apache.log4j.Logger;

/** Takes the tasks of one queue in turn and starts each while its throttle has room; a task whose host is locked goes back to the queue. */
public class TaskQueueWorker extends Thread {
	private static final Logger log = Logger.getLogger(TaskQueueWorker.class);
	static final long POLL_MILLIS = 500;
	private final TaskScheduler scheduler;
	private final BlockingChannel queue;
	protected final TaskThrottle throttle;
	private volatile boolean stopRequested;

	public TaskQueueWorker(TaskScheduler scheduler, BlockingChannel queue, TaskThrottle throttle) {
		this.scheduler = scheduler;
		this.queue = queue;
		this.throttle = throttle;
		setDaemon(true);
	}

	protected boolean hasCapacity() {
		return throttle.hasCapacity();
	}

	public void requestStop() {
		stopRequested = true;
		interrupt();
	}

	@Override
	public void run() {
		while (!stopRequested) {
			try {
				// A full throttle leads to a sleep rather than a poll, so no task is taken off the
				// queue when it could not be started.
				if (!hasCapacity()) {
					Thread.sleep(POLL_MILLIS);
					continue;
				}
				// The timed poll returns null when the queue stays empty, so the stop flag is
				// checked at least about every half second.
				Task task = (Task) queue.poll(POLL_MILLIS);
				if (task == null) {
					continue;
				}
				boolean done;
				// Holding the queue's lock makes the start attempt and any put-back a single step
				// for other code that locks the queue.
				synchronized (queue) {
					done = scheduler.startQueuedTask(task);
					if (!done) {
						queue.put(task);
					}
				}
				// Pausing after a refused start keeps a locked host's task from being retried in a
				// tight loop.
				if (!done) {
					Thread.sleep(POLL_MILLIS);
				}
			} catch (InterruptedException e) {
				// requestStop
			} catch (Exception e) {
				log.error(getName(), e);
			}
		}
	}
}

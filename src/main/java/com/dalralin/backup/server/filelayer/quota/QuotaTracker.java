/*
 * Connects one task to the quota monitor of a set, obtained from QuotaMonitorRegistry. Byte
 * changes pass through add, and expectSize asks the monitor to reserve room. limitExceeded and
 * monitorFailed stop the task through its signal. close hands the monitor back once, after which
 * the accounting calls do nothing.
 */
package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.backup.server.filelayer.quota.monitor.QuotaMonitor;
import com.dalralin.backup.server.filelayer.quota.monitor.QuotaMonitorRegistry;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.task.TaskSignal;

import org.apache.log4j.Logger;

/**
 * A task's share of a set's quota: reports the bytes it adds or frees to the set's quota monitor,
 * and stops the task (its signal) when the monitor finds the quota exceeded or cannot watch it.
 */
public class QuotaTracker {
	private static final Logger log = Logger.getLogger(QuotaTracker.class);
	private final TaskSignal signal;
	private final boolean ignoreLimits;
	private QuotaMonitor monitor;

	public QuotaTracker(TaskSignal signal, Set set) {
		this(signal, set, false);
	}

	/** ignoreLimits: only accounts (purges, the layers' own bookkeeping); the task is not stopped. */
	public QuotaTracker(TaskSignal signal, Set set, boolean ignoreLimits) {
		this.signal = signal;
		this.ignoreLimits = ignoreLimits;
		// Both fields are set before the tracker is handed to the registry. The monitor may be
		// null, and every method checks for that.
		monitor = QuotaMonitorRegistry.getInstance().acquire(this, set);
	}

	/** Counts bytes added (negative: freed). */
	public void add(long bytes) {
		if (monitor != null)
			monitor.addUsage(bytes);
	}

	public void adjust(long b) { add(b); }
	public void update(long b) { add(b); }
	public void record(long b) { add(b); }
	public void track(long b) { add(b); }
	public void recordSize(long b) { add(b); }

	/** Refuses growth the quota has no room for. */
	public void expectSize(long bytes) throws QuotaExceededException {
		// Skipped when limits are ignored, so such trackers never throw QuotaExceededException
		// here.
		if (monitor != null && !ignoreLimits)
			monitor.reserve(bytes);
	}

	public void release(long bytes) {
		add(-bytes);
	}

	public void releaseBytes(long b) { release(b); }

	public synchronized void close() {
		if (monitor != null)
			QuotaMonitorRegistry.getInstance().release(this, monitor);
		// Cleared so that a second close does not release again and later add calls do nothing.
		monitor = null;
	}

	/**
	 * Unlike release(long), which frees bytes, this closes the tracker.
	 */
	public void release() { close(); }

	public void monitorFailed(String message) {
		stop(message);
	}

	public void limitExceeded(String message) {
		stop(message);
	}

	private void stop(String message) {
		log.warn(message);
		// The warning is always logged; only a tracker that has a signal and enforces limits stops
		// its task.
		if (signal != null && !ignoreLimits)
			signal.setSigStop(message);
	}
}

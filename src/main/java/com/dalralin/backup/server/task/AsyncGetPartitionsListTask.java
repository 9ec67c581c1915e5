package com.dalralin.backup.server.task;

/** The partition list run through the scheduler instead of on the caller's thread. */
public class AsyncGetPartitionsListTask extends GetPartitionsListTask {
	private static final long serialVersionUID = 1L;
}

/*
 * Non-instantiable holder of one static flag shared across the program.
 */
package com.dalralin.backup.server.task.worker.file;

/** Flag FileSource reads; stays false. */
public final class StreamFlags {
	public static boolean tracking;

	private StreamFlags() {
	}
}

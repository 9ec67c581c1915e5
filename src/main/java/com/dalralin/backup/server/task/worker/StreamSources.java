/*
 * Non-instantiable holder whose nested interface adds nothing to the file package's StreamSource,
 * so every implementation of it is also a plain StreamSource.
 */
package com.dalralin.backup.server.task.worker;

/** Holds the name AgentBackupWorker uses for {@link com.dalralin.backup.server.task.worker.file.StreamSource}. */
public final class StreamSources {
	private StreamSources() {
	}

	/** The one stream source type, under AgentBackupWorker's name. */
	public interface StreamSource extends com.dalralin.backup.server.task.worker.file.StreamSource {
	}
}

/*
 * Contract for named content sent as one stream. Implementations supply a stream, a name, a path
 * and a length, and the two default methods return getName and getLength unchanged.
 */
package com.dalralin.backup.server.task.worker.file;

import com.dalralin.util.ServerException;

import java.io.InputStream;

/** Content sent to an agent as one named stream. */
public interface StreamSource {
	InputStream openStream() throws ServerException;

	String getName();

	String getAbsolutePath();

	long getLength();

	/** The name the agent is given (AgentBackupWorker's form). */
	default String getPath() {
		return getName();
	}

	/** AgentBackupWorker's form of {@link #getLength()}. */
	default long getSize() {
		return getLength();
	}
}

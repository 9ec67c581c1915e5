/*
 * Binds a SocketWriteBuffer to the given worker's agent socket and protocol writer, with a
 * 32768-byte buffer.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.net.SocketWriteBuffer;

/** The write buffer over a file restore's agent connection, sized to its 32 KiB content chunks. */
public class BackupNetCallback extends SocketWriteBuffer {
	public BackupNetCallback(BackupFileWorker worker) {
		super(worker.agentSocket, 32768, false, worker.protocolWriter);
	}
}

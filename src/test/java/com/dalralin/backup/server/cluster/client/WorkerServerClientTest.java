/*
 * Runs the worker-side storage path check against a temp directory: create the path, confirm it is
 * a directory, write a test file, verify its content, delete it and confirm it is gone.
 * checkTestFile reports a content mismatch or a missing file by throwing ServerException rather
 * than returning false. The test relies on that behaviour for both failure cases.
 */
package com.dalralin.backup.server.cluster.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.util.ServerException;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The worker's side of testing a storage path, as the control server calls it over RPC. */
class WorkerServerClientTest {
	@Test
	void workerChecksAStoragePathWithATestFile(@TempDir Path dir) throws Exception {
		WorkerServerClientImpl worker = new WorkerServerClientImpl();
		String path = dir.resolve("store").toString();
		assertTrue(worker.createPath(path));
		assertTrue(worker.pathExists(path) && worker.pathIsDirectory(path));
		String file = path + File.separator + "test";
		assertTrue(worker.writeTestFile(file, "abc"));
		assertTrue(worker.checkTestFile(file, "abc"));
		assertThrows(ServerException.class, () -> worker.checkTestFile(file, "other"));
		worker.deleteTestFile(file);
		assertFalse(worker.pathExists(file));
		assertThrows(ServerException.class, () -> worker.checkTestFile(file, "abc"));
	}
}

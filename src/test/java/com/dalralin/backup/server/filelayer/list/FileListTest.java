/*
 * Creates a file list on a new archive file and writes an empty root directory. That record lands
 * at offset 28, right after the header. After save the root reads back as a directory.
 */
package com.dalralin.backup.server.filelayer.list;

import static org.junit.jupiter.api.Assertions.*;

import com.dalralin.backup.server.filelayer.ArchiveFile;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileListTest {
	@TempDir
	File dir;

	@Test
	void theRootIsWrittenAfterTheHeaderAndReadBack() throws Exception {
		FileList list = new FileList(new ArchiveFile(new File(dir, "list"), "", false));
		list.create(1, 2, null);
		assertEquals(28L, list.writeFile(new ListDirectory()));
		list.save();
		assertTrue(list.readRoot().isDirectory());
	}
}

/*
 * Writes a header and one 5-byte block through IncrementalFileWriter, then reads the file back raw
 * to pin its layout. The header is two longs and an int, 20 bytes at offsets 0, 8 and 16, and the
 * block follows at offset 20. That makes both the position after writing and the size after
 * closeWriter 25. The ArchiveFile is closed before the raw read.
 */
package com.dalralin.backup.server.filelayer.archive;

import static org.junit.jupiter.api.Assertions.*;

import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.util.BinaryIO;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IncrementalFileWriterTest {
	@TempDir
	File dir;

	/** A MySQL config file as the partition backup writes it: header (set, incremental, device type), then the block. */
	@Test
	void headerAndBlockReadBack() throws Exception {
		File f = new File(dir, "inc");
		ArchiveFile file = new ArchiveFile(f, "", false);
		IncrementalFileWriter writer = new IncrementalFileWriter(file);
		writer.writeHeader(12L, 345L, 2, null);
		BlockBuffer block = new BlockBuffer(5);
		// The block's bytes are filled through its backing array before the block is written.
		System.arraycopy(new byte[] { 1, 2, 3, 4, 5 }, 0, block.getBytes(), 0, 5);
		writer.writeBlock(block, null);
		assertEquals(25, writer.getPosition());
		writer.closeWriter();
		assertEquals(25, writer.getSize());
		file.close();
		byte[] b = Files.readAllBytes(f.toPath());
		assertEquals(12L, BinaryIO.readLong(b, 0));
		assertEquals(345L, BinaryIO.readLong(b, 8));
		assertEquals(2, BinaryIO.readInt(b, 16));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Arrays.copyOfRange(b, 20, 25));
	}
}

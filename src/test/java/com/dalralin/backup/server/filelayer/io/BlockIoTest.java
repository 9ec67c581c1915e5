/*
 * Writes 13 little-endian bytes, starting at offset 3, through a BlockIo with a 4-byte buffer, so
 * the data spans several buffer fills. The bytes are then read back as values through a
 * BlockReader2 with a 5-byte buffer.
 */
package com.dalralin.backup.server.filelayer.io;

import static org.junit.jupiter.api.Assertions.*;

import com.dalralin.backup.server.filelayer.ArchiveFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sequential writes through a small buffer land where they were written and read back as values. */
class BlockIoTest {
	@TempDir
	Path dir;

	@Test
	void writesAcrossTheBufferReadBackAsValues() throws Exception {
		ArchiveFile file = new ArchiveFile(dir.resolve("f").toFile(), "", false);
		ByteBuffer values = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(0xCAFEBABE).putLong(-2L).put((byte) 7);
		BlockIo writer = new BlockIo(file, 4);
		writer.seek(3);
		writer.write(values.array(), 0, 13);
		writer.flush();
		// 3 + 4 + 8 + 1 = 16, so after flush the file ends exactly at the last byte written.
		assertEquals(16, file.length());
		BlockReader2 reader = new BlockReader2(file, 5);
		reader.seek(3);
		// readUnsignedInt returns a long, so 0xCAFEBABE comes back positive rather than as a
		// negative int. These reads pass only if BlockReader2 decodes little-endian, matching the
		// buffer.
		assertEquals(0xCAFEBABEL, reader.readUnsignedInt());
		assertEquals(-2L, reader.readLong());
		assertEquals(7, reader.readByte());
	}
}

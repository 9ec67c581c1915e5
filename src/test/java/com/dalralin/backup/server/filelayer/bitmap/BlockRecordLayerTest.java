/*
 * Round-trips a BlockRecordLayer file. One layer imports a page bitmap and writes records for
 * pages marked in it, then a second layer loads the file and reads them back. A bitmap with no
 * bits set must give a file with zero entries.
 */
package com.dalralin.backup.server.filelayer.bitmap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockRecordLayerTest {
	@TempDir
	File dir;

	/** Records of pages in two bitmap words (ranks past the first word) are written and read back. */
	@Test
	void recordsAreWrittenAndReadBack() throws Exception {
		File f = new File(dir, "inc");
		// 16 bytes make 128 bits, matching the 128 passed to importData. Page 100 is byte 100 / 8
		// = 12, bit 100 % 8 = 4, which is 0x10.
		byte[] map = new byte[16];
		map[0] = 0x02; // page 1
		map[12] = 0x10; // page 100
		BlockRecordLayer out = new BlockRecordLayer(null, 5);
		out.importData(f, 5, 128, map, map.length, null);
		out.writeRecord(1, new RecordHandler(11, 1));
		out.writeRecord(100, new RecordHandler(22, 2));
		out.saveAndClose();

		BlockRecordLayer in = new BlockRecordLayer(null, 5);
		in.load(f);
		RecordHandler h = new RecordHandler();
		// Page 2 has no bit in the map, so it has no record.
		assertFalse(in.readRecord(2, h));
		assertTrue(in.readRecord(1, h));
		assertTrue(h.matches(new RecordHandler(11, 1)));
		assertTrue(in.readRecord(100, h));
		assertTrue(h.matches(new RecordHandler(22, 2)));
		assertEquals(2, in.getEntryCount());

		File empty = new File(dir, "empty");
		out = new BlockRecordLayer(null, 6);
		out.importData(empty, 6, 128, new byte[16], 16, null);
		out.saveAndClose();
		in = new BlockRecordLayer(null, 6);
		in.load(empty);
		assertEquals(0, in.getEntryCount());
	}
}

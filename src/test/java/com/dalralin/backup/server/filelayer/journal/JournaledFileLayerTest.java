/*
 * Checks JournalEntry's 8-byte encoding and a JournaledFileLayer page over a PagedFileLayer data
 * file. The page fills after four writes, and slots are numbered in write order. A freed slot
 * cannot be read and is the next one written. A read must give the key the slot was written with.
 * After save, a layer reopened on the same page finds a valid magic value.
 */
package com.dalralin.backup.server.filelayer.journal;

import static org.junit.jupiter.api.Assertions.*;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.RecordHandler;
import com.dalralin.backup.server.filelayer.chain.PageAddress;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JournaledFileLayerTest {
	@TempDir
	File dir;

	@Test
	void journalEntryEncodesAndDecodes() throws Exception {
		JournalEntry entry = new JournalEntry();
		// The values near the top of each field's range must come back unchanged from the 8-byte
		// form.
		entry.next = 65534;
		entry.key = new RecordHandler(70000, 1023);
		byte[] raw = new byte[8];
		entry.store(raw, 0);
		JournalEntry back = new JournalEntry();
		back.load(raw, 0);
		assertEquals(65534, back.next);
		assertTrue(back.key.matches(entry.key));
		// loadLink reads only the 2-byte link, so 0xFF 0xFF gives 65535.
		back.loadLink(new byte[] { (byte) 0xFF, (byte) 0xFF }, 0);
		assertEquals(65535, back.next);
	}

	@Test
	void slotsAreWrittenFreedAndReused() throws Exception {
		File f = new File(dir, "data");
		PagedFileLayer data = new PagedFileLayer(null) {
			{
				// The data file is opened from the anonymous subclass's instance initializer.
				initFromFile(f, false);
			}
		};
		JournaledFileLayer page = new JournaledFileLayer();
		page.configure(0, 0);
		page.initialize(data.newPage(null, 0), data, data.getPageOffset(0), 16, 4);
		RecordHandler key = new RecordHandler(3, 5);
		PageAddress[] addr = new PageAddress[4];
		for (int i = 0; i < 4; i++) {
			addr[i] = new PageAddress(0, 0, 0);
			page.write(addr[i], key, new byte[] { (byte) i, 1, 2 }, 0, 3);
			assertEquals(i, addr[i].slot);
		}
		assertTrue(page.isFull());
		assertThrows(FileLayerException.class, () -> page.write(new PageAddress(0, 0, 0), key, new byte[3], 0, 3));
		// Freeing slot 1 makes reading it throw, and the following write lands back in slot 1.
		page.free(addr[1], key, 16);
		assertThrows(FileLayerException.class, () -> page.read(addr[1], key, true, new byte[3], 0, 3));
		PageAddress again = new PageAddress(0, 0, 0);
		page.write(again, key, new byte[] { 9, 9, 9 }, 0, 3);
		assertEquals(1, again.slot);
		byte[] buf = new byte[3];
		page.read(addr[2], key, true, buf, 0, 3);
		// Slot 2 keeps its bytes: loop index 2, then 1, 2.
		assertArrayEquals(new byte[] { 2, 1, 2 }, buf);
		// A key differing only in its second value (6 instead of 5) must be refused.
		assertThrows(FileLayerException.class, () -> page.read(addr[2], new RecordHandler(3, 6), true, buf, 0, 3));

		page.save();
		JournaledFileLayer reopened = new JournaledFileLayer();
		reopened.configure(0, 0);
		reopened.open(data, data.newPage(null, 0));
		assertTrue(reopened.isMagicValid());
	}
}

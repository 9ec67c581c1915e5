/*
 * Tests state-file slot records. It checks BlockEntry's 27-byte encoding, and a ChainedRecordFile
 * page in a fresh IndexFile. page builds a page of the given capacity, and allocate takes a slot,
 * then writes the address (0, 5, slot) into it. Released slots join a free chain that later
 * allocations take from first.
 */
package com.dalralin.backup.server.filelayer.chain;

import static org.junit.jupiter.api.Assertions.*;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.RecordHandler;
import com.dalralin.util.BitMap;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChainedRecordFileTest {
	@TempDir
	File dir;

	private ChainedRecordFile page(int capacity) throws Exception {
		IndexFile index = new IndexFile(null);
		index.create(new File(dir, "state"), null);
		ChainedRecordFile page = new ChainedRecordFile();
		page.setCapacity(capacity);
		page.create(index.createIdentity(null, 0), index, index.pageOffset(0));
		return page;
	}

	private RecordHandler allocate(ChainedRecordFile page, long owner) throws Exception {
		BlockEntry entry = new BlockEntry();
		entry.setOwner(owner);
		RecordHandler h = new RecordHandler();
		page.allocateRecord(h, entry);
		// The slot index becomes the address's third field, which is why slot 2 reads back as (0,
		// 5, 2).
		page.writeRecordData(h, new PageAddress(0, 5, h.index));
		return h;
	}

	@Test
	void blockEntryEncodesAndDecodes() throws Exception {
		BlockEntry entry = new BlockEntry();
		// 4,000,000,000 is above Integer.MAX_VALUE, so the owner must survive as an unsigned
		// 4-byte value.
		entry.setOwner(4000000000L);
		entry.setBlock(70000);
		byte[] raw = new byte[27];
		entry.encodeTo(raw);
		BlockEntry back = new BlockEntry();
		back.readFrom(raw);
		assertEquals(entry, back);
		assertEquals(4000000000L, back.getIncrementalId());
		assertEquals(70000, back.getPosition());
		assertFalse(back.isDeleted());
		entry.reset();
		// A released slot stores its chain link, here 513, in the bytes an in-use slot uses for
		// the block number.
		entry.setInUse(false);
		entry.setNext(513);
		entry.encodeTo(raw);
		back.readFrom(raw);
		assertEquals(513, back.getNext());
		assertTrue(back.isDeleted());
		// 0x80 is neither the released mark nor the compressed flag, so the record counts as
		// corrupt.
		raw[0] = (byte) 0x80;
		back.readFrom(raw);
		assertTrue(back.isCorrupt());
	}

	@Test
	void slotsAreAllocatedThenReusedFromTheFreeChain() throws Exception {
		ChainedRecordFile page = page(3);
		// Capacity 3 hands out slots 0, 1 and 2 in order, and a fourth allocation must throw.
		RecordHandler a = allocate(page, 7), b = allocate(page, 7), c = allocate(page, 8);
		assertEquals(0, a.index);
		assertEquals(2, c.index);
		assertEquals(0, page.getFreeCount());
		assertThrows(FileLayerException.class, () -> allocate(page, 7));
		page.releaseRecord(b);
		assertEquals(1, page.getFreeCount());
		BlockEntry read = new BlockEntry();
		PageAddress at = new PageAddress();
		// A released slot reads as absent.
		assertFalse(page.readRecord(b, read, at));
		// The next allocation takes b's slot 1 back from the free chain.
		assertEquals(1, allocate(page, 9).index);
		assertTrue(page.readRecord(c, read, at));
		assertEquals(8, read.getOwner());
		assertTrue(at.isSameAs(new PageAddress(0, 5, 2)));
	}

	/** The used-slot map has exactly the allocated slots. */
	@Test
	void usedSlotMapLeavesFreeSlotsOut() throws Exception {
		ChainedRecordFile page = page(8);
		allocate(page, 7);
		RecordHandler b = allocate(page, 7);
		allocate(page, 7);
		page.releaseRecord(b);
		BitMap used = new BitMap(8);
		// Slots 0 and 2 stay in use, so the count is 2 and released slot 1 is left unmarked.
		assertEquals(2, page.markUsedBlocks(used));
		for (int i = 0; i < 8; i++)
			assertEquals(i == 0 || i == 2, used.get(i), "slot " + i);
	}
}

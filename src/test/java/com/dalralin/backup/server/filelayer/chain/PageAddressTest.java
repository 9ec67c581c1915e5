/*
 * Pins PageAddress's 6-byte form and its limits. The level takes one byte, the page number three
 * and the slot two, all big-endian: 123456 is 0x01E240 and 700 is 0x02BC.
 */
package com.dalralin.backup.server.filelayer.chain;

import static org.junit.jupiter.api.Assertions.*;

import com.dalralin.backup.server.filelayer.FileLayerException;
import org.junit.jupiter.api.Test;

class PageAddressTest {
	@Test
	void encodesSixBytesAndDecodesThemBack() throws Exception {
		PageAddress a = new PageAddress(3, 123456, 700);
		byte[] raw = new byte[6];
		a.writeTo(raw);
		assertArrayEquals(new byte[] { 3, 0x01, (byte) 0xE2, 0x40, 0x02, (byte) 0xBC }, raw);
		PageAddress b = new PageAddress();
		b.readFrom(raw);
		assertTrue(b.isSameAs(a));
	}

	@Test
	void refusesPageNumbersPastTheLimitAndShortBuffers() throws Exception {
		// The limit itself is refused, so valid page numbers lie below PAGE_NUMBER_LIMIT. Decoding
		// 0xFFFFFF as a page number is refused in the same way.
		assertThrows(FileLayerException.class, () -> new PageAddress(0, PageAddress.PAGE_NUMBER_LIMIT, 0));
		assertThrows(FileLayerException.class, () -> new PageAddress().readFrom(new byte[] { 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0 }));
		// Five bytes are too few for both reading and writing, and level 256, which is past one
		// byte, is invalid.
		assertThrows(FileLayerException.class, () -> new PageAddress().readFrom(new byte[5]));
		assertThrows(FileLayerException.class, () -> new PageAddress(1, 1, 1).writeTo(new byte[5]));
		assertFalse(PageAddress.isValidLevel(256));
	}
}

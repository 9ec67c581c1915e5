/*
 * Checks BinaryIO's little-endian reads and writes on byte arrays, and its refusal to pass an
 * array's end.
 */
package com.dalralin.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BinaryIOTest {
	@Test
	void writesLittleEndianAndReadsBack() throws Exception {
		byte[] b = new byte[8];
		BinaryIO.writeInt(b, 0, 0xF3EDF3EDL);
		// The low byte 0xED is written first, and bytes 4 to 7 stay zero.
		assertArrayEquals(new byte[] { (byte) 0xED, (byte) 0xF3, (byte) 0xED, (byte) 0xF3, 0, 0, 0, 0 }, b);
		assertEquals(0xF3EDF3EDL, BinaryIO.readUnsignedInt(b, 0));
		// readInt gives the same bits as a signed, here negative, int, while readUnsignedInt keeps
		// them as a positive long.
		assertEquals((int) 0xF3EDF3EDL, BinaryIO.readInt(b, 0));
		BinaryIO.writeLong(b, 0, -2L);
		assertEquals(-2L, BinaryIO.readLong(b, 0));
		BinaryIO.writeShort(b, 0, 65535);
		// 65535 reads back as 65535, so readShort returns the value unsigned.
		assertEquals(65535, BinaryIO.readShort(b, 0));
	}

	@Test
	void refusesToPassTheEndOfTheArray() {
		assertThrows(UtilException.class, () -> BinaryIO.readInt(new byte[3], 0));
		// Offset 1 plus eight bytes runs one byte past an 8-byte array.
		assertThrows(UtilException.class, () -> BinaryIO.writeLong(new byte[8], 1, 0));
	}
}

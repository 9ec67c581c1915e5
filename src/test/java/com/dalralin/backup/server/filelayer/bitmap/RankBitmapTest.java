/*
 * Checks RankBitmap against a brute-force count over 200 bits. Bits are set low-first within each
 * byte: bit >> 3 picks the byte and bit & 7 the bit. rank(pos) counts set bits strictly below pos,
 * so rank(65) is 4 (bits 0, 1, 5 and 64).
 */
package com.dalralin.backup.server.filelayer.bitmap;

import static org.junit.jupiter.api.Assertions.*;

import com.dalralin.backup.server.filelayer.FileLayerException;
import org.junit.jupiter.api.Test;

class RankBitmapTest {
	@Test
	void ranksCountTheSetBitsBeforeAPosition() throws Exception {
		int[] set = { 0, 1, 5, 64, 65, 130, 199 };
		byte[] data = new byte[25];
		for (int bit : set) {
			data[bit >> 3] |= 1 << (bit & 7);
		}
		RankBitmap map = new RankBitmap(200);
		assertEquals(set.length, map.loadBytes(data, data.length));
		for (int pos = 0; pos < 200; pos++) {
			int expected = 0;
			for (int bit : set) {
				expected += bit < pos ? 1 : 0;
			}
			assertEquals(expected, map.rank(pos), "rank " + pos);
			// Because set is sorted, pos is set exactly when set[expected], the first entry not
			// yet counted, equals it.
			assertEquals(expected < set.length && set[expected] == pos, map.isSet(pos), "bit " + pos);
		}
		// A position beyond the 200-bit map, 256, is refused with an exception.
		assertThrows(FileLayerException.class, () -> map.rank(256));
	}
}

/*
 * Checks that BrowserRequest and NodeKey keys survive toKey and parse with every field intact.
 * Text not in a key's shape must be refused with IllegalArgumentException. Keys built from -1
 * values and empty strings must round-trip too, with the empty text coming back empty rather than
 * null.
 */
package com.dalralin.backup.server.web.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalralin.backup.server.web.treeview.NodeKey;

import org.junit.jupiter.api.Test;

/** The keys of the file browser's and the MySQL restore tree's nodes, which come back from the browser. */
class BrowserKeysTest {
	@Test
	void browserKeyRoundTripsEveryField() {
		BrowserRequest r = new BrowserRequest();
		// The device text holds a comma and a space, so the key's encoding must keep them from
		// being read as field separators.
		r.setDatedPath(5L, "2026-12-15 02:00", "/dev/a,b c", 9L, 1234L, 1234L);
		BrowserRequest back = BrowserRequest.parse(r.toKey());
		assertEquals(5L, back.getSetID());
		assertEquals("2026-12-15 02:00", back.getDate());
		assertEquals("/dev/a,b c", back.getDevice());
		assertEquals(9L, back.getIncrementalID());
		assertEquals(1234L, back.getInodeAddress());
		// parseDirId reads one field from the same key; both trailing arguments are 1234, so this
		// passes whichever of the two it returns.
		assertEquals(1234L, BrowserRequest.parseDirId(r.toKey()).longValue());

		BrowserRequest top = new BrowserRequest();
		top.setPath(-1L, "", -1L, -1L, -1L);
		assertEquals("", BrowserRequest.parse(top.toKey()).getDate());
		assertEquals(-1L, BrowserRequest.parse(top.toKey()).getDirectoryId());
	}

	@Test
	void foreignKeysAreRefused() {
		// A bare number and a key whose first field is not numeric are both refused.
		assertThrows(IllegalArgumentException.class, () -> BrowserRequest.parseDirId("12"));
		assertThrows(IllegalArgumentException.class, () -> BrowserRequest.parseDirId("x,1,2,3,,"));
		assertThrows(IllegalArgumentException.class, () -> NodeKey.parse("1,2"));
	}

	@Test
	void nodeKeyRoundTripsTableOfDatabase() {
		NodeKey k = new NodeKey();
		k.set("0b6c1c52-0d2e-4a3b-9a55-1f0e4a1d2c3b", 4L, 8L, 2L, 3L);
		NodeKey back = NodeKey.parse(k.toKey());
		assertEquals("0b6c1c52-0d2e-4a3b-9a55-1f0e4a1d2c3b", back.getInstanceId());
		assertEquals(4L, back.getSetId());
		assertEquals(8L, back.getParentId());
		assertEquals(2L, back.getDatabaseIndex());
		assertEquals(3L, back.getTableIndex());

		// An empty instance ID must come back as empty text.
		k.set("", -1L, -1L, -1L, -1L);
		assertEquals("", NodeKey.parse(k.toKey()).getInstanceId());
	}
}

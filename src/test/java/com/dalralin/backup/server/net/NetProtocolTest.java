/*
 * Checks NetProtocol's mode and key rules: mode code0 runs with no key, code1 needs a CipherKey
 * made for code1, and any other mode is refused. isBinaryMode accepts 1 but not 2. isValidLevel
 * accepts 9 but neither 0 nor 10.
 */
package com.dalralin.backup.server.net;

import static org.junit.jupiter.api.Assertions.*;

import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.crypto.CipherKey;
import org.junit.jupiter.api.Test;

class NetProtocolTest {
	@Test
	void anEncryptedModeNeedsAKeyOfThatMode() throws Exception {
		NetProtocol.checkModeMatches(NetProtocol.code0, null);
		NetProtocol.checkModeMatches(NetProtocol.code1, new CipherKey(NetProtocol.code1, 64));
		assertThrows(InvalidArgumentException.class, () -> NetProtocol.checkModeMatches(NetProtocol.code1, null));
		// A key made for the wrong mode fails in the same way as a missing key.
		assertThrows(InvalidArgumentException.class, () -> NetProtocol.checkModeMatches(NetProtocol.code1, new CipherKey(NetProtocol.code0, 64)));
		assertThrows(InvalidArgumentException.class, () -> NetProtocol.checkModeMatches(2, null));
	}

	@Test
	void onlyModesZeroAndOneAndLevelsOneToNinePass() {
		assertTrue(NetProtocol.isBinaryMode(1));
		assertFalse(NetProtocol.isBinaryMode(2));
		assertTrue(NetProtocol.isValidLevel(9));
		assertFalse(NetProtocol.isValidLevel(0));
		assertFalse(NetProtocol.isValidLevel(10));
	}
}

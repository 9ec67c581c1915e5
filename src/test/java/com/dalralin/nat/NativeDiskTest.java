/*
 * Checks NativeDisk.getVolume and DiskUtil.getNativeDiskInfo on the machine running the tests. The
 * root folder must give a valid volume with a device, usage within capacity and non-negative free
 * space. Both calls must report the same device for it. A path that does not exist must end in
 * VolumeNotFoundException.
 */
package com.dalralin.nat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.util.DiskUtil;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeDiskTest {
	@Test
	void answersForTheRootFolder() throws Exception {
		NativeDisk root = NativeDisk.getVolume("/");
		assertEquals("/", root.getPath());
		assertNotNull(root.getDevice());
		assertTrue(root.isValid());
		assertTrue(root.getCapacityBytes() >= root.getUsageBytes() && root.getFreeBytes() >= 0);
		assertEquals(root.getDevice(), DiskUtil.getNativeDiskInfo("/").getDevice());
	}

	@Test
	void refusesAPathThatDoesNotExist(@TempDir Path dir) {
		assertThrows(VolumeNotFoundException.class, () -> DiskUtil.getNativeDiskInfo(dir.resolve("missing").toString()));
	}
}

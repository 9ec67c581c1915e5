/*
 * Checks that a server with no licence key refuses everything the licence guards: the licence
 * status page, adding an agent host, enabling a module, and a super user's authorisation. The data
 * directory property points at a JUnit temp directory before any test runs, so the checks start
 * from an empty store. Afterwards the property is cleared and the licence checker is shut down.
 */
package com.dalralin.backup.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.keycheck.client.KeyCheckClient;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.DataEngine;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.util.licenseUtil.LicenseKeyStatus;
import com.dalralin.util.key.KeyException;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With no licence key installed, everything the licence guards is refused. */
class LicenseCheckerTest {
	@TempDir
	static Path dataDir;

	@BeforeAll
	static void useTempDatabase() {
		// Set in @BeforeAll so that every test finds the property already set the first time it
		// touches server code.
		System.setProperty(DataEngine.DATA_DIR_PROPERTY, dataDir.toString());
	}

	@AfterAll
	static void stopRefreshThread() {
		// LicenseChecker.shutdown runs first, while the property still points at the temp
		// directory, and only then is the property removed.
		LicenseChecker.shutdown();
		System.clearProperty(DataEngine.DATA_DIR_PROPERTY);
	}

	@Test
	void licencePageShowsTheServerUnlicensed() {
		LicenseKeyStatus status = new LicenseKeyStatus();
		assertFalse(status.canRun());
		assertFalse(status.isProductOK());
		assertFalse(status.keyFileExists());
	}

	@Test
	void hostsAndModulesAreRefused() throws Exception {
		KeyCheckClient client = KeyCheckClientFactory.getKeyCheckClient();
		boolean added;
		// A refusal may come either as a false return or as a KeyException, and both count as not
		// added.
		try {
			added = client.addAgent(new Host(null, "localhost", 0, null), true, false);
		} catch (KeyException e) {
			added = false;
		}
		assertFalse(added);
		assertFalse(client.isModuleEnabled(3974883049L));
	}

	@Test
	void superUsersMustActivate() {
		User admin = new User("admin", "pw", "admin@localhost", true, true, true, true, true, false);
		assertTrue(admin.mustActivateLicense());
		assertFalse(admin.isAuthorized());
	}
}

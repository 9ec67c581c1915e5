/*
 * Checks the rules every screen applies to a request, on request contexts built with no servlet or
 * response, just parameters and a user. `CheckingScreen` only initializes and reads the host
 * parameter, so any error it reports comes from the base classes. Transactions are created through
 * `Transaction.get` on one request, and their ids are replayed in later requests to see which ones
 * are accepted. The archive download page is driven through two requests and, through an anonymous
 * subclass, through its path-parsing steps.
 */
package com.dalralin.backup.server.web.screenbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.browser.BrowserRequest;
import com.dalralin.backup.server.web.download.ArchiveDownloadPage;
import com.dalralin.backup.server.web.screens.SupportBundleScreen;
import com.dalralin.backup.server.web.support.BackupScreenOps;
import com.dalralin.util.web.InvalidTransIDException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.Transaction;

import org.junit.jupiter.api.Test;

/** The rules every screen's request goes through, on request contexts built here (no servlet). */
class ScreenRulesTest {
	/** A screen that only runs the checks of its base classes. */
	static class CheckingScreen extends BackupScreen {
		/**
		 * `initialize` runs first, then the host is read with `true`; the missing-host case below
		 * shows that this records a form error.
		 */
		public void process(WebRequestContext c) throws WebException, InvalidUserException {
			initialize(c);
			readHostParam(true);
		}
	}

	static WebRequestContext request(User user, String... keyValues) {
		Parameters p = new Parameters();
		// Arguments alternate key and value, so `request(u, "host", "h1")` sets host to h1; an odd
		// count would overrun at `keyValues[i + 1]`.
		for (int i = 0; i < keyValues.length; i += 2) {
			p.setStrings(keyValues[i], new String[] { keyValues[i + 1] });
		}
		return new WebRequestContext(null, null, p, user);
	}

	static User cpUser() {
		// A user that reports itself as a control-panel user, which screens must refuse just as
		// they refuse no user.
		return new User("cp", "pw", "cp@localhost", 0) {
			@Override
			public boolean isCPUser() {
				return true;
			}
		};
	}

	@Test
	void screensRefuseMissingAndControlPanelUsers() throws Exception {
		assertThrows(InvalidUserException.class, () -> new CheckingScreen().execute(request(null)));
		assertThrows(InvalidUserException.class, () -> new CheckingScreen().execute(request(cpUser())));
	}

	@Test
	void formErrorsAndStaleTransactionsAreRefused() throws Exception {
		User u = new User("u", "pw", "u@localhost", 0);
		CheckingScreen missingHost = new CheckingScreen();
		// Executing without a host does not throw; the error is only recorded and is raised later
		// by `checkErrors`.
		missingHost.execute(request(u));
		assertThrows(WebDisplayErrorException.class, missingHost::checkErrors);

		// The transaction is opened on one request and its id is sent back in the next, as a
		// page's form would do.
		String id = Transaction.get(request(u), "page").getId();
		WebRequestContext current = request(u, BackupScreenOps.HOST, "h1", Transaction.ID_PARAM, id);
		// The transaction is looked up on the new request before the screen runs, so
		// `checkTransId` can compare it with the id sent.
		Transaction.get(current, "page");
		CheckingScreen ok = new CheckingScreen();
		ok.execute(current);
		ok.checkErrors();
		ok.checkTransId();
		assertEquals("h1", ok.getHostName());

		// An id that no transaction issued, so `checkTransId` refuses it even though the form
		// itself is valid.
		WebRequestContext stale = request(u, BackupScreenOps.HOST, "h1", Transaction.ID_PARAM, "old");
		Transaction.get(stale, "page");
		CheckingScreen late = new CheckingScreen();
		late.execute(stale);
		assertThrows(InvalidTransIDException.class, late::checkTransId);
	}

	@Test
	void archiveDownloadShowsTheFormThenRefusesAFormWithoutItsKeys() throws Exception {
		User u = new User("u", "pw", "u@localhost", 0);
		WebRequestContext first = request(u);
		new ArchiveDownloadPage().execute(first);
		assertNotNull(first.getTemplate());
		// The first visit shows the form, putting the transaction id and step 1 into the template
		// context.
		String id = (String) first.getContext().get(Transaction.ID_PARAM);
		assertEquals(Integer.valueOf(1), first.getContext().get(Transaction.STEP_PARAM));

		WebRequestContext second = request(u, Transaction.ID_PARAM, id);
		// Returning only the transaction id, with no form fields, gives a display error instead of
		// a rendered page, and the error names the host parameter.
		new ArchiveDownloadPage().execute(second);
		assertTrue(second.isDisplayError());
		assertFalse(second.isRender());
		assertTrue(second.getErrors().toString().contains(BackupScreenOps.HOST));
	}

	@Test
	void archiveDownloadTakesIncludedPathsWithoutExcludedOnes() throws Exception {
		BrowserRequest dir = new BrowserRequest();
		dir.setPath(3, "/dev/sda1", 4, 42, 7);
		// The instance initializer reaches the page's protected fields; `splitPaths` must run
		// before `parseDirIds`, which reads the split parts.
		new ArchiveDownloadPage() {
			{
				includedPaths = dir.toKey();
				splitPaths();
				parseDirIds();
				// The directory id 42 given to `setPath` is the only included directory state, and
				// nothing is excluded.
				assertEquals(42L, includedDirStates[0]);
				assertEquals(0, excludedDirStates.length);
			}
		};
	}

	/** The support bundle is for super users; another user gets an error and no output (this request has no response). */
	@Test
	void supportBundleRefusesAUserNotSuper() throws Exception {
		WebRequestContext c = request(new User("u", "pw", "u@localhost", 0));
		new SupportBundleScreen().execute(c);
		assertFalse(c.isSuccessful());
	}
}

/*
 * Validates the task-editing forms the way a task screen does, against request contexts with no
 * servlet or user. `form` puts one value under the blank key; because the forms' field names are
 * blank, every field reads that same value, and `form(null)` leaves every field empty. Each test
 * builds a task utility on such a context, runs its validation or parsing steps, and then reads
 * the errors recorded on the context or the fields the utility filled.
 */
package com.dalralin.backup.server.web.util.taskutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.task.ShrinkTask;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.browser.BrowserRequest;
import com.dalralin.backup.server.web.option.IntegerUIInputOption;
import com.dalralin.backup.server.web.option.UIInputValidationException;
import com.dalralin.util.web.util.Parameters;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** Task forms checked as a task screen checks them. The forms' field names are blank, so one value fills every field. */
class TaskFormTest {
	static WebRequestContext form(String value) {
		// A null value gives no parameters at all, so every field of the form is missing.
		Parameters p = value == null ? new Parameters() : new Parameters(Collections.singletonMap("", new String[] { value }));
		return new WebRequestContext(null, null, p, null);
	}

	@Test
	void emailReportFormGoodAndBad() throws Exception {
		WebRequestContext good = form("30000");
		SendEmailReportTaskUtil util = new SendEmailReportTaskUtil("", null, null, null, good);
		util.validateTask(true);
		assertTrue(good.getErrors().isEmpty(), good.getErrors().toString());
		SendEmailReportTask task = (SendEmailReportTask) util.getTask();
		assertEquals(30000, task.getSmtpPort());
		// The same "30000" also fills the sender address, which shows that one value reaches every
		// field.
		assertEquals("30000", task.getFromEmailAddress());

		WebRequestContext bad = form(null);
		new SendEmailReportTaskUtil("", null, null, null, bad).validateTask(true);
		// With every field empty, validation records errors instead of throwing.
		assertFalse(bad.getErrors().isEmpty());
	}

	@Test
	void setKeyMustBeANumber() throws Exception {
		// The value "seven" under the key "set" is not a number, so the error is recorded under
		// that same key.
		WebRequestContext bad = new WebRequestContext(null, null, new Parameters(Collections.singletonMap("set", "seven")), null);
		new ShrinkTaskUtil("", null, null, null, bad).validateTask(true);
		assertTrue(bad.getErrors().getError("set") != null);
	}

	@Test
	void editedShrinkTaskTakesTheNewSet() throws Exception {
		ShrinkTaskUtil util = new ShrinkTaskUtil("", null, null, null, form(null));
		util.setTask(new ShrinkTask(1));
		// The task was built for set 1, but `getTask` reports the id of the utility's current
		// `set` field, so an edited task takes set 2.
		util.set = new Set(2) {
		};
		assertEquals(2, ((ShrinkTask) util.getTask()).getSetID());
	}

	@Test
	void archiveFormWithoutOrWithAnUnknownTypeShowsAnError() throws Exception {
		// Both a missing type and the unknown type "99" must leave an error after all four steps
		// run in order: type, its options, destination type, its options.
		for (String type : new String[] { null, "99" }) {
			WebRequestContext bad = form(type);
			ArchiveFilesTaskUtil util = new ArchiveFilesTaskUtil("", null, null, null, bad);
			util.validateArchiveType();
			util.validateArchiveOptions();
			util.validateDestinationType();
			util.validateDestinationOptions();
			assertFalse(bad.getErrors().isEmpty());
		}
	}

	@Test
	void checkedDirectoryKeyGivesItsDirectory() throws Exception {
		BrowserRequest dir = new BrowserRequest();
		dir.setPath(3, "/dev/sda1", 4, 42, 7);
		ArchiveFilesTaskUtil util = new ArchiveFilesTaskUtil("", null, null, null, form(null));
		util.checkedList = dir.toKey();
		// `loadStateIDs` must run before `loadStateDirs`; together they turn the checked key back
		// into directory id 42.
		util.loadStateIDs();
		util.loadStateDirs();
		assertEquals(42L, util.checkedDirs[0]);
	}

	@Test
	void integerOptionTakesOnlyValuesInRange() throws Exception {
		IntegerUIInputOption level = new IntegerUIInputOption("level", 1, 9);
		// The leading space is tolerated, so " 5" gives 5, while 10, just above the maximum of 9,
		// and the non-number "x" are refused.
		assertEquals(5, level.validate(" 5"));
		assertThrows(UIInputValidationException.class, () -> level.validate("10"));
		assertThrows(UIInputValidationException.class, () -> level.validate("x"));
	}
}

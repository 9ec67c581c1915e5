/*
 * Checks TaskRunFilter's date-range validation and its ID setters, which take text and parse it.
 * validateDateRange is expected to accept a period other than DATE_RANGE with no dates set. For
 * DATE_RANGE it must demand both ends, "from" no later than "to", and a plausible year.
 */
package com.dalralin.backup.server.om;

import static org.junit.jupiter.api.Assertions.*;

import com.dalralin.util.uuid.UUIDFormatException;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class TaskRunFilterTest {
	private static void range(TaskRunFilter f, Date from, Date to) {
		f.setPeriodType(TaskRunFilter.DATE_RANGE);
		f.setFromDate(from);
		f.setToDate(to);
	}

	@Test
	void dateRangeNeedsBothEndsInOrderWithPlausibleYears() throws Exception {
		TaskRunFilter f = new TaskRunFilter();
		f.setPeriodType(TaskRunFilter.LAST_HOUR);
		// No dates have been set yet, so LAST_HOUR must not require any.
		f.validateDateRange();

		Date jan = new GregorianCalendar(2020, 0, 1).getTime();
		Date feb = new GregorianCalendar(2020, 1, 1).getTime();
		range(f, jan, feb);
		f.validateDateRange();
		range(f, feb, jan);
		assertThrows(InvalidDateRangeException.class, f::validateDateRange);
		range(f, jan, null);
		assertThrows(InvalidDateRangeException.class, f::validateDateRange);
		// Year 999 is before "to" and still refused, so the check looks at the year itself and not
		// only at the order.
		range(f, new GregorianCalendar(999, 0, 1).getTime(), feb);
		assertThrows(InvalidDateRangeException.class, f::validateDateRange);
	}

	@Test
	void idsMustParseAndNullClearsTheFilter() {
		TaskRunFilter f = new TaskRunFilter();
		assertThrows(UUIDFormatException.class, () -> f.setScheduledTaskID("not-an-id"));
		assertThrows(UUIDFormatException.class, () -> f.setHostID("12"));
		// The text is expected to parse into a UUID whose least significant bits are 2 and to
		// switch the cluster-node filter on; null switches it off again.
		f.setClusterNodeID("00000000-0000-0001-0000-000000000002");
		assertTrue(f.useClusterNodeIDFilter());
		assertEquals(2, f.getClusterNodeID().getLeastSignificantBits());
		f.setClusterNodeID((String) null);
		assertFalse(f.useClusterNodeIDFilter());
	}
}

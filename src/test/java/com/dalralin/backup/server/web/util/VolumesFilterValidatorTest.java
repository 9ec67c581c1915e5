/*
 * Builds a VolumesFilter through VolumesFilterValidator from a request with at most one parameter.
 * A UUID text is expected to become the storage pool ID and the volume name. It also sets the
 * module flag, in use but false, and leaves the order column at 0. An empty request leaves every
 * filter unset.
 */
package com.dalralin.backup.server.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.om.VolumesFilter;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Parameters;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The volume list's filter read from the request. Its field names are blank, so one value fills every field. */
class VolumesFilterValidatorTest {
	static VolumesFilter filter(Parameters p) throws Exception {
		// The validator's first argument and the request's servlet parts and user are all null, so
		// only the parameters feed the filter.
		return new VolumesFilterValidator(null, new WebRequestContext(null, null, p, null)).getVolumesFilter();
	}

	@Test
	void poolGivenByIdIsTakenWithoutLookup() throws Exception {
		String pool = "0b6c1c52-0d2e-4a3b-9a55-1f0e4a1d2c3b";
		VolumesFilter f = filter(new Parameters(Collections.singletonMap("", new String[] { pool })));
		// Compared as a UUID, so the text must have been parsed rather than kept as a string.
		assertEquals(new UUID(pool), f.getStoragePoolID());
		assertEquals(pool, f.getVolumeName());
		assertTrue(f.useCpModuleEnabled());
		// The flag counts as given because a value was sent, but this text is not read as true.
		assertFalse(f.getCpModuleEnabled());
		assertEquals(0, f.getOrderByCol());
	}

	@Test
	void emptyRequestFiltersNothing() throws Exception {
		VolumesFilter f = filter(new Parameters());
		assertNull(f.getStoragePoolID());
		assertNull(f.getVolumeName());
		// With nothing sent, the module flag is not applied at all.
		assertFalse(f.useCpModuleEnabled());
	}
}

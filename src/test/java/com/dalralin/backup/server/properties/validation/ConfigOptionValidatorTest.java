/*
 * Checks ConfigOption.isValidDisplayValue for each option type with the bounds 1 to 10. rules()
 * builds an option of one type and expects each accepted text to pass. It expects each refused
 * text to fail and to leave an error message. An unknown type number is expected to be refused as
 * soon as it is set.
 */
package com.dalralin.backup.server.properties.validation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.util.InvalidArgumentException;

import org.junit.jupiter.api.Test;

class ConfigOptionValidatorTest {
	private static ConfigOption option(int type, long min, long max) throws InvalidArgumentException {
		// The last two arguments are the minimum and maximum that the number types are checked
		// against.
		ConfigOption option = new ConfigOption("opt", null, "an option", "test", min, max);
		// Setting the type is where an unknown type is refused, which is why option() declares
		// InvalidArgumentException.
		option.setConfigOptionType(type);
		return option;
	}

	private static void rules(int type, String[] accepted, String[] refused) throws InvalidArgumentException {
		ConfigOption option = option(type, 1, 10);
		for (String v : accepted) {
			assertTrue(option.isValidDisplayValue(v), type + " accepts " + v);
		}
		for (String v : refused) {
			assertFalse(option.isValidDisplayValue(v), type + " refuses " + v);
			// A refusal must leave an error message behind for display.
			assertNotNull(option.getErrorMessage());
		}
	}

	@Test
	void numbersMustLieWithinTheOptionsRange() throws Exception {
		// With bounds 1..10, both 1 and 10 pass while 0 and 11 fail, so the range is inclusive.
		// Blank is refused here but accepted by OPTIONAL_NUMBER_TYPE.
		rules(ConfigOption.NUMBER_TYPE, new String[] { "1", "10" }, new String[] { "0", "11", "x", "" });
		rules(ConfigOption.OPTIONAL_NUMBER_TYPE, new String[] { "", "5" }, new String[] { "12" });
		// 10.5 is refused though 10 is the maximum, so doubles are held to the same bounds.
		rules(ConfigOption.DOUBLE_TYPE, new String[] { "2.5" }, new String[] { "10.5", "x" });
	}

	@Test
	void booleansAndStrings() throws Exception {
		// Case is ignored for true and false, but other words and null are refused.
		rules(ConfigOption.BOOLEAN_TYPE, new String[] { "true", "FALSE" }, new String[] { "yes", null });
		// A value of only spaces is refused like an empty one.
		rules(ConfigOption.STRING_TYPE, new String[] { "a" }, new String[] { " ", null });
		rules(ConfigOption.OPTIONAL_STRING_TYPE, new String[] { "", null }, new String[0]);
	}

	@Test
	void addressesAndHostNames() throws Exception {
		// An empty value is accepted as an IP address, while a host name, an octet of 256 or two
		// addresses in one value are refused.
		rules(ConfigOption.IP_ADDRESS_TYPE, new String[] { "127.0.0.1", "::1", "" },
				new String[] { "127.0.0.256", "localhost", "127.0.0.1 127.0.0.2" });
		// Several addresses may be split by commas and line breaks; one name among them makes the
		// whole value invalid.
		rules(ConfigOption.MULTIPLE_IP_ADDRESS_TYPE, new String[] { "127.0.0.1, 127.0.0.2\n::1" },
				new String[] { "127.0.0.1, local" });
		rules(ConfigOption.HOST_NAME_TYPE, new String[] { "localhost", "a-1.localdomain", "::1" },
				new String[] { "", "-a", "a..b" });
	}

	@Test
	void choicesAndCertificates() throws Exception {
		rules(ConfigOption.LOGGER_LEVEL_TYPE, new String[] { "DEBUG" }, new String[] { "LOUD" });
		// Only certain page sizes are accepted: 20 passes while 7, though inside 1..10, is
		// refused.
		rules(ConfigOption.DEFAULT_RESULTS_PER_PAGE_TYPE, new String[] { "20" }, new String[] { "7" });
		// No text is accepted as a certificate here; both empty and arbitrary text must fail.
		rules(ConfigOption.CERTIFICATE_TYPE, new String[0], new String[] { "", "not a certificate" });
	}

	@Test
	void unknownTypeIsRefused() {
		// 17 is expected to match no known option type.
		assertThrows(InvalidArgumentException.class, () -> option(17, 0, 0));
	}
}

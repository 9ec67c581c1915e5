/*
 * Builds and holds one category's configuration options. Subclasses call initConfigOption to
 * create each ConfigOption, preferring a value already held in ConfigOptionProperties when it
 * passes validation, then save it and register it by name in configOptions. updateConfigOption
 * later validates a submitted display value, saves it and reports whether the stored value
 * changed, recording problems in the caller's errors table under the option name. Static helpers
 * read JVM system properties, falling back to -1, false or null.
 */
package com.dalralin.backup.server.properties;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.backup.server.web.screens.BrowserScreens.ScreenState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class PropertyConfig {
	private Logger logger = Logger.getLogger(PropertyConfig.class.getName());
	/**
	 * Maps an option name to its ConfigOption; it is filled by initConfigOption and read by the
	 * update and lookup methods.
	 */
	protected HashMap configOptions = null;
	/**
	 * Shared by every instance and by PropertyConfigurator. The early exits in updateConfigOption
	 * and PropertyConfigurator depend on it being zero.
	 */
	public static int updateTaken;
	private static final String[] strings;
	
	static {
		// Runs once at class load; each entry is a fragment of a log or error text indexed below.
		strings = new String[]{decode(""),decode(""),decode(""),decode(""),decode(""),decode(""),decode(""),decode(""),decode("")};
	}

	/**
	 * Reverses the XOR masking of an obfuscated string literal.
	 */
	private static String decode(String encoded) {
		// Each char is XORed with a key chosen by its position mod 5, so the key repeats every
		// five chars; the result is interned.
		char[] chars = encoded.toCharArray();
		// The empty case must return before the do-while, which would otherwise touch chars[0].
		if (chars.length == 0)
			return "";
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 60;
				break;
			case 1:
				key = 120;
				break;
			case 2:
				key = 110;
				break;
			case 3:
				key = 115;
				break;
			default:
				key = 82;
				break;
			}
			chars[i] ^= key;
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
	
	protected PropertyConfig(){
		configOptions = new HashMap();
	}
	
	/**
	 * Only the key's presence is checked, so a property set to an empty value still counts.
	 */
	public static boolean isPropertySet(String propertyKey) {
		return System.getProperties().containsKey(propertyKey);
	}

	public static long getLongProperty(String propertyKey) {
		// Absent or unparseable values both give -1, so a real -1 cannot be told apart.
		return Long.getLong(propertyKey, -1L).longValue();
	}

	public static int getIntegerProperty(String propertyKey) {
		return Integer.getInteger(propertyKey, -1).intValue();
	}

	public static boolean getBooleanProperty(String propertyKey) {
		// True only when the property's value equals "true", ignoring case; anything else gives
		// false.
		return Boolean.getBoolean(propertyKey);
	}

	public static boolean getBooleanProperty(String propertyKey,
			boolean defaultValue) {
		// The default applies only when the key is absent. For example, a value of "yes" with a
		// default of true returns false.
		boolean propertySet = System.getProperties().containsKey(propertyKey);
		if (propertySet) {
			return Boolean.getBoolean(propertyKey);
		}
		return defaultValue;
	}

	public static String getStringProperty(String propertyKey) {
		return System.getProperty(propertyKey, null);
	}

	protected final void initConfigOption(String propertyKey, String description,
			String value, int confType, long min, long max) {
		// Snapshot taken before any work; a nonzero value bumps ScreenState.counter at the end.
		int originalUpdateTaken = updateTaken;
		ConfigOption option = null;

		try {
			// A stored value wins over the value passed in, but it still gets this call's
			// description, category, limits and type.
			if (ConfigOptionProperties.getInstance().containsKey(propertyKey)) {
				option = new ConfigOption(propertyKey, ConfigOptionProperties
						.getInstance().getProperty(propertyKey, null));
				option.setDescription(description);
				option.setCategory(getCategory());
				option.setMin(min);
				option.setMax(max);
				option.setConfigOptionType(confType);

				// Validation runs after the limits and type are set, so it uses this call's rules.
				// For example, a stored "500" with max 100 is replaced by value.
				if (!option.isValidValue(option.getValue())) {
					option.setValue(value);
				}

				// The default is always the value passed in by the caller, never the stored one.
				option.setDefaultValue(value);
			} else {
				option = new ConfigOption(propertyKey, value, description,
						getCategory(), min, max);
				option.setConfigOptionType(confType);
				option.setDefaultValue(value);

			}

			option.save();

			if (logger.isDebugEnabled()) {
				logger.debug(strings[2] + option);
			}

		} catch(Exception e) {
			// On a cluster web or backup node whose ClusterProperties lacks the strings[0] key,
			// the default goes into system properties so the static getters still find a value.
			logger.error(strings[1] + propertyKey + "", e);
			if ((BUServer.isClusterWebNode() || BUServer.isClusterBackupNode())
					&& ClusterProperties.getInstance().getProperty(
							strings[0]) == null) {
				System.setProperty(propertyKey, value);
			}
		}

		// Null only if the ConfigOption constructor threw; an option that failed in save is still
		// registered.
		if (option != null) {
			configOptions.put(option.getName(), option);
		}

		if (originalUpdateTaken != 0)
			ScreenState.counter++;
	}

	public final boolean updateConfigOption(String name, String displayValue,
			Hashtable errors) {
		int originalUpdateTaken = updateTaken;
		boolean update = false;

		check: try {
			// An unknown name raises the exception from Peer.getOMNFE(). If it is an
			// OMNotFoundException, the handler below records strings[8] for that name.
			ConfigOption option = (ConfigOption) configOptions.get(name);
			if (option == null) {
				throw Peer.getOMNFE();
			}

			// A missing value for a boolean option is replaced so that it can still pass
			// validation.
			if (option.isBooleanType() && displayValue == null) {
				displayValue = strings[3];
			}

			// Captured before setDisplayValue, so the change test compares the value from before
			// and after the save.
			String oldValue = option.getValue();

			if (option.isValidDisplayValue(displayValue)) {
				option.setDisplayValue(displayValue);
				option.save();

				if (logger.isDebugEnabled()) {
					logger.debug(strings[5] + option);
				}

				// When updateTaken is zero, a valid value skips the error entry. For example,
				// going from "10" to "20" returns true, and from null to "5" returns true. A null
				// result returns false.
				if (oldValue != null) {
					update = !oldValue.equals(option.getValue());

					if (originalUpdateTaken == 0)
						break check;
				}

				if (option.getValue() == null)
					break check;

				update = !option.getValue().equals(oldValue);

				if (originalUpdateTaken == 0)
					break check;
			}
			// Reached for an invalid display value; the message combines the option's description
			// with its validator's error text.
			errors.put(name, strings[7] + option.getDescription()
					+ strings[4] + option.getErrorMessage());
		} catch (OMNotFoundException e) {
			logger.error(strings[6] + name + "", e);
			errors.put(name, strings[8]);
		}

		// Advances the shared counter only when ScreenState.counter is nonzero.
		if (ScreenState.counter != 0) {
			updateTaken = originalUpdateTaken + 1;
		}
		return update;
	}

	public Collection getConfigOptions() {
		ArrayList options = new ArrayList();
		options.addAll(configOptions.values());
		// The sort uses ConfigOption's natural ordering, and the returned list is a fresh copy
		// each call.
		Collections.sort(options);
		return options;
	}

	public ConfigOption getConfigOption(String name) {
		// Returns null for an unknown name, unlike PropertyConfigurator.getConfigOption, which
		// throws.
		return (ConfigOption) configOptions.get(name);
	}

	public abstract String getCategory();

	/**
	 * Implementations record per-key problems in errors rather than throwing.
	 */
	public abstract void applyProperties(Properties props, Hashtable errors);

	public void initProperties() {
		// Only empties the registry; options come back only through later initConfigOption calls.
		this.configOptions.clear();
	}
}

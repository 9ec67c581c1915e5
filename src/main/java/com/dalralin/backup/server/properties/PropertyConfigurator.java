/*
 * Registers one PropertyConfig per category name at class load, choosing categories from the
 * server role that BUServer reports, and routes lookups, apply requests and initialization to
 * them. Category keys and log texts are produced by passing literals through prepare and then
 * decode. initProperties can first empty ConfigOptionProperties, then invokes a no-argument method
 * named by strings[0] on registered categories through reflection. Unknown categories yield an
 * empty list, a thrown exception, or an entry in the errors table, depending on the method.
 */
package com.dalralin.backup.server.properties;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerConfig;
import com.dalralin.backup.server.OptionalConfigCategory;
import com.dalralin.backup.server.CommonConfigCategory;
import com.dalralin.backup.server.cluster.client.ClusterAuthPropertyConfig;
import com.dalralin.backup.server.cron.CronConfigCategory;
import com.dalralin.backup.server.filelayer.FileLayerConfigCategory;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.web.WebBackupConfigCategory;
import com.dalralin.backup.server.web.WebServiceConfigCategory;
import com.dalralin.backup.server.web.WebDisplayConfigCategory;
import com.dalralin.backup.server.web.WebInterfaceConfigCategory;
import com.dalralin.backup.server.web.WebAccessConfigCategory;
import com.dalralin.backup.server.web.WebConfigCategory;
import com.dalralin.util.UtilConfigCategory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertyConfigurator {

	private static Logger logger = Logger.getLogger(PropertyConfigurator.class
			.getName());
	private static final String[] strings;
	/**
	 * Written only in the static block; the shown code afterwards only reads it.
	 */
	private static final Hashtable propertyConfigHashtable;
	
	static {
		strings = new String[] { decode(prepare("")), decode(prepare("")),
				decode(prepare("")), decode(prepare("")), decode(prepare("")),
				decode(prepare("")), decode(prepare("")), decode(prepare("")),
				decode(prepare("")), decode(prepare("")), decode(prepare("")),
				decode(prepare("")),
		};
		propertyConfigHashtable = new Hashtable();
	
		// Web categories are registered only for standalone servers, cluster client servers and
		// cluster web nodes.
		if (BUServer.isStandaloneServer() || BUServer.isClusterClientServer() || BUServer.isClusterWebNode())
		{
			propertyConfigHashtable.put(decode(prepare("")), new WebConfigCategory());
			propertyConfigHashtable.put(decode(prepare("")), new WebInterfaceConfigCategory());
			propertyConfigHashtable.put(decode(prepare("")), new WebAccessConfigCategory());
			propertyConfigHashtable.put(decode(prepare("")), new WebDisplayConfigCategory());
			propertyConfigHashtable.put(decode(prepare("")), new WebServiceConfigCategory());
		}

		if ((BUServer.isStandaloneServer()) || (BUServer.isClusterClientServer())
				|| (BUServer.isClusterBackupNode())) {
			// The inner check excludes cluster clients, so cron settings exist only on standalone
			// servers and cluster backup nodes.
			if (!BUServer.isClusterClientServer())
				propertyConfigHashtable.put(decode(prepare("")), new CronConfigCategory());
		}

		if ((BUServer.isStandaloneServer()) || (BUServer.isClusterClientServer())) {
			propertyConfigHashtable.put(decode(prepare("")), new FileLayerConfigCategory());
			propertyConfigHashtable.put(decode(prepare("")), new WebBackupConfigCategory());
		}

		if ((BUServer.isStandaloneServer()) || (BUServer.isClusterClientServer())
				|| (BUServer.isClusterBackupNode()))
			propertyConfigHashtable.put(decode(prepare("")), new ServerConfig());

		if (BUServer.isClusterClientServer()) {
			propertyConfigHashtable.put(decode(prepare("")), new ClusterAuthPropertyConfig());
		}

		// This category is registered for every role; the optional one is added only when
		// UtilConfigCategory.isEnabled() returns true.
		propertyConfigHashtable.put(decode(prepare("")), new CommonConfigCategory());
		if (UtilConfigCategory.isEnabled())
			propertyConfigHashtable.put(decode(prepare("")), new OptionalConfigCategory());
	}

	public static Object[] getAvailableCategories() {
		Object[] categories = propertyConfigHashtable.keySet().toArray();
		// Keys sort in natural String order into a new array on each call.
		Arrays.sort(categories);
		return categories;
	}

	public static PropertyConfig getPropertyConfig(String category) {
		// Hashtable.get throws NullPointerException for a null category, unlike the methods below,
		// which check for null.
		return (PropertyConfig) propertyConfigHashtable.get(category);
	}

	public static Collection getConfigOptions(String category) {
		if ((category != null) && (propertyConfigHashtable.containsKey(category))) {
			return ((PropertyConfig) propertyConfigHashtable.get(category))
					.getConfigOptions();
		}
		// A null or unknown category gives an empty, modifiable list rather than null.
		return new ArrayList();
	}

	public static ConfigOption getConfigOption(String category, String name)
			throws OMNotFoundException {
		ConfigOption option = null;

		if ((category != null) && (propertyConfigHashtable.containsKey(category))) {
			option = ((PropertyConfig) propertyConfigHashtable.get(category))
					.getConfigOption(name);
		}

		// Covers both an unknown category and an unknown option name.
		if (option == null) {
			throw Peer.getOMNFE();
		}

		return option;
	}

	public static void applyProperties(String category, Properties props,
			Hashtable errors) {

		if ((category != null)
				&& (propertyConfigHashtable.containsKey(category))) {
			((PropertyConfig) propertyConfigHashtable.get(category)).applyProperties(props, errors);

			// Only a delegated call made while updateTaken is zero skips the error entry below.
			if (PropertyConfig.updateTaken == 0)
				return;
		}

		// For a null category, StringBuilder appends the text "null".
		errors.put(strings[4], new StringBuilder()
				.append(category).append(strings[3])
				.toString());
	}

	public static void initProperties() {
		// Clearing happens before the categories initialize, so initConfigOption finds no stored
		// values and falls back to the code defaults.
		if (System.getProperties().containsKey(strings[2]))
		{
			ConfigOptionProperties.getInstance().removeAll();
			logger.warn(strings[1]);
		}

		// Null parameter types are treated by getDeclaredMethod as an empty list, so this targets
		// a no-argument method.
		callMethodOnAll(strings[0], null, null);
	}

	private static void callMethodOnAll(String methodName, Object[] args,
			Class[] paramClasses) {
		int originalUpdateTaken = PropertyConfig.updateTaken;

		Enumeration e = propertyConfigHashtable.keys();

		String categoryName = null;
		while (e.hasMoreElements()) {
			categoryName = (String) e.nextElement();
			callMethodOnCategory(categoryName, methodName, args, paramClasses);

			// A nonzero updateTaken at entry stops the loop after the first key; Hashtable key
			// order is unspecified.
			if (originalUpdateTaken != 0)
				break;
		}
	}

	private static void callMethodOnCategory(String category, String methodName,
			Object[] args, Class[] paramClasses) {
		Method method = null;
		PropertyConfig propertyConfig = null;

		propertyConfig = (PropertyConfig) propertyConfigHashtable.get(category);

		if (logger.isDebugEnabled()) {
			logger.debug(strings[7] + methodName
					+ strings[8] + category + strings[6]);
		}

		if (propertyConfig != null)
			try {
				// getDeclaredMethod searches only the concrete class's own methods, so an
				// inherited method raises NoSuchMethodException. That and any invocation failure
				// land in the catch below.
				method = propertyConfig.getClass().getDeclaredMethod(methodName,
						paramClasses);

				method.invoke(propertyConfig, args);
			} catch(Exception e) {
				// Failures are logged at error level, but only when debug logging is enabled;
				// otherwise they pass silently.
				if (logger.isDebugEnabled())
					logger.error(strings[9]
							+ methodName + strings[10]
							+ propertyConfig.getClass().getName(), e);
			}
		else if (logger.isDebugEnabled())
			logger.error(strings[5]
					+ category + strings[11]);
	}

	/**
	 * First step of unmasking an obfuscated string literal.
	 */
	private static char[] prepare(String encoded) {
		// Works on a copy from toCharArray, so the input String is unchanged. Only a one-char
		// input gets the extra XOR before decode.
		char[] chars = encoded.toCharArray();
		if (chars.length == 0)
			return chars;
		if (chars.length < 2)
			chars[0] ^= 0x71;
		return chars;
	}

	/**
	 * Second step of unmasking: XOR with a repeating five-value key.
	 */
	private static String decode(char[] chars) {
		// The array is XORed in place with a key that repeats every five chars, and the resulting
		// String is interned.
		if (chars.length == 0)
			return "";
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 7;
				break;
			case 1:
				key = 96;
				break;
			case 2:
				key = 44;
				break;
			case 3:
				key = 22;
				break;
			default:
				key = 113;
				break;
			}
			chars[i] ^= key;
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

}

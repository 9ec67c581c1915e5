/*
 * Registers one configuration property under a category, passing 16 as initConfigOption's fourth
 * argument on storage nodes and 11 otherwise. When properties are applied, it copies that
 * property's value into the option table.
 */
package com.dalralin.backup.server;

import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Properties;

public class ServerConfig extends PropertyConfig {
	public static final String CATEGORY = decode("");
	
	public static final String PROPERTY_NAME = decode("");
	
	private static final String strings = decode("");

	/* Text constants are stored XOR-masked and unmasked when the class loads. */
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 120;
				break;
			case 1:
				mask = 57;
				break;
			case 2:
				mask = 65;
				break;
			case 3:
				mask = 113;
				break;
			default:
				mask = 38;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	public void initProperties() {
		if (BUServer.isStorageNode()) {
			initConfigOption(PROPERTY_NAME, strings, "", 16, 0L, 0L);
		} else {
			initConfigOption(PROPERTY_NAME, strings, "", 11, 0L, 0L);
		}		
	}
	
	/**
	 * Properties.getProperty returns null for an absent key, and that null is passed on to
	 * updateConfigOption.
	 */
	public void applyProperties(Properties props, Hashtable configOptions) {
		updateConfigOption(PROPERTY_NAME, props.getProperty(PROPERTY_NAME), configOptions);
	}
	
	public String getCategory() {
		return CATEGORY;
	}
	
	/**
	 * Reads the JVM system property of that name, not the Properties given to applyProperties.
	 */
	public static String getConfiguredValue() {
		return System.getProperty(PROPERTY_NAME);
	}
	
}

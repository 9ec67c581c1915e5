/*
 * A settings category with no options of its own: initialisation is left to PropertyConfig, and
 * applyProperties reads nothing and adds nothing to the error table.
 */
package com.dalralin.backup.server;

import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Properties;

/** The common settings category. The settings its readers use have blank names, so it holds no option. */
public class CommonConfigCategory extends PropertyConfig {
	public String getCategory() {
		return "";
	}

	public void initProperties() {
		super.initProperties();
	}

	public void applyProperties(Properties props, Hashtable errors) {
	}
}

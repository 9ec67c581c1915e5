/*
 * The category name is empty, initProperties does only what PropertyConfig does, and
 * applyProperties ignores its arguments, adding no error entry.
 */
package com.dalralin.backup.server.web;

import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Properties;

/** The web service settings category. The settings its readers use have blank names, so it holds no option. */
public class WebServiceConfigCategory extends PropertyConfig {
	public String getCategory() {
		return "";
	}

	public void initProperties() {
		super.initProperties();
	}

	public void applyProperties(Properties props, Hashtable errors) {
	}
}

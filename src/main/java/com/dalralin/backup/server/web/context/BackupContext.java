/*
 * Implementers supply the template context and parameters; the five defaults only forward to them
 * under other names.
 */
package com.dalralin.backup.server.web.context;

import com.dalralin.util.web.util.Parameters;

import org.apache.velocity.context.Context;

/** What a task form works with: the template context it fills and the form's parameters, under the names callers use. */
public interface BackupContext {
	Context getTemplateContext();

	Parameters getParameters();

	/**
	 * Like getValues, getTemplateValues and getTemplateData, this returns the same object as
	 * getTemplateContext.
	 */
	default Context getContextMap() {
		return getTemplateContext();
	}

	default Context getValues() {
		return getTemplateContext();
	}

	default Context getTemplateValues() {
		return getTemplateContext();
	}

	default Context getTemplateData() {
		return getTemplateContext();
	}

	default Parameters getRequestData() {
		return getParameters();
	}
}

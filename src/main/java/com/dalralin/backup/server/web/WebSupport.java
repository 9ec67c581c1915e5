/*
 * Adds no member: WebSupport.BackupContext has exactly the context package's methods.
 */
package com.dalralin.backup.server.web;

/** Holds another name of the task forms' context. */
public class WebSupport {
	public interface BackupContext extends com.dalralin.backup.server.web.context.BackupContext {
	}
}

/*
 * getTarget and getLinkTarget are aliases, so implementations supply only getText.
 */
package com.dalralin.backup.server.fs;

/** A symbolic link (its target) or a device or pipe (no text). */
public interface SpecialFile extends FsEntry {
	String getText();

	default String getTarget() {
		return getText();
	}

	default String getLinkTarget() {
		return getText();
	}
}

/*
 * Codes map to constants by ordinal, so the declaration order must stay fixed. valueOf turns any
 * negative or too-large code into CONTENT_TYPE_UNKNOWN instead of throwing.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

/** What a discovered device holds; the agent's code is the ordinal. */
public enum ContentType {
	CONTENT_TYPE_UNKNOWN, CONTENT_TYPE_MBR, CONTENT_TYPE_EXT2, CONTENT_TYPE_NTFS, CONTENT_TYPE_RAW, CONTENT_TYPE_SWAP,
	CONTENT_TYPE_BOOT, CONTENT_TYPE_REISER;

	public static ContentType valueOf(long code) {
		return code >= 0 && code < values().length ? values()[(int) code] : CONTENT_TYPE_UNKNOWN;
	}
}

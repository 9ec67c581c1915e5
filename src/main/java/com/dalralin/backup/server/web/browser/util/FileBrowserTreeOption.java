/*
 * Constants only; the tree builders give them meaning, and an OptionSet holds any mix.
 */
package com.dalralin.backup.server.web.browser.util;

/** What the file browser's tree shows and how deep it goes. */
public enum FileBrowserTreeOption {
	ACTIVE_DISK_SAFE_ONLY, CHECKABLE_DATE, CHECKABLE_DISK, CHECKABLE_PARTITION, CHECKED_PARAM, DESCEND_TO_DEVICE, DESCEND_TO_DISK,
	DESCEND_TO_FOLDER, HIDE_LDM, HIDE_LVM, HIDE_RAID, HIDE_PARTITION_TABLE_BACKUPS, INCREMENTALS_BY_DATE
}

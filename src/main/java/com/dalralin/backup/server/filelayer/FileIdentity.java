/*
 * Immutable name for one page: disk safe key, page number, page type and data file id (level).
 * Equality and hashing use all four fields, so pages with the same number in different levels or
 * types differ.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.partition.PartitionLayerKey;

/** Names one page of a layer file: disk safe key, page number, page type and data file id (level). */
public class FileIdentity {
	private final PartitionLayerKey key;
	private final long page;
	private final PageType type;
	private final int level;

	public FileIdentity(PartitionLayerKey key, long page, PageType type) {
		this(key, page, type, 0);
	}

	public FileIdentity(PartitionLayerKey key, long page, PageType type, int level) {
		this.key = key;
		this.page = page;
		this.type = type;
		this.level = level;
	}

	public PartitionLayerKey getKey() {
		return key;
	}

	public long getPageNumber() {
		return page;
	}

	public long getId() {
		return page;
	}

	public long getIndex() {
		return page;
	}

	public long getPosition() {
		return page;
	}

	public long getBlockId() {
		return page;
	}

	public int getLevel() {
		return level;
	}

	public long getLength() {
		return level;
	}

	public boolean equals(Object o) {
		if (!(o instanceof FileIdentity))
			return false;
		FileIdentity f = (FileIdentity) o;
		// A null key equals only another null key.
		return f.page == page && f.level == level && f.type == type && (key == null ? f.key == null : key.equals(f.key));
	}

	public int hashCode() {
		// The cast applies to page before the multiplication: page 2^32 + 1 becomes 1 and adds 31.
		// type must not be null here, and a null key adds 0.
		return (int) page * 31 + level * 7 + type.hashCode() + (key == null ? 0 : key.hashCode());
	}

	public String toString() {
		return key + "/" + type + "/" + level + "/" + page;
	}
}

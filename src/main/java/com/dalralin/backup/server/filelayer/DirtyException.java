/*
 * Error for a layer file left dirty, carrying a source object that getDiskSafeID turns back into
 * the disk safe's key.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.partition.PartitionLayerKey;
import com.dalralin.util.ServerException;

/** A layer file left dirty; the source (key, page identity or name) tells which disk safe needs repair. */
public class DirtyException extends ServerException {
	private final Object source;

	public DirtyException(String message) {
		this(message, null);
	}

	public DirtyException(String message, Object source) {
		super(message);
		this.source = source;
	}

	public FileLayer.PartitionLayerKey getDiskSafeID() {
		// A FileIdentity source yields its key, and a PartitionLayerKey is wrapped in the nested
		// FileLayer type; a name string or null yields null.
		Object key = source instanceof FileIdentity ? ((FileIdentity) source).getKey() : source;
		return key instanceof PartitionLayerKey ? new FileLayer.PartitionLayerKey((PartitionLayerKey) key) : null;
	}
}

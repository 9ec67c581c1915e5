/*
 * A concrete storage pool built from an existing ID; all of its behaviour is inherited.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

public class StoragePool extends BaseStoragePool {
	private static final long serialVersionUID = 1L;

	protected StoragePool(UUID storagePoolID) {
		super(storagePoolID);
	}
}

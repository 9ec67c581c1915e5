/*
 * Gives callers the directory of a set on a storage disk by forwarding to
 * PartitionFileLayer.getSetDirectory; the create flag is passed through as given.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;

import java.io.File;

public class StorageFiles {
	public static class SetLocator {
		public static File getSetDirectory(Host host, Set set, StorageDisk disk, boolean create) throws FileLayerException {
			return PartitionFileLayer.getSetDirectory(host, set, disk, create);
		}
	}
}

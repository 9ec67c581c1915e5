/*
 * Holds the shared magic-number check used by every layer file, and a disk safe key type under the
 * name task code uses.
 */
package com.dalralin.backup.server.filelayer;

public class FileLayer {
	/** Compares the low 32 bits of a stored magic number with the expected one. */
	public static void checkMagic(long expected, long actual) throws FileLayerException {
		// Only the low 32 bits count: expected 0x10000ABCD and actual 0xABCD are equal.
		if ((expected & 0xFFFFFFFFL) != (actual & 0xFFFFFFFFL))
			throw new FileLayerException("bad magic number " + Long.toHexString(actual));
	}

	/** The disk safe key under the name task code uses; equal to the partition layer key it copies. */
	public static class PartitionLayerKey extends com.dalralin.backup.server.filelayer.partition.PartitionLayerKey {
		/**
		 * Copies the given key through the partition key's constructor.
		 */
		public PartitionLayerKey(com.dalralin.backup.server.filelayer.partition.PartitionLayerKey key) {
			super(key);
		}
	}
}

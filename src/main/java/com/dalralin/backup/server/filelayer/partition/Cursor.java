/*
 * Carries no state; the layer passed in is not kept.
 */
package com.dalralin.backup.server.filelayer.partition;

/** A position in a partition layer. */
public class Cursor {
	public Cursor(PartitionFileLayer layer) {
	}
}

package com.dalralin.backup.server.filelayer.partition;

/** A position in a partition layer. */
public class Cursor {
	private final PartitionFileLayer layer;

	public Cursor(PartitionFileLayer layer) {
		this.layer = layer;
	}
}

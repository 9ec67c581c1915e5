/*
 * A mutable position for a walk over records; it starts at -1.
 */
package com.dalralin.backup.server.filelayer.bitmap;

/** Position of a walk over the records of a block record layer. */
public class RecordCursor {
	public long position = -1;
}

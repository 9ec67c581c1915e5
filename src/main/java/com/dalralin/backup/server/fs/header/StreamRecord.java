/*
 * A regular file that can also hand out its content as an InputStream, besides its content refs.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.RecordSource;

import java.io.IOException;
import java.io.InputStream;

/** A record whose content can be read as a stream. */
public interface StreamRecord extends RecordSource {
	InputStream openStream() throws IOException;
}

/*
 * DestinationType names the implementing classes; a caller takes an instance, sets its options,
 * then calls open() for the stream the archive is written through.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.util.ServerException;

import java.io.OutputStream;
import java.util.Date;

/** Where an archive goes: its options are set into the implementing class's fields by name, then open() gives the stream. */
public interface DestinationOutputStreamWrapper {
	OutputStream open() throws ServerException;

	void setSourceDate(Date sourceDate);
}

/*
 * Stream source over a byte array held in memory. Every openStream call returns a new stream that
 * starts at the first byte, and the length is the array's size. The array is kept as given, so
 * later changes the caller makes to it show up in later streams.
 */
package com.dalralin.backup.server.task.worker.file;

import com.dalralin.backup.server.task.worker.StreamSources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** An in-memory document sent to the agent under a name. */
public class XmlFileEntry implements StreamSources.StreamSource {
	private final byte[] content;
	private final String name;

	public XmlFileEntry(byte[] content, String name) {
		this.content = content;
		this.name = name;
	}

	@Override
	public InputStream openStream() {
		return new ByteArrayInputStream(content);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAbsolutePath() {
		return name;
	}

	@Override
	public long getLength() {
		return content.length;
	}
}

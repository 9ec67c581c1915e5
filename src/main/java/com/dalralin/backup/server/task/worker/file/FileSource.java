/*
 * Supplies a local file as a StreamSource. openStream opens a new FileInputStream on each call,
 * and the name, absolute path and length are delegated to the File. A failure to open is rethrown
 * as a ServerException.
 */
package com.dalralin.backup.server.task.worker.file;

import com.dalralin.backup.server.web.screens.shared.SharedCounter;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileSource implements StreamSource {
	private File file;

	/**
	 * Holds the stream opened most recently; each call to openStream replaces the reference
	 * without closing the previous stream.
	 */
	private FileInputStream input;
	private static final String message;
	static {
		char[] chars = "".toCharArray();
		int token = 0;
		int limit = chars.length;
		for (; ++token <= limit;) {
			chars[token - 1] = (char) (chars[token - 1] ^ (((token - 1) % 5 == 0) ? (40) : (((token - 1) % 5 == 1) ? (57) : (((token - 1) % 5 == 2) ? (52) : (((token - 1) % 5 == 3) ? (12) : (2))))));
		}
		message = new String(chars).intern();
	}

	public FileSource(File file) {
		this.file = file;
	}

	@Override
	public InputStream openStream() throws ServerException {
		boolean tracking = StreamFlags.tracking;
		try {
			this.input = new FileInputStream(this.file);
		} catch (FileNotFoundException e) {
			// The cause is appended through string concatenation, so a null cause adds the text
			// "null".
			throw new ServerException(message + e.getCause(), e);
		}
		if (tracking)
			++SharedCounter.count;
		return this.input;
	}

	@Override
	public String getName() {
		return this.file.getName();
	}

	@Override
	public String getAbsolutePath() {
		return this.file.getAbsolutePath();
	}

	@Override
	public long getLength() {
		// File.length returns 0 for a file that does not exist, so a missing file is not reported
		// here.
		return this.file.length();
	}
}

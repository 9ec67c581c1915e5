package com.dalralin.backup.server.archive;

import java.io.Closeable;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** An upload's stream: block writes go straight through, and closing it ends the connection that carries the upload. */
class UploadOutputStream extends FilterOutputStream {
	private final Closeable connection;

	UploadOutputStream(OutputStream out, Closeable connection) {
		super(out);
		this.connection = connection;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			connection.close();
		}
	}
}

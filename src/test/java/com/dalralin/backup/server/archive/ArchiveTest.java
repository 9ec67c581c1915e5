/*
 * Builds each archive writer and the FTP destination through create, which fills a writer's fields
 * from validated form text. It then reads what they produce with standard readers: Ant's
 * TarInputStream, with or without GZIP, java.util.zip's ZipInputStream, and a fake FTP server's
 * in-memory file system. File-archive writers are driven as open, one write per entry, then close.
 * The FTP writer's stream must be closed for the session to end.
 */
package com.dalralin.backup.server.archive;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.fs.FileSource;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.SpecialFile;
import com.dalralin.backup.server.web.option.UIInputOption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.junit.jupiter.api.Test;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.command.QuitCommandHandler;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

class ArchiveTest {
	/**
	 * These 13 bytes are the content of every regular file written here.
	 */
	private static final byte[] DATA = "file content\n".getBytes(UTF_8);

	/** Makes a type's writer and sets its options from form text, as the archive task and the download page do. */
	private static Object create(Class type, List options, String... values) throws Exception {
		// The writer type needs a public no-argument constructor.
		Object o = type.getConstructor().newInstance();
		// Values pair with options by position, and fewer values than options leave the remaining
		// fields at their defaults. getDeclaredField only finds fields declared on type itself,
		// not inherited ones.
		for (int i = 0; i < values.length; i++) {
			UIInputOption option = (UIInputOption) options.get(i);
			Field f = type.getDeclaredField(option.getParamName());
			f.setAccessible(true);
			// The field gets whatever validate returns, so that value must be assignable to the
			// field's type.
			f.set(o, option.validate(values[i]));
		}
		return o;
	}

	private static void writeFile(FileArchiveOutputStreamWrapper w, OutputStream out) throws Exception {
		w.open(out);
		InputStream content = new ByteArrayInputStream(DATA);
		// 0100644 is the Unix mode of a regular rw-r--r-- file. No special-file handler is passed,
		// and the writer pulls the content through the content::read reference.
		w.write("d/a.txt", new Inode(12, 0100644, DATA.length, 0, 0, 1700000000L), null, content::read);
		w.close();
	}

	@Test
	void tarWriterMakesACompressedTar() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The tar type's single option is "true", and the output only parses through
		// GZIPInputStream, so that option turns compression on.
		writeFile((FileArchiveOutputStreamWrapper) create(FileArchiveType.TAR.getOutputStreamClass(), FileArchiveType.TAR.getInputOptions(), "true"), out);
		TarInputStream in = new TarInputStream(new GZIPInputStream(new ByteArrayInputStream(out.toByteArray())));
		TarEntry e = in.getNextEntry();
		assertEquals("d/a.txt", e.getName());
		assertArrayEquals(DATA, in.readAllBytes());
		// The archive must hold that one entry and nothing else.
		assertNull(in.getNextEntry());
	}

	@Test
	void tarWriterKeepsALinksNameAndTarget() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With "false" the output is read below as a plain tar, without GZIP.
		FileArchiveOutputStreamWrapper w = (FileArchiveOutputStreamWrapper) create(FileArchiveType.TAR.getOutputStreamClass(), FileArchiveType.TAR.getInputOptions(), "false");
		w.open(out);
		// 0120777 is a symbolic link's mode. The lambda supplies the link target, and a link has
		// no content reader.
		w.write("d/link", new Inode(13, 0120777, 5, 0, 0, 1700000000L), (SpecialFile) () -> "a.txt", null);
		w.close();
		TarEntry e = new TarInputStream(new ByteArrayInputStream(out.toByteArray())).getNextEntry();
		assertEquals("d/link", e.getName());
		assertEquals("a.txt", e.getLinkName());
	}

	@Test
	void ftpUploadEndsWithItsStream() throws Exception {
		FakeFtpServer server = new FakeFtpServer();
		// Port 0 lets the server pick a free port, which is read back when the options are filled.
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("u", "pw", "/"));
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/"));
		server.setFileSystem(fs);
		// The latch falls when the server handles QUIT, which lets the test see that closing the
		// upload stream ends the FTP session.
		CountDownLatch quit = new CountDownLatch(1);
		server.setCommandHandler("QUIT", new QuitCommandHandler() {
			@Override
			protected void handle(Command command, Session session) {
				quit.countDown();
				// Passing on to the normal handler keeps the server's reply to QUIT.
				super.handle(command, session);
			}
		});
		server.start();
		try {
			// Six values match DestinationType.FTP's options by position: host, the live port,
			// user, password, directory and file name.
			DestinationOutputStreamWrapper w = (DestinationOutputStreamWrapper) create(DestinationType.FTP.getOutputStreamClass(), DestinationType.FTP.getInputOptions(),
					"localhost", String.valueOf(server.getServerControlPort()), "u", "pw", "/", "a.tar");
			w.setSourceDate(new Date());
			OutputStream out = w.open();
			out.write(DATA);
			out.close();
			// await returns false after 5 seconds without QUIT, and the assertion then fails.
			assertTrue(quit.await(5, TimeUnit.SECONDS));
			// The only entry under "/" must hold exactly the uploaded bytes.
			FileEntry stored = (FileEntry) fs.listFiles("/").get(0);
			assertArrayEquals(DATA, stored.createInputStream().readAllBytes());
		} finally {
			server.stop();
		}
	}

	@Test
	void zipWriterMakesADeflatedZip() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// "6" is the zip type's only form value.
		writeFile((FileArchiveOutputStreamWrapper) create(FileArchiveType.ZIP.getOutputStreamClass(), FileArchiveType.ZIP.getInputOptions(), "6"), out);
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			assertEquals("d/a.txt", in.getNextEntry().getName());
			assertArrayEquals(DATA, in.readAllBytes());
			assertNull(in.getNextEntry());
		}
	}
}

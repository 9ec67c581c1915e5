/*
 * Writes filesystem entries into a zip stream. open() wraps the destination and chooses DEFLATED
 * at zipCompressionLevel when one is set, STORED otherwise, and must precede write(). write()
 * keeps only inode types 32768 and 16384, adjusts directory names, sets time, size and method,
 * copies content between putNextEntry and closeEntry, and checks the byte count against the inode
 * size. close() closes the zip stream.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.fs.FileSource;
import com.dalralin.backup.server.fs.FileTypeResolver;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.util.ServerException;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class ZipArchiveOutputStreamWrapper implements FileArchiveOutputStreamWrapper {
	/**
	 * Created by open() and used by write() and close() without a null check, so open() comes
	 * first.
	 */
	protected transient ZipOutputStream os = null;

	/**
	 * null means STORED; any other value selects DEFLATED at that level, both in open() and per
	 * entry in write().
	 */
	protected Integer zipCompressionLevel = null;

	// encoded string constants, decoded when the class is loaded
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode(""),
			decode("") };
	private static String ZIP_MIME_TYPE = decode("");


	@Override
	public OutputStream open(OutputStream baos) throws ServerException {
		os = new ZipOutputStream(baos);
		// setLevel is reached only when a level exists, so STORED streams never get one.
		if (zipCompressionLevel != null) {
			os.setMethod(ZipEntry.DEFLATED);
			os.setLevel(zipCompressionLevel.intValue());
		} else {
			os.setMethod(ZipEntry.STORED);
		}
		return os;
	}

	public Integer getZipCompressionLevel() {
		return zipCompressionLevel;
	}

	public void setZipCompressionLevel(Integer zipCompressionLevel) {
		this.zipCompressionLevel = zipCompressionLevel;
	}

	@Override
	public void write(String originalArchiveName, Inode inode, FsEntry entry, FileSource.FileContentRef contentRef)
			throws ServerException {
		int inodeType = FileTypeResolver.getFileType(inode);

		// Every other type, 40960 included, is skipped without an entry.
		if (inodeType != 32768 && inodeType != 16384) {
			return;
		}
		// The suffix is appended only for directories whose name does not already end with it, so
		// it is never doubled.
		if (inodeType == 16384 && !originalArchiveName.endsWith("")) {
			originalArchiveName += "";

		}
		ZipEntry ze = new ZipEntry(originalArchiveName);

			// Seconds to milliseconds, as in the tar writer.
			long millis = inode.getModificationTime() * 1000L;
			Calendar cal = Calendar.getInstance();
			// The year is taken from the time plus 1999 ms; when it lies more than 127 years after
			// 1980 the current time is used instead, e.g. a year of 2110 gives 130 and the entry
			// is stamped with now.
			cal.setTimeInMillis(millis + 1999);
			if (cal.get(Calendar.YEAR) - 1980 > 127) {
				cal = Calendar.getInstance();
				millis = cal.getTimeInMillis();
			}
			ze.setTime(millis);
		// The size comes from the inode for directories as well as files.
		ze.setSize(inode.getSize());
		// The method is set on each entry to match the choice made in open().
		ze.setMethod(zipCompressionLevel != null ? ZipEntry.DEFLATED : ZipEntry.STORED);
		try {
			os.putNextEntry(ze);
		} catch (IOException e) {
			throw new ServerException(STRINGS[1], e);
		}
		// Content is copied only when a reference is given, and only inside the open entry.
		if (contentRef != null) {
			write(inode, contentRef);
		}
		try {
			os.closeEntry();
		} catch (IOException e) {
			throw new ServerException(STRINGS[0], e);
		}
	}

	/**
	 * Same chunked copy as in the tar writer: at most 4096 bytes per read, stop on a negative
	 * count, and raise an error when the total differs from the inode size.
	 */
	protected void write(Inode inode, FileSource.FileContentRef contentRef) throws ServerException {
		long bytesWritten = 0;
		long bytesRemaining = inode.getSize();

		int bytesRead = 0;
		byte[] buf = new byte[4096];

		while (bytesRemaining > 0) {
			int bytesToWrite = (bytesRemaining < buf.length) ? (int) bytesRemaining : buf.length;

			try {
				bytesRead = contentRef.read(buf, 0, bytesToWrite);
			} catch (IOException e) {
				throw new ServerException(STRINGS[2], e);
			}
			if (bytesRead < 0) {
				break;
			}
			try {
				os.write(buf, 0, bytesRead);
			} catch (IOException e) {
				throw new ServerException(STRINGS[3], e);
			}

			bytesWritten += bytesRead;
			bytesRemaining -= bytesRead;
		}

		if (bytesWritten != inode.getSize()) {
			throw new ServerException(STRINGS[4] + bytesWritten + STRINGS[5]
					+ inode.getSize() + "");
		}
	}

	@Override
	public void close() throws IOException {
		os.close();
	}

	@Override
	public String getMIMEType() {
		return ZIP_MIME_TYPE;
	}

	// a single-character value is first masked with 0x39, then every character
	// is XORed with a repeating five-value mask
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// Only length-one inputs get the extra step, so their single character is effectively
		// XORed with 57 ^ 33, which is 24.
		if (chars.length == 1) {
			chars[0] ^= 0x39;
		}
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			// The positional mask repeats every five characters; index 5 uses 33 again.
			case 0:
				mask = 33;
				break;
			case 1:
				mask = 51;
				break;
			case 2:
				mask = 16;
				break;
			case 3:
				mask = 68;
				break;
			default:
				mask = 57;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}

/*
 * Writes filesystem entries into a tar stream, gzip-compressed when tarUseCompression is true.
 * open() wraps the destination and stores the tar stream in os, so it must run before write().
 * Each write() maps the inode type to a tar link flag, drops types without one, writes a header
 * with owner, mode, time and size, copies file content, and closes the entry. close() closes the
 * tar stream if one was opened, and getMIMEType reads the same compression flag that open() used.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.fs.FileSource;
import com.dalralin.backup.server.fs.FileTypeResolver;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.SpecialFile;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;

public class TarArchiveOutputStream implements FileArchiveOutputStreamWrapper {
	/**
	 * Set by open(); write() relies on it, and close() does nothing while it is still null.
	 */
	protected transient TarOutputStream os = null;
	/**
	 * Read as a plain boolean by both open() and getMIMEType, so it has to be set before either is
	 * called.
	 */
	protected Boolean tarUseCompression = null;

	private static final String UNCOMPRESSED_MIME_TYPE = decode("");
	private static final String COMPRESSED_MIME_TYPE = decode("");

	// encoded string constants, decoded when the class is loaded
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode("") };

	/**
	 * Translates an inode type value into a tar link flag, for example 32768 gives LF_NORMAL and
	 * 40960 gives LF_SYMLINK; any value not listed yields null, which write() treats as a signal
	 * to skip the entry.
	 */
	protected Byte getLinkFlagForInodeType(int inodeType) {
		Byte linkFlag = null;
		switch (inodeType) {
		case 40960:
			linkFlag = TarEntry.LF_SYMLINK;
			break;
		case 32768:
			linkFlag = TarEntry.LF_NORMAL;
			break;
		case 16384:
			linkFlag = TarEntry.LF_DIR;
			break;
		case 24576:
			linkFlag = TarEntry.LF_BLK;
			break;
		case 8192:
			linkFlag = TarEntry.LF_CHR;
			break;
		case 4096:
			linkFlag = TarEntry.LF_FIFO;
			break;
		default:
			break;
		}
		return linkFlag;
	}

	@Override
	public OutputStream open(OutputStream baos) throws ServerException {
		OutputStream outputStream;
		try {
			// The gzip layer sits beneath the tar stream, so tar blocks are compressed as they are
			// written through to baos.
			if (tarUseCompression) {
				outputStream = new GZIPOutputStream(baos);
			} else {
				outputStream = baos;
			}
			os = new TarOutputStream(outputStream);
			// GNU long-file mode lets names longer than the classic tar header field be written.
			os.setLongFileMode(TarOutputStream.LONGFILE_GNU);

		} catch (IOException e) {
			throw new ServerException(STRINGS[0], e);
		}
		return os;
	}

	@Override
	public void write(String entryName, Inode inode, FsEntry entry, FileSource.FileContentRef contentRef)
			throws ServerException {
		int inodeType = FileTypeResolver.getFileType(inode);

		// Ids are narrowed from long to int for TarEntry; values outside the int range wrap.
		Integer gid = Long.valueOf(inode.getGroupId()).intValue();
		Integer uid = Long.valueOf(inode.getUserId()).intValue();
		Byte linkFlag = getLinkFlagForInodeType(inodeType);
		TarEntry ze;

		// No header is written for unsupported types; the entry is silently left out.
		if (linkFlag == null) {
			return;
		}
		ze = new TarEntry(entryName, linkFlag.byteValue());
		// For symlinks the entry is cast to SpecialFile to read its target, so any other FsEntry
		// type here throws ClassCastException.
		if (inodeType == 40960) {
			ze.setLinkName(SpecialFile.class.cast(entry).getLinkTarget());
		}
		ze.setUserId(uid);
		ze.setGroupId(gid);
		// Inode times are in seconds and TarEntry expects milliseconds, e.g. 1700000000 becomes
		// 1700000000000.
		ze.setModTime(inode.getModificationTime() * 1000L);
		ze.setName(entryName);
		ze.setMode(inode.getMode());
		// Only regular files get an explicit size; other types keep TarEntry's default.
		if (inodeType == 32768) {
			ze.setSize(inode.getSize());
		}
		try {
			os.putNextEntry(ze);
		} catch (IOException e) {
			throw new ServerException(STRINGS[6], e);
		}
		// Content must be copied between putNextEntry and closeEntry so the bytes belong to this
		// entry.
		if (contentRef != null) {
			write(inode, contentRef);

		}
		try {
			os.closeEntry();
		} catch (IOException e) {
			throw new ServerException(STRINGS[5], e);
		}
	}

	/**
	 * Copies exactly inode.getSize() bytes in requests of at most 4096, e.g. 10000 bytes are asked
	 * for as 4096, 4096 and 1808; a negative read count ends the loop early, and any mismatch with
	 * the inode size raises an error.
	 */
	protected void write(Inode inode, FileSource.FileContentRef contentRef) throws ServerException {
		long bytesWritten = 0;
		long bytesRemaining = inode.getSize();

		int bytesRead = 0;
		byte[] buf = new byte[4096];

		while (bytesRemaining > 0) {
			// The last request is shrunk to what remains so no bytes past the recorded size are
			// read.
			int bytesToWrite = (bytesRemaining < buf.length) ? (int) bytesRemaining : buf.length;

			try {
				bytesRead = contentRef.read(buf, 0, bytesToWrite);
			} catch (IOException e) {
				throw new ServerException(STRINGS[1], e);
			}
			if (bytesRead < 0) {
				break;
			}
			try {
				os.write(buf, 0, bytesRead);
			} catch (IOException e) {
				throw new ServerException(STRINGS[4], e);
			}

			bytesWritten += bytesRead;
			bytesRemaining -= bytesRead;
		}

		// Catches sources that reached end of stream before the size recorded in the inode.
		if (bytesWritten != inode.getSize()) {
			throw new ServerException(STRINGS[2] + bytesWritten + STRINGS[3]
					+ inode.getSize() + "");
		}
	}


	@Override
	public void close() throws IOException {
		if (os != null) {
			os.close();
		}
	}

	@Override
	public String getMIMEType() {
		return tarUseCompression ? COMPRESSED_MIME_TYPE : UNCOMPRESSED_MIME_TYPE;
	}

	// XORs each character with a repeating five-value mask
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// Same positional XOR scheme as the other writers but with its own masks; index 6
			// falls in case 1 and uses 57.
			switch (i % 5) {
			case 0:
				mask = 82;
				break;
			case 1:
				mask = 57;
				break;
			case 2:
				mask = 74;
				break;
			case 3:
				mask = 33;
				break;
			default:
				mask = 117;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}

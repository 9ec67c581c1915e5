/*
 * Base for one page of a layer file that keeps its open flag and dirty value in memory and leaves
 * reading and writing the dirty byte to subclasses. Subclasses implement open, save,
 * readDirtyField and updateDirtyField; setDirty calls updateDirtyField only when the value
 * changes, and fileSizeFor takes a value read from disk without writing anything back. Positional
 * io and the 4-byte magic helpers go through the file field. close saves a page that is open and
 * dirty, then marks it closed. Many methods are other names that forward to one implementation.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.util.BinaryIO;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;

/** A page object of a layer file, with a dirty byte of its own in its page header. */
public abstract class AbstractDirtyFile {
	/** The page shown, under the names the subclasses use. */
	protected FileIdentity identity, currentMeta;
	/**
	 * Nothing in this class assigns file; transfer, readBuffer and the magic helpers dereference
	 * it, so a subclass must set it before they run.
	 */
	protected ArchiveFile file;
	protected long baseOffset, fileOffset, currentLength;
	protected boolean checksDisabled, skipChecks, syncOnSave;
	/** Scratch arrays (8 bytes) with views of the on-disk width. */
	protected final byte[] shortArray = new byte[8], countBytes = shortArray;
	/**
	 * Each view covers the first 2, 1 or 4 bytes of its array; ArchiveFile rewinds a buffer before
	 * every read or write, so one view can be reused for every call. The names on one line share
	 * one array, so two helpers using them at once overwrite each other.
	 */
	protected final ByteBuffer shortBuffer = ByteBuffer.wrap(shortArray, 0, 2), countBuffer = shortBuffer;
	protected final byte[] byteArray = new byte[8], dirtyBytes = byteArray;
	protected final ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray, 0, 1), dirtyBuffer = byteBuffer;
	protected final byte[] intArray = new byte[8], identityBytes = intArray;
	protected final ByteBuffer intBuffer = ByteBuffer.wrap(intArray, 0, 4), identityBuffer = intBuffer;
	private boolean open;
	private int dirtyValue;

	/**
	 * Does nothing; the page gets its state from open.
	 */
	protected AbstractDirtyFile() throws FileLayerException {
	}

	public abstract void open(BaseRecordLayer owner, FileIdentity id) throws FileLayerException, DirtyException;

	public abstract void save() throws FileLayerException;

	protected abstract int readDirtyField() throws FileLayerException;

	protected abstract void updateDirtyField() throws FileLayerException;

	/**
	 * Same contract as open, to which it forwards.
	 */
	public void attach(BaseRecordLayer owner, FileIdentity id) throws FileLayerException, DirtyException {
		open(owner, id);
	}

	public FileIdentity getHeader() {
		// Uses identity when set and falls back to currentMeta; if both are null, getId fails with
		// a NullPointerException.
		return identity != null ? identity : currentMeta;
	}

	public FileIdentity getPageAddress() { return getHeader(); }
	public FileIdentity getRecord() { return getHeader(); }

	public long getId() {
		return getHeader().getId();
	}

	public boolean isOpen() {
		return open;
	}

	protected void setOpen(boolean open) {
		this.open = open;
	}

	/** Recovery opens pages as they are: no dirty, magic or page checks. */
	public void setWritable(boolean recovery) {
		// Both check flags always receive the same value.
		checksDisabled = skipChecks = recovery;
	}

	protected void checkWritable() throws FileLayerException {
		// Checks only the open flag, not whether the underlying file was opened writable.
		if (!open)
			throw new FileLayerException("page is not open");
	}

	protected void ensureWritableCheck() throws FileLayerException {
		checkWritable();
	}

	// ---- dirty state: 1 = dirty; marking writes the dirty byte when the value changes
	protected void setDirty(boolean dirty) throws FileLayerException {
		int v = dirty ? 1 : 0;
		// Example: with the value at 0, setDirty(true) stores 1 and calls updateDirtyField once; a
		// second setDirty(true) finds no change and writes nothing.
		if (v != dirtyValue) {
			dirtyValue = v;
			updateDirtyField();
		}
	}

	protected void flush(boolean dirty) throws FileLayerException {
		setDirty(dirty);
	}

	/** Takes the dirty value read from disk. */
	protected void fileSizeFor(int value) throws FileLayerException {
		// Stores the disk value as is, without calling updateDirtyField, so loading a page never
		// rewrites its dirty byte; any nonzero value counts as dirty.
		dirtyValue = value;
	}

	protected void extendTo(int value) throws FileLayerException {
		fileSizeFor(value);
	}

	public int getDirtyValue() {
		return dirtyValue;
	}

	public int getDirtyState() {
		return getDirtyValue();
	}

	public boolean isDirty() {
		return dirtyValue != 0;
	}

	public boolean isModified() {
		// isModified and needsSave both come down to a nonzero dirty value.
		return isDirty();
	}

	public boolean needsSave() {
		return isModified();
	}

	// ---- io at absolute offsets
	protected int transfer(ByteBuffer b, long off) throws IOException {
		// ArchiveFile.write rewinds the buffer and loops until every byte up to the limit is
		// written, so the result is the buffer's limit.
		return file.write(b, off);
	}

	protected int writeBuffer(ByteBuffer b, long off) throws IOException {
		return transfer(b, off);
	}

	protected int readBuffer(ByteBuffer b, long off) throws IOException {
		return file.read(b, off);
	}

	protected long readMagic(long off) throws FileLayerException {
		byte[] b = new byte[4];
		try {
			// Reads 4 bytes at the offset and BinaryIO turns them into an unsigned 32-bit value;
			// IO and conversion errors both become FileLayerException.
			file.read(ByteBuffer.wrap(b), off);
			return BinaryIO.readUnsignedInt(b, 0);
		} catch (IOException | UtilException e) {
			throw new FileLayerException("cannot read magic number", e);
		}
	}

	protected void writeMagic(long magic, long off) throws FileLayerException {
		byte[] b = new byte[4];
		try {
			// Masking keeps only the low 32 bits, so a value of -1 is written as 0xFFFFFFFF.
			BinaryIO.writeUnsignedInt(b, 0, magic & 0xFFFFFFFFL);
			transfer(ByteBuffer.wrap(b), off);
		} catch (IOException | UtilException e) {
			throw new FileLayerException("cannot write magic number", e);
		}
	}

	protected void checkMagic(long expected, long actual) throws FileLayerException {
		// Both arguments are values; the base layer's checkMagic takes an offset as its second
		// argument and reads the value itself.
		FileLayer.checkMagic(expected, actual);
	}

	protected void verifyMagic(long expected, long actual) throws FileLayerException {
		checkMagic(expected, actual);
	}

	/**
	 * These checks always report true.
	 */
	public boolean isHeaderValid() { return true; }
	public boolean isVersionMatch() { return true; }
	public boolean isMagicValid() { return true; }
	public boolean isPageNumberValid() { return true; }

	public void close() throws Exception {
		// If save throws, the exception leaves before open is cleared, so the page still counts as
		// open.
		if (open && isDirty())
			save();
		open = false;
	}

	public String toString() {
		// The string ends with a newline.
		return getClass().getName() + " " + getHeader() + " dirty " + dirtyValue + "\n";
	}
}

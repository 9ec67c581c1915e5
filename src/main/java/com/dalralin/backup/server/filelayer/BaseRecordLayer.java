/*
 * Shared base for layer files. It tracks a loaded flag and an in-memory dirty value, stores the
 * dirty value as a 2-byte field, reads and writes 4-byte magic numbers, compares header values and
 * does positional io on whichever ArchiveFile io() finds first. Subclasses implement save,
 * readDirtyField and updateDirtyField; setDirty calls updateDirtyField only when the value
 * changes, while applyDirtyField takes a disk value without writing. close runs save, closes the
 * file and clears the loaded flag. Most methods are other names for one of these, kept so the
 * subclasses' calls resolve.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.util.BinaryIO;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the layer files: a header with magic numbers and a 2-byte dirty field, positional io,
 * and the open/dirty state. Subclasses name these members differently; the aliases below call the one implementation.
 */
public abstract class BaseRecordLayer {
	/** The layer's file, under the names the subclasses use. */
	protected ArchiveFile archive, archiveFile, raf, file;
	/**
	 * setSetId assigns setID and setId together, and checkSetID and applySetId compare against
	 * them; layerOffset and entryCount are only stored here.
	 */
	protected long setID, setId, entryCount, layerOffset;
	/**
	 * needFlush follows the last setDirty or applyDirtyField, and isModified reads it.
	 */
	protected boolean syncOnSave, sync, needFlush;
	/** Scratch arrays (8 bytes) with views of the on-disk width: 2, 4 and 1 bytes. */
	protected final byte[] shortBytes = new byte[8], sizeBytes = shortBytes, magicBytes = shortBytes, fileHeaderBytes = shortBytes;
	/**
	 * The names on one line are the same buffer over the same array, so a helper writing through
	 * sizeField changes what shortBuffer holds.
	 */
	protected final ByteBuffer shortBuffer = ByteBuffer.wrap(shortBytes, 0, 2), sizeField = shortBuffer, sizeRegion = shortBuffer, fileHeaderBuffer = shortBuffer;
	protected final byte[] intBytes = new byte[8], scratch = intBytes, valueBytes = intBytes, fieldBytes = intBytes;
	protected final ByteBuffer intBuffer = ByteBuffer.wrap(intBytes, 0, 4), headerRegion = intBuffer, valueField = intBuffer, fieldBuffer = intBuffer;
	protected final byte[] flagBytes = new byte[8], tableBytes = flagBytes;
	protected final ByteBuffer flagBuffer = ByteBuffer.wrap(flagBytes, 0, 1), tableRegion = flagBuffer;
	private final byte[] dirtyBytes = new byte[8];
	/**
	 * The dirty field has its own private array and view, so subclass use of the shared scratch
	 * buffers cannot alter the bytes writeDirtyAt sends.
	 */
	private final ByteBuffer dirtyView = ByteBuffer.wrap(dirtyBytes, 0, 2);
	private boolean loaded;
	private int dirtyValue;

	protected BaseRecordLayer() {
	}

	protected BaseRecordLayer(ArchiveFile file) {
		// Only raf and file are filled; io() prefers raf over file, and prefers archive or
		// archiveFile over both if a subclass sets them.
		this.raf = this.file = file;
	}

	public abstract void save() throws FileLayerException;

	protected abstract int readDirtyField() throws FileLayerException;

	protected abstract void updateDirtyField() throws FileLayerException;

	/** The file all helpers work on. */
	protected ArchiveFile io() {
		// Returns the first non-null of archive, archiveFile, raf and file, or null when none is
		// set; with archive and file naming different files, archive is used.
		return archive != null ? archive : archiveFile != null ? archiveFile : raf != null ? raf : file;
	}

	public void close() throws FileLayerException {
		try {
			// save runs while the file is still open; the finally block closes the file and clears
			// loaded even if save throws, and the save exception then propagates.
			save();
		} finally {
			if (io() != null)
				io().close();
			setLoaded(false);
		}
	}

	/** The set a paged file belongs to; other layers have none. */
	public LayerSet getSet() {
		// Callers must handle null, since only paged files override this.
		return null;
	}

	// ---- loaded state
	public boolean isLoaded() {
		return loaded;
	}

	protected void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	protected void checkLoaded() throws FileLayerException {
		if (!loaded)
			throw new FileLayerException("layer is not open");
	}

	protected void checkNotLoaded() throws FileLayerException {
		if (loaded)
			throw new FileLayerException("layer is already open");
	}

	protected void ensureOpen() throws FileLayerException {
		// Checks the file itself, not the loaded flag that checkOpen and checkLoaded test.
		if (io() == null || !io().isOpen())
			throw new FileLayerException("layer file is not open");
	}

	public boolean isReady() { return isLoaded(); }
	public boolean isOpen() { return isLoaded(); }
	protected void setReady(boolean b) { setLoaded(b); }
	protected void setOpen(boolean b) { setLoaded(b); }
	protected void setInitialized(boolean b) { setLoaded(b); }
	protected void checkOpen() throws FileLayerException { checkLoaded(); }
	protected void checkNotOpen() throws FileLayerException { checkNotLoaded(); }
	protected void ensureAccessible() throws FileLayerException { checkLoaded(); }

	// ---- dirty state: 1 = dirty, 0 = clean; marking writes the dirty field when the value changes
	protected void setDirty(boolean dirty) throws FileLayerException {
		int v = dirty ? 1 : 0;
		// needFlush is set on every call, but the field is written only on a change: from value 1,
		// setDirty(false) stores 0 and calls updateDirtyField once, and a second setDirty(false)
		// only sets needFlush again.
		needFlush = dirty;
		if (v != dirtyValue) {
			dirtyValue = v;
			updateDirtyField();
		}
	}

	/** Takes the dirty value read from disk. */
	protected void applyDirtyField(int value) throws FileLayerException {
		// Takes the disk value without writing it back; any nonzero value, such as 2, counts as
		// dirty and modified.
		dirtyValue = value;
		needFlush = value != 0;
	}

	public int getDirtyValue() {
		return dirtyValue;
	}

	public boolean isDirty() {
		return dirtyValue != 0;
	}

	public boolean isModified() {
		// This reads needFlush, which subclasses can change directly, while isDirty reads the
		// dirty value.
		return needFlush;
	}

	protected void setDirtyFlag(boolean b) throws FileLayerException { setDirty(b); }
	protected void setModified(boolean b) throws FileLayerException { setDirty(b); }
	protected void setDirtyFlag(int v) throws FileLayerException { applyDirtyField(v); }
	protected void setDirtyValue(int v) throws FileLayerException { applyDirtyField(v); }
	protected void setDirty(int v) throws FileLayerException { applyDirtyField(v); }
	protected void setHeaderLength(int v) throws FileLayerException { applyDirtyField(v); }
	protected int getDirtyFlag() { return getDirtyValue(); }
	protected int headerLength() { return getDirtyValue(); }
	public boolean isFileDirty() { return isDirty(); }
	public boolean needsSave() { return isModified(); }

	/** Writes the dirty value as the 2-byte field at the offset. */
	protected void writeDirtyAt(long off) throws FileLayerException {
		try {
			// The view's limit is 2, so exactly 2 bytes go to the offset, and the rewind in
			// ArchiveFile.write lets the view be reused.
			BinaryIO.writeShort(dirtyBytes, 0, dirtyValue);
			io().write(dirtyView, off);
		} catch (IOException | UtilException e) {
			throw new FileLayerException("cannot write dirty field", e);
		}
	}

	protected int readDirtyAt(long off) throws FileLayerException {
		try {
			// The result is BinaryIO.readShort of the 2 bytes read into the private view.
			io().read(dirtyView, off);
			return BinaryIO.readShort(dirtyBytes, 0);
		} catch (IOException | UtilException e) {
			throw new FileLayerException("cannot read dirty field", e);
		}
	}

	protected void writeFlag(long off) throws FileLayerException { writeDirtyAt(off); }
	protected int readFlag(long off) throws FileLayerException { return readDirtyAt(off); }
	protected void writeDirtyFlag(long off) throws FileLayerException { writeDirtyAt(off); }
	protected int readDirtyFlag(long off) throws FileLayerException { return readDirtyAt(off); }
	protected void writeDirtyValue(long off) throws FileLayerException { writeDirtyAt(off); }
	protected int readDirtyValue(long off) throws FileLayerException { return readDirtyAt(off); }
	protected void writeDirty(long off) throws FileLayerException { writeDirtyAt(off); }
	protected int readDirty(long off) throws FileLayerException { return readDirtyAt(off); }
	protected void writeField(long off) throws FileLayerException { writeDirtyAt(off); }
	protected int readField(long off) throws FileLayerException { return readDirtyAt(off); }

	// ---- positional io of a whole buffer (from its start to its limit)
	protected int write(ByteBuffer b, long off) throws IOException {
		return io().write(b, off);
	}

	protected int read(ByteBuffer b, long off) throws IOException {
		return io().read(b, off);
	}

	protected int writeAt(ByteBuffer b, long off) throws IOException { return write(b, off); }
	protected int readAt(ByteBuffer b, long off) throws IOException { return read(b, off); }
	protected int writeRegion(ByteBuffer b, long off) throws IOException { return write(b, off); }
	protected int readRegion(ByteBuffer b, long off) throws IOException { return read(b, off); }
	protected int writeField(ByteBuffer b, long off) throws IOException { return write(b, off); }
	protected int readField(ByteBuffer b, long off) throws IOException { return read(b, off); }
	protected int writeBuffer(ByteBuffer b, long off) throws IOException { return write(b, off); }
	protected int readBuffer(ByteBuffer b, long off) throws IOException { return read(b, off); }

	// ---- 4-byte magic numbers
	protected void writeMagic(long magic, long off) throws FileLayerException {
		byte[] b = new byte[4];
		try {
			// Masking keeps the low 32 bits: -1 is stored as 0xFFFFFFFF.
			BinaryIO.writeUnsignedInt(b, 0, magic & 0xFFFFFFFFL);
			io().write(ByteBuffer.wrap(b), off);
		} catch (IOException | UtilException e) {
			throw new FileLayerException("cannot write magic number", e);
		}
	}

	protected long readMagicAt(long off) throws FileLayerException {
		byte[] b = new byte[4];
		try {
			// A short read, including -1 at the end of the file, means the 4 bytes are not all
			// there.
			if (io().read(ByteBuffer.wrap(b), off) < 4)
				throw new FileLayerException("magic number missing");
			return BinaryIO.readUnsignedInt(b, 0);
		} catch (IOException | UtilException e) {
			throw new FileLayerException("cannot read magic number", e);
		}
	}

	/** Reads the magic number at the offset and compares it with the expected one. */
	protected void checkMagic(long magic, long off) throws FileLayerException {
		// Here the second argument is an offset to read from; checkMarker and verifyTag instead
		// take two values that are already known.
		FileLayer.checkMagic(magic, readMagicAt(off));
	}

	protected void writeMarker(long m, long off) throws FileLayerException { writeMagic(m, off); }
	protected long readMarker(long off) throws FileLayerException { return readMagicAt(off); }
	protected void verifyMarker(long m, long off) throws FileLayerException { checkMagic(m, off); }
	protected void checkMarker(long e, long a) throws FileLayerException { FileLayer.checkMagic(e, a); }
	protected void writeLongField(long m, long off) throws FileLayerException { writeMagic(m, off); }
	/**
	 * readLongField checks the value at the offset against m and returns nothing.
	 */
	protected void readLongField(long m, long off) throws FileLayerException { checkMagic(m, off); }
	protected void writeLong(long m, long off) throws FileLayerException { writeMagic(m, off); }
	protected long readLong(long off) throws FileLayerException { return readMagicAt(off); }
	protected void writeTag(long m, long off) throws FileLayerException { writeMagic(m, off); }
	protected long readSector(long off) throws FileLayerException { return readMagicAt(off); }
	protected void verifyTag(long e, long a) throws FileLayerException { FileLayer.checkMagic(e, a); }

	// ---- header value checks
	protected void checkValue(long expected, long actual) throws FileLayerException {
		// The values must match exactly, and the message gives both.
		if (expected != actual)
			throw new FileLayerException("header value " + actual + ", expected " + expected);
	}

	protected void checkVersion(long e, long a) throws FileLayerException { checkValue(e, a); }
	protected void checkHeaderSize(long e, long a) throws FileLayerException { checkValue(e, a); }
	protected void checkStoredValue(long e, long a) throws FileLayerException { checkValue(e, a); }
	protected void checkSlotSize(long e, long a) throws FileLayerException { checkValue(e, a); }
	protected void checkField(long e, long a) throws FileLayerException { checkValue(e, a); }
	protected void checkIntValue(long e, long a) throws FileLayerException { checkValue(e, a); }
	protected void verifyValue(long e, long a) throws FileLayerException { checkValue(e, a); }
	protected void checkLength(long e, long a) throws FileLayerException { checkValue(e, a); }
	protected void checkFieldLength(long e, long a) throws FileLayerException { checkValue(e, a); }
	/**
	 * setSetId must run first; until then setID is 0. Example: after setSetId(42), checkSetID(41)
	 * throws.
	 */
	protected void checkSetID(long v) throws FileLayerException { checkValue(setID, v); }
	protected void applySetId(long v) throws FileLayerException { checkValue(setId, v); }

	protected void setSetId(long id) {
		// Both fields get the id, so checkSetID and applySetId agree.
		setID = setId = id;
	}

	protected void setLayerOffset(long offset) {
		layerOffset = offset;
	}

	protected void writeValue(long count) {
		entryCount = count;
	}

	public String toString() {
		ArchiveFile f = io();
		// Shows "-" when no file is set.
		return getClass().getName() + " " + (f == null ? "-" : f.getFile().getPath()) + " dirty " + dirtyValue + "\n";
	}
}

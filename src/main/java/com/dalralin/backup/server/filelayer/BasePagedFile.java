/*
 * Gives a paged data file the names its subclasses call, on top of members inherited through
 * PagedFile. Subclasses supply newPage to build page identities and initFromFile(File) to open a
 * file; the two-argument initFromFile opens the stream and keeps it as dataFile, which
 * checkWritable then consults. Page range checks, level lookup and the dirty-value helpers all
 * forward to inherited state.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.partition.PartitionLayerKey;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/** PagedFile under the names the data files use. */
public abstract class BasePagedFile extends PagedFile {
	protected ArchiveFile dataFile;
	protected int pageLength;
	protected long currentLength;
	protected boolean syncRequired;
	/**
	 * These are the same buffer objects as the inherited intTarget and longTarget, not copies.
	 */
	protected final ByteBuffer intSlot = intTarget, longSlot = longTarget;

	protected BasePagedFile(PartitionFileLayer owner) {
		super(owner);
	}

	public abstract FileIdentity newPage(PartitionLayerKey key, long page);

	public abstract void initFromFile(File f) throws FileLayerException, DirtyException;

	public FileIdentity createIdentity(PartitionLayerKey key, long page) {
		return newPage(key, page);
	}

	public FileIdentity identityAt(PartitionLayerKey key, long page) {
		return newPage(key, page);
	}

	public void open(File f) throws FileLayerException, DirtyException {
		initFromFile(f);
	}

	protected void initFromFile(File f, boolean existing) throws FileLayerException {
		openFile(f, existing);
		// dataFile is only set here, after openFile; until then checkWritable has no file and
		// passes.
		dataFile = stream;
	}

	public void assertPageInRange(long page) throws FileLayerException {
		// Pages count from 0: with 10 pages, page 9 passes and page 10 throws.
		if (page >= getPageCount())
			throw new FileLayerException("page " + page + " out of range");
	}

	public int getPageLength() {
		return pageLength;
	}

	public int getEntryCount() {
		return getPageLength();
	}

	/** The data file id, which page identities carry as their level. */
	public int getLevel() {
		// Builds a throwaway identity with a null key and page 0 just to read its level, so
		// newPage must accept a null key.
		return newPage(null, 0).getLevel();
	}

	public LayerSet getSet() {
		// Each call builds a new LayerSet for the owner.
		return new LayerSet(owner, true);
	}

	public PartitionFileLayer getLocation() {
		return owner;
	}

	protected void checkWritable() throws FileLayerException {
		// Throws only for a data file opened read-only; with no data file yet there is nothing to
		// check.
		if (dataFile != null && !dataFile.isWritable())
			throw new FileLayerException("data file is read-only");
	}

	protected void setCurrentLength(long v) {
		currentLength = v;
	}

	protected void flush(boolean dirty) throws FileLayerException {
		setDirty(dirty);
	}

	protected void extendTo(int v) throws FileLayerException {
		// Here the value goes through applyDirtyField, so it is taken as read from disk and
		// nothing is written.
		applyDirtyField(v);
	}

	protected int getStoredPageCount() {
		return getDirtyValue();
	}

	protected boolean isDirtyOnDisk() {
		return isDirty();
	}

	protected void readMagic(long magic, long off) throws FileLayerException {
		// Reads the 4-byte value at the offset and throws on a mismatch; unlike the page base's
		// readMagic it returns nothing.
		FileLayer.checkMagic(magic, readMagicAt(off));
	}

	/**
	 * All slot helpers forward to the inherited positional read and write, so the buffer's limit
	 * alone sets how many bytes move.
	 */
	protected int writeIntSlot(ByteBuffer b, long off) throws IOException { return write(b, off); }
	protected int readIntSlot(ByteBuffer b, long off) throws IOException { return read(b, off); }
	protected int writeLongSlot(ByteBuffer b, long off) throws IOException { return write(b, off); }
	protected int readLongSlot(ByteBuffer b, long off) throws IOException { return read(b, off); }
	protected int writeDigestSlot(ByteBuffer b, long off) throws IOException { return write(b, off); }
	protected int readDigestSlot(ByteBuffer b, long off) throws IOException { return read(b, off); }
}

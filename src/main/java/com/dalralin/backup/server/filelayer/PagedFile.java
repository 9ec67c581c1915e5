/*
 * Base for layer files of fixed-size pages owned by a partition layer. openFile must run first,
 * since it sets the stream that every getter and read or write works on. Page size, page count,
 * free-list head and the writable flag are plain fields that subclasses fill from the header and
 * keep current. Many public methods are alternate names over the same few fields, so callers using
 * different names see the same values. Checksum and magic checks go through the base class's
 * dirty-field and FileLayer helpers.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.partition.PartitionLayerKey;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/** A layer file of fixed-size pages after a header (the state file; BasePagedFile for the data files). */
public abstract class PagedFile extends BaseRecordLayer {
	protected PartitionFileLayer owner;
	/**
	 * Null until openFile succeeds; every file getter returns this same object.
	 */
	protected ArchiveFile stream;
	/**
	 * Page length in bytes; getLastRecordSize and getEntryCount both return it.
	 */
	protected int recordSize;
	/**
	 * Page count; getRecordCount, getPageCount and getBlockCount all return it.
	 */
	protected int pageCount;
	protected boolean writable;
	/**
	 * Head of the free list as subclasses keep it; only setFreeList writes it here.
	 */
	protected long freeList;
	/** Header scratch: "int" fields are 2 bytes on disk, "long" fields 4 bytes. */
	protected final byte[] intBuffer = shortBytes, longBuffer = intBytes;
	protected final ByteBuffer intTarget = shortBuffer, longTarget = headerRegion;

	protected PagedFile(PartitionFileLayer owner) {
		this.owner = owner;
	}

	public abstract FileIdentity createIdentity(PartitionLayerKey key, long page);

	public FileIdentity lookupIdentity(PartitionLayerKey key, long page) {
		return createIdentity(key, page);
	}

	protected ArchiveFile io() {
		return stream;
	}

	/** Opens the file read-write; an existing file must be there already. */
	protected void openFile(File f, boolean existing) throws FileLayerException {
		// With existing set, a missing path or a directory fails before any open, so no new file
		// is made in its place.
		if (existing && !f.isFile())
			throw new FileLayerException("missing " + f.getPath());
		stream = new ArchiveFile(f, "", false);
		// The flag comes from how ArchiveFile actually opened the file, not from the caller.
		writable = stream.isWritable();
	}

	public ArchiveFile getFile() {
		return stream;
	}

	public ArchiveFile getDataFile() {
		return stream;
	}

	public ArchiveFile getOwner() {
		return stream;
	}

	public int getRecordCount() {
		return pageCount;
	}

	public int getPageCount() {
		return getRecordCount();
	}

	public int getBlockCount() {
		return getRecordCount();
	}

	public long getLastRecordSize() {
		return recordSize;
	}

	/** The page length the page cache of this file is made with. */
	public int getEntryCount() {
		return recordSize;
	}

	public LayerSet getSet() {
		// A new object on every call, always over the index cache, since false selects it.
		return new LayerSet(owner, false);
	}

	public LayerSet getRepository() {
		return getSet();
	}

	protected void setFreeList(long freeList) {
		this.freeList = freeList;
	}

	/**
	 * Both read and write at an absolute file offset through the base class's read and write, and
	 * return the byte count those give.
	 */
	protected int seekWrite(ByteBuffer b, long off) throws IOException { return write(b, off); }
	protected int seekRead(ByteBuffer b, long off) throws IOException { return read(b, off); }

	/** Compares values (not a value at an offset, as the base does). */
	protected void checkMagic(long expected, long actual) throws FileLayerException {
		FileLayer.checkMagic(expected, actual);
	}

	protected int getChecksum() {
		// The checksum is the base class's dirty value; reading and writing it go through
		// getDirtyValue and applyDirtyField.
		return getDirtyValue();
	}

	protected void setChecksum(int v) throws FileLayerException {
		applyDirtyField(v);
	}

	/**
	 * Stores v through setChecksum, so it lands in the same header field as the checksum.
	 */
	public void fileSizeFor(int v) throws FileLayerException {
		setChecksum(v);
	}
}

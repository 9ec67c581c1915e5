/*
 * Reads, writes and grows a paged index file that begins with a fixed header and then holds pages
 * of recordSize bytes each, starting at offset 34. create writes a fresh header into an empty
 * file, and open reads and checks an existing one; either must run before newPage, save or
 * refreshPageCount. The page count is kept in memory and rewritten into the header at offset 22
 * whenever it changes. A FreeSpaceLayer built over this file is created lazily and shut down by
 * close. close then resets pageSize and pageCount to -1.
 */
package com.dalralin.backup.server.filelayer.chain;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileIdentity;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.PageType;
import com.dalralin.backup.server.filelayer.PagedFile;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.partition.PartitionLayerKey;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class IndexFile extends PagedFile{
	private static Logger log = Logger.getLogger(IndexFile.class.getName());

	/**
	 * Message texts used for exceptions, logging and toString, selected by index.
	 */
	private static final String[] MESSAGES = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
	};
	
	public static final String INDEX_SUFFIX = decode("");

	private static final long MAGIC_1 = 3924097254L;

	private static final long HEADER_VALUE = 196864L;

	private static final long MAGIC_2 = 3874286056L;

	private static final long END_MAGIC = 4041733346L;

	/**
	 * Header length that readHeader requires to be stored at offset 8.
	 */
	private static final int HEADER_LENGTH = 20;

	protected static final long OFFSET_MAGIC_1 = 0L;

	protected static final long OFFSET_MAGIC_2 = 4L;

	protected static final long OFFSET_PAGE_SIZE = 8L;

	protected static final long OFFSET_PAGE_COUNT = 10L;

	private static final long OFFSET_CHECKSUM = 14L;

	private static final long OFFSET_FREE_LIST = 16L;

	private static final long OFFSET_ROOT = 20L;

	private static final long OFFSET_FLAGS = 22L;

	private static final long OFFSET_RESERVED = 26L;

	private static final long OFFSET_TRAILER = 30L;

	protected static final long OFFSET_DATA_START = 34L;

	/**
	 * Created only by initCache; stays null until then and is cleared by reset.
	 */
	private FreeSpaceLayer cache;
	private int pageSize;
	/**
	 * Must be set before open: readHeader throws DirtyException when the stored dirty state is set
	 * and this is false.
	 */
	private boolean dirtyAllowed = false;
	/**
	 * After open this holds the dirty state read from the header, and create sets it to false;
	 * save uses it to decide the dirty state left on disk.
	 */
	private boolean headerPending = true;
	/**
	 * Set only by markDiscard and never cleared here; it changes how save treats a pending header.
	 */
	private boolean discardOnSave = false;

	/** Decodes a string stored with a rotating XOR cipher. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 100;
				break;
			case 1:
				key = 51;
				break;
			case 2:
				key = 13;
				break;
			case 3:
				key = 109;
				break;
			default:
				key = 54;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public IndexFile(PartitionFileLayer owner) throws FileLayerException {
		super(owner);
		reset();
	}

	public synchronized int getPageSize() {
		return pageSize;
	}

	/**
	 * For an empty file this is the header size, pageOffset(0) = 34; otherwise it is the last
	 * record's offset plus that record's size, e.g. 3 records give 34 + 2 * recordSize +
	 * getLastRecordSize().
	 */
	public synchronized long getLength() {
		if (getRecordCount() == 0) {
			return pageOffset(0L);
		}
		return pageOffset(getRecordCount() - 1) + getLastRecordSize();
	}

	@Override
	public synchronized String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(MESSAGES[3]).append(this.pageSize).append("\n");
		 
		return sb.toString();
	}

	public synchronized void create(File targetFile, QuotaTracker quota)
			throws InvalidArgumentException, FileLayerException {
		checkNotOpen();

		openFile(targetFile, false);
		try
		{
			this.stream.seek(0L);
			// Only a brand-new empty file is accepted; a file with existing content makes create
			// fail rather than overwrite it.
			if ((this.stream.length() != 0L) || (this.stream.position() != 0L)) {
				throw new FileLayerException(
						MESSAGES[1]);
			}
		}
		catch (IOException e)
		{
			throw new FileLayerException(
					MESSAGES[0], e);
		}
		// The dirty state is set before the header is written, so the value written at offset 14
		// by writeHeader carries it.
		setDirty(true);
		this.headerPending = false;
		this.pageSize = 1024;
		// recordSize is derived from the fixed 1024 page size and must be set before pageOffset or
		// getLength are used.
		this.recordSize = ChainedRecordFile.computeFileSize(this.pageSize);
		setPageCount(0);
		writeHeader();
		setOpen(true);
		if (quota != null)
			quota.update(getLength());
	}

	public synchronized void open(File targetFile)
			throws FileLayerException, DirtyException {
		checkNotOpen();
		openFile(targetFile, true);
		reload();
	}

	@Override
	public synchronized void save()
			throws FileLayerException {
		// The shared static PageAddress.flags decides whether a pending header is cleared here.
		int flag = PageAddress.flags;
		if (isOpen())
		{
			writePageCount();
			if (this.writable)
			{
				try
				{
					this.stream.flush();
				}
				catch (IOException e)
				{
					throw new FileLayerException(MESSAGES[2], e);
				}
			}

			// With headerPending and flags 0, the file stays dirty unless markDiscard was called,
			// in which case it ends clean; with any other flags value it always ends clean.
			if (this.headerPending)
			{
				if (this.discardOnSave) {
					setDirty(false);
					if (flag == 0) {
						return;
					}
				}

				setDirty(true);
				if (flag == 0) {
					return;
				}
			}
			setDirty(false);
		}
	}

	@Override
	public synchronized void close()
			throws FileLayerException {
		// The finally block closes the stream and cache set and calls reset even when save or the
		// cache close throws.
		try {
			save();

			if (this.cache != null)
				this.cache.close();
		}
		finally {
			if (this.stream != null) {
				this.stream.close();
			}

			if ((this.cache != null) && (this.cache.getSet() != null))
				this.cache.getSet().close();
			reset();
		}
	}

	protected synchronized ChainedRecordFile newPage(ChainedRecordFile rb, QuotaTracker quota)
			throws FileLayerException, DirtyException {
		FileIdentity ro = null;

		// The new page number equals the current record count, so pages are always appended after
		// the last one.
		ro = createIdentity(this.owner.getPartitionKey(), getRecordCount());
		rb.create(ro, this, pageOffset(ro.getPageNumber()));
		this.pageCount += 1;
		// The grown count goes to disk at once instead of waiting for save.
		writePageCount();
		if (quota != null) {
			quota.update(getLastRecordSize());
		}
		return rb;
	}

	public synchronized long pageOffset(long pageNumber)
	{
		// Page n starts at 34 + n * recordSize, so page 0 sits right after the header.
		return OFFSET_DATA_START + pageNumber * this.recordSize;
	}

	@Override
	protected synchronized void updateDirtyField()
			throws FileLayerException {
		writeDirtyFlag(OFFSET_CHECKSUM);
	}

	@Override
	protected synchronized int readDirtyField()
			throws FileLayerException {
		return readDirtyFlag(OFFSET_CHECKSUM);
	}

	/**
	 * The value -1 in pageSize and pageCount marks that no header has been loaded.
	 */
	private void reset() {
		this.pageSize = -1;
		this.pageCount = -1;
		setOpen(false);
		this.cache = null;
	}
	/**
	 * Unlike initCache, this also loads the cache's contents if they are not loaded yet.
	 */
	public synchronized void prepareCache() throws FileLayerException, DirtyException {
		initCache();
		if (!this.cache.isLoaded())
			this.cache.load();
	}

	public synchronized void initCache() throws FileLayerException
	{
		if (this.cache == null) {
			this.cache = new FreeSpaceLayer(this);
		}
	}

	public synchronized FreeSpaceLayer getCache() {
		return this.cache;
	}

	private void writeHeader() throws FileLayerException {
		// Writes each header field through the shared int or long buffer and then writes END_MAGIC
		// at offset 30.
		try {
			writeLong(MAGIC_1, 0L);
			writeLong(MAGIC_2, 4L);

			BinaryIO.writeInt(this.intBuffer, 0, 20);
			seekWrite(this.intTarget, 8L);
			BinaryIO.writeLong(this.longBuffer, 0, HEADER_VALUE);
			seekWrite(this.longTarget, 10L);
			BinaryIO.writeInt(this.intBuffer, 0, getChecksum());
			seekWrite(this.intTarget, 14L);
			BinaryIO.writeLong(this.longBuffer, 0, this.freeList);
			seekWrite(this.longTarget, 16L);
			BinaryIO.writeInt(this.intBuffer, 0, this.pageSize);
			seekWrite(this.intTarget, 20L);
			BinaryIO.writeLong(this.longBuffer, 0, (long) this.pageCount);
			seekWrite(this.longTarget, 22L);
		}
		catch (IOException e) {
			throw new FileLayerException(
					MESSAGES[8], e);
		}
		catch (UtilException e) {
			throw new FileLayerException(
					MESSAGES[7], e);
		}

		writeLong(END_MAGIC, 30L);
	}

	private void readHeader() throws FileLayerException, DirtyException
	{
		try {
			checkMagic(MAGIC_1, readLong(0L));
			checkMagic(MAGIC_2, readLong(4L));

			seekRead(this.intTarget, 8L);
			// The header length is read first but checked only after the fixed value at offset 10
			// has passed.
			int headerLen = BinaryIO.readInt(this.intBuffer, 0);

			seekRead(this.longTarget, 10L);
			checkValue(HEADER_VALUE, BinaryIO.readLong(this.longBuffer, 0));

			checkLength(20, headerLen);

			seekRead(this.intTarget, 14L);
			setChecksum(BinaryIO.readInt(this.intBuffer, 0));
			// headerPending comes from the dirty state decoded out of the field just read.
			this.headerPending = isDirty();

			seekRead(this.longTarget, 16L);
			setFreeList(BinaryIO.readLong(this.longBuffer, 0));

			seekRead(this.intTarget, 20L);
			setPageSize(BinaryIO.readInt(this.intBuffer, 0));

			// recordSize has to be recomputed from the stored page size before any page offset is
			// derived.
			this.recordSize = ChainedRecordFile.computeFileSize(this.pageSize);

			seekRead(this.longTarget, 22L);
			setPageCount((int)BinaryIO.readLong(this.longBuffer, 0));

			// The dirty check comes last, so every header field is loaded even when DirtyException
			// is thrown.
			if ((isDirty()) && (!this.dirtyAllowed))
				throw new DirtyException(
						MESSAGES[4], this.owner.getPartitionKey());
		}
		catch (IOException e)
		{
			throw new FileLayerException(
					MESSAGES[5]);
		}
		catch (UtilException e) {
			throw new FileLayerException(
					MESSAGES[6]);
		}
	}
	private void reload()
			throws FileLayerException, DirtyException {
		// The count is zeroed before the header is read, and setOpen runs only if readHeader
		// succeeds.
		setPageCount(0);
		readHeader();
		setOpen(true);
	}

	private void writePageCount()
			throws FileLayerException {
		try {
			BinaryIO.writeLong(this.longBuffer, 0, (long) this.pageCount);
			seekWrite(this.longTarget, 22L);
		}
		catch (IOException e) {
			throw new FileLayerException(
					MESSAGES[10]);
		}
		catch (UtilException e) {
			throw new FileLayerException(
					MESSAGES[9]);
		}
	}

	private void setPageSize(int size)
	{
		this.pageSize = size;
	}

	private void setPageCount(int count) {
		this.pageCount = count;
	}
	
	@Override
	public FileIdentity createIdentity(PartitionLayerKey pk, long pageNumber)
	{
		return new FileIdentity(pk, pageNumber, PageType.IDX_PAGE_TYPE);
	}

	/**
	 * Creates and loads the cache on first use, then returns that cache's getFreeBytes value.
	 */
	public synchronized long getRootPage() throws FileLayerException, DirtyException {
		if (this.cache == null) {
			prepareCache();
		}
		return this.cache.getFreeBytes();
	}

	public boolean isDirtyAllowed() {
		return this.dirtyAllowed;
	}

	public void setDirtyAllowed(boolean allowed)
	{
		this.dirtyAllowed = allowed;
	}

	public void markDiscard() {
		this.discardOnSave = true;
	}

	/**
	 * Derives the page count from the file length and corrects the header when it differs; it
	 * returns true only when a correction was written.
	 */
	public boolean refreshPageCount() throws FileLayerException
	{
		boolean redo = false;
		try {
			long length = this.stream.length();
			int actualRecordSize = ChainedRecordFile.computeFileSize(this.pageSize);
			// A file no longer than the header holds no pages, so nothing is changed.
			if (length <= 34L) {
				redo = false;
			}
			else
			{
				// Ceiling division counts a partial trailing page as a page: with recordSize 100,
				// length 334 gives (300 + 99) / 100 = 3 and length 335 gives 4.
				long pageCount = (length - 34L + (actualRecordSize - 1)) / actualRecordSize;
				if (this.pageCount != pageCount)
				{
					log.info(
							MESSAGES[12] + this.pageCount + MESSAGES[13] + pageCount + "");

					this.pageCount = ((int)pageCount);
					writePageCount();
					redo = true;
				}
				else {
					return false;
				}
			}
		} catch (IOException e) {
			throw new FileLayerException(MESSAGES[11]);
		}
		return redo;
	}

	@Override
	protected void setDirty(boolean dirty) throws FileLayerException {
		super.setDirty(dirty);
	}

	@Override
	protected void setChecksum(int checksum) throws FileLayerException {
		super.setChecksum(checksum);
	}

}

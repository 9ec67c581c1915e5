/*
 * Manages one fixed-size page of records inside a shared IndexFile: a 16-byte header followed by
 * capacity slots of 33 bytes, each slot holding a 27-byte block entry and then a 6-byte page
 * address. Slots are handed out first by advancing freeHead through slots never used yet, then by
 * popping released slots from a linked free list that starts at freeTail and is chained through
 * each entry's next field. setCapacity must run before create or open so that the slot buffers and
 * the bitmap exist; open reads and checks an existing header, while create writes a fresh one.
 * Allocating, writing and releasing all mark both this page and its IndexFile dirty, and save
 * writes the free-list counters back.
 */
package com.dalralin.backup.server.filelayer.chain;

import com.dalralin.backup.server.ExceptionTraceFlags;
import com.dalralin.backup.server.filelayer.AbstractDirtyFile;
import com.dalralin.backup.server.filelayer.BaseRecordLayer;
import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileIdentity;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.RecordHandler;
import com.dalralin.backup.server.filelayer.io.BlockIo;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.BitMap;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ChainedRecordFile extends AbstractDirtyFile {
	private static Logger log = Logger.getLogger(ChainedRecordFile.class.getName());
	/**
	 * Only declared here; nothing in this class reads this limit or INITIAL_CAPACITY.
	 */
	public static final int MAX_FILE_SIZE = 64 * 1024 * 1024; // 64mb
	public static final int INITIAL_CAPACITY = 1024;
	public static final int HEADER_FIELD_SIZE = 12;
	public static final int DATA_OFFSET = 16;
	private static final long MAGIC = 3924097264L;
	/**
	 * Has the same value as NO_NEXT_INDEX, so clear leaves both list markers in the "no next"
	 * state.
	 */
	private static final int NULL_INDEX = 0xFFFF;
	private static final int NO_NEXT_INDEX = 0xFFFF;
	private static final int COUNT_OFFSET = 4;
	private static final int FLAG_OFFSET = 5;
	private static final int MAGIC_OFFSET = 6;
	private static final int FREE_COUNT_OFFSET = 10;
	private static final int FREE_HEAD_OFFSET = 12;
	private static final int FREE_TAIL_OFFSET = 14;
	private static final int PAGE_SIZE = 4096;
	private IndexFile store;
	private int capacity;
	/**
	 * Byte length of the page, recomputed by setCapacity through computeFileSize.
	 */
	private int fileLength;
	private int dataStart;
	private long storedMagic;
	private long storedVersion;
	private byte entryBytes[];
	private ByteBuffer entryBuffer;
	private byte dataBytes[];
	private ByteBuffer dataBuffer;
	private BlockEntry scratchEntry;
	private BitMap usedBitmap;
	private BlockIo io;
	/**
	 * Slots still available: the untouched slots from freeHead up plus every released slot on the
	 * free list.
	 */
	private int freeCount;
	/**
	 * Lowest slot never handed out yet; slots from here to capacity-1 are untouched, and
	 * NO_NEXT_INDEX means all of them have been used at least once.
	 */
	private int freeHead;
	/**
	 * Most recently released slot, the head of the free list that allocateIndex pops from and
	 * releaseRecord pushes onto.
	 */
	private int freeTail;

	/**
	 * Leaves the object unusable until setCapacity and then open or create are called.
	 */
	public ChainedRecordFile() throws FileLayerException {
	}

	@Override
	public synchronized void open(BaseRecordLayer store, FileIdentity identity) throws FileLayerException, DirtyException {
		// The cast needs the layer passed in to be an IndexFile, since its file, page offset and
		// dirty flag are used from here on.
		this.store = (IndexFile) store;
		if (isOpen()) {
			// Reopening the page that is already open keeps the in-memory counters and skips the
			// header read.
			if (this.identity.equals(identity)) {
				return;
			}
			// Switching to another page first flushes this page's counters, because the fields
			// below are overwritten.
			if (isDirty()) {
				save();
			}
		}
		this.identity = identity;
		file = this.store.getFile();
		baseOffset = this.store.pageOffset(identity.getId());
		io = new BlockIo(file, PAGE_SIZE);
		readHeader(this.identity);
		setOpen(true);
	}

	/**
	 * Uses the capacity set beforehand: every slot starts free, allocation begins at slot 0, and
	 * the free list starts empty.
	 */
	public synchronized void create(FileIdentity identity, IndexFile store, long offset) throws FileLayerException, DirtyException {
		if (needsSave())
			save();
		this.store = store;
		this.identity = identity;
		file = this.store.getFile();
		baseOffset = offset;
		io = new BlockIo(file, PAGE_SIZE);
		// Marked dirty before the header is written, so the dirty value stored in the new header
		// is the dirty one.
		setDirty(true);
		freeCount = capacity;
		freeHead = 0;
		freeTail = NO_NEXT_INDEX;
		writeHeader();
		setOpen(true);
	}

	public synchronized boolean readRecord(RecordHandler handler, BlockEntry entry, PageAddress address) throws FileLayerException, CorruptBlockException {
		// Example: index 2 gives 16 + 2 * 33 = 82 bytes from the page start; the entry takes bytes
		// 82 to 108 and the address starts at 82 + 27 = 109.
		long entryOffset = offsetOf(handler.index);
		try {
			// A handler that belongs to another page would read the wrong slot, so it is refused
			// before any read.
			if (handler.owner != identity.getId())
				throw new FileLayerException(strings[31] + new Long(identity.getId()).toString() + strings[33] + new Long(handler.owner).toString() + strings[0]);
			readInto(entryBuffer, baseOffset + entryOffset);
			entry.reset();
			entry.readFrom(entryBytes);
			if (!checksDisabled && entry.isCorrupt())
				throw new CorruptBlockException(strings[32]);
			readInto(dataBuffer, baseOffset + entryOffset + 27L);
			address.reset();
			address.readFrom(dataBytes);
		} catch (IOException e) {
			throw new FileLayerException(strings[1], e);
		}
		// A slot on the free list still reads without error; the caller learns from the return
		// value that it holds no live record.
		if (entry.isInUse())
			return true;
		return false;
	}

	public synchronized int markUsedBlocks(BitMap bitmap) throws FileLayerException {
		try {
			if (log.isDebugEnabled()) {
				log.debug(strings[15]);
			}
			// Starts from every slot marked used and then removes the free ones in two steps.
			bitmap.clear();
			if (log.isDebugEnabled()) {
				log.debug(strings[14] + (capacity - 1) + strings[0]);
			}
			bitmap.setRange(0, capacity - 1);
			int blocksUsed = capacity;
			// Example: capacity 10, freeHead 6 and a released list 2 then 4 gives bits 0..5 set,
			// then 2 and 4 cleared, so 6 - 2 = 4 slots are used.
			if (freeHead != NO_NEXT_INDEX) {
				bitmap.flip(freeHead, capacity - 1);
				blocksUsed = freeHead;
			}
			int nextIndex = freeTail;
			if (log.isDebugEnabled()) {
				log.debug(strings[16]);
			}
			while (nextIndex != NO_NEXT_INDEX) {
				bitmap.clear(nextIndex);
				blocksUsed--;
				int entryOffset = offsetOf(nextIndex);
				readInto(entryBuffer, baseOffset + entryOffset);
				scratchEntry.reset();
				// Only the next link matters here, so the entry is decoded without the corruption
				// check that readRecord applies.
				scratchEntry.decodeFrom(entryBytes);
				nextIndex = scratchEntry.getNext();
			}
			return blocksUsed;
		} catch (IOException e) {
			throw new FileLayerException(strings[1], e);
		}
	}

	/**
	 * Walks the free list from freeTail and returns a new BlockEntry for each released slot, most
	 * recently released first; unlike its neighbours this method is not synchronized.
	 */
	public List listEntries() throws FileLayerException {
		List entries = new Vector();
		int nextIndex = freeTail;
		while (nextIndex != NO_NEXT_INDEX) {
			BlockEntry entry = new BlockEntry();
			entry.reset();
			try {
				int entryOffset = offsetOf(nextIndex);
				readInto(entryBuffer, baseOffset + entryOffset);
			} catch (IOException e) {
				throw new FileLayerException(strings[1], e);
			}
			entry.parseFrom(entryBytes);
			nextIndex = entry.getNext();
			entries.add(entry);
		}
		return entries;
	}

	public synchronized void allocateRecord(RecordHandler handler, BlockEntry entry) throws FileLayerException {
		try {
			checkWritable();
			// Both the layer's write check and the underlying file's writability must pass before
			// any state changes.
			if (!file.isWritable()) {
				throw new FileLayerException(strings[43] + getId());
			}
			if (freeCount == 0) {
				throw new FileLayerException(strings[42] + identity.getId() + strings[0]);
			}
			if (!entry.isValid()) {
				throw new FileLayerException(strings[40]);
			}
			// Set before allocateIndex changes the counters, so the page and the IndexFile are
			// both flagged for save.
			setDirty(true);
			handler.index = allocateIndex();
			handler.owner = identity.getId();
			entry.encodeTo(entryBytes);
			int entryOffset = offsetOf(handler.index);
			transfer(entryBuffer, baseOffset + entryOffset);
			// Owner and index are filled in just above, which writeRecordData needs; the slot's
			// address starts out as the largest PageAddress until the caller writes a real one.
			writeRecordData(handler, PageAddress.maxValue());
		} catch (IOException e) {
			throw new FileLayerException(strings[41], e);
		}
	}

	public synchronized void writeRecordData(RecordHandler handler, PageAddress address) throws FileLayerException {
		try {
			checkWritable();
			if (handler.owner != identity.getId())
				throw new FileLayerException(strings[36] + new Long(identity.getId()).toString() + strings[35] + new Long(handler.owner).toString() + strings[0]);
			setDirty(true);
			// Only the 6-byte address part of the slot is rewritten; the entry bytes are left as
			// they are.
			address.writeTo(dataBytes);
			int entryOffset = offsetOf(handler.index);
			transfer(dataBuffer, baseOffset + entryOffset + 27L);
		} catch (IOException e) {
			throw new FileLayerException(strings[34], e);
		}
	}

	public synchronized void releaseRecord(RecordHandler handler) throws FileLayerException {
		try {
			checkWritable();
			if (handler.owner != identity.getId())
				throw new FileLayerException(strings[11] + new Long(identity.getId()).toString() + strings[13] + new Long(handler.owner).toString() + strings[0]);
			setDirty(true);
			// A fresh entry that is not in use replaces whatever the slot held, and it links to
			// the previous list head.
			scratchEntry.reset();
			scratchEntry.setInUse(false);
			scratchEntry.setNext(freeTail);
			// The slot becomes the new head of the free list, so the next allocateIndex that finds
			// freeHead used up will hand it out first.
			freeTail = handler.index;
			scratchEntry.writeTo(entryBytes);
			int entryOffset = offsetOf(freeTail);
			transfer(entryBuffer, baseOffset + entryOffset);
			freeCount++;
		} catch (IOException e) {
			throw new FileLayerException(strings[12], e);
		}
	}

	/**
	 * Removes every live record in this page whose owner is id, puts a copy of each readable entry
	 * with its address into results, and returns how many slots were released.
	 */
	public synchronized int collectMatching(long id, Map results) throws FileLayerException {
		int count = 0;
		int nextIndex = 0;
		BlockEntry entry = new BlockEntry();
		RecordHandler handler = new RecordHandler();
		if (log.isDebugEnabled()) {
			log.debug(strings[37]);
		}
		// Refreshes usedBitmap so the loop visits only slots that are not free.
		int usedInFile = countUsed();
		if (log.isDebugEnabled()) {
			log.debug(strings[38] + usedInFile + strings[0]);
		}
		if (usedInFile > 0) {
			// Results are cleared only when the page has used slots; with none, the map is
			// returned untouched and the count is 0.
			results.clear();
			for (nextIndex = 0; nextIndex < capacity; nextIndex++) {
				if (!usedBitmap.get(nextIndex))
					continue;
				int entryOffset = offsetOf(nextIndex);
				try {
					readInto(entryBuffer, baseOffset + entryOffset);
				} catch (IOException e) {
					throw new FileLayerException(strings[1], e);
				}
				entry.reset();
				entry.readFrom(entryBytes);
				if (entry.getOwner() == id) {
					BlockEntry resultEntry = new BlockEntry();
					entry.copyTo(resultEntry);
					PageAddress resultAddress = new PageAddress();
					// A corrupt entry is still released and counted, but it gets no results entry
					// because its address is not read.
					if (!entry.isCorrupt()) {
						try {
							readInto(dataBuffer, baseOffset + entryOffset + 27L);
						} catch (IOException e) {
							throw new FileLayerException(strings[39], e);
						}
						try {
							resultAddress.readFrom(dataBytes);
							results.put(resultEntry, resultAddress);
						} catch (FileLayerException e) {
							// unreadable record data is left out of the results
						}
					}
					handler.reset();
					handler.owner = identity.getId();
					handler.index = nextIndex;
					// Releasing inside the scan changes the free list on disk, but the bitmap
					// taken beforehand still drives which slots are visited.
					releaseRecord(handler);
					count++;
				}
			}
		}
		return count;
	}

	public synchronized int getFreeCount() {
		return freeCount;
	}

	public synchronized int getCapacity() {
		return capacity;
	}

	@Override
	public synchronized String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(strings[28]).append(fileLength).append("\n");
		sb.append(strings[29]).append(capacity).append("\n");
		sb.append(strings[27]).append(dataStart).append("\n");
		sb.append(strings[26]).append(freeCount).append("\n");
		sb.append(strings[30]).append(freeHead).append("\n");
		sb.append(strings[25]).append(freeTail).append("\n");
		return sb.toString();
	}

	public synchronized int getFileLength() {
		return fileLength;
	}

	@Override
	public synchronized void save() throws FileLayerException {
		// When nothing changed, save writes nothing and does not sync.
		if (!needsSave())
			return;
		try {
			if (log.isDebugEnabled()) {
				log.debug(strings[10]);
			}
			// Only the three free-list counters are written; the magic and identity fields keep
			// what create wrote.
			BinaryIO.writeCount(countBytes, 0, freeCount);
			transfer(countBuffer, baseOffset + FREE_COUNT_OFFSET);
			BinaryIO.writeCount(countBytes, 0, freeHead);
			transfer(countBuffer, baseOffset + FREE_HEAD_OFFSET);
			BinaryIO.writeCount(countBytes, 0, freeTail);
			transfer(countBuffer, baseOffset + FREE_TAIL_OFFSET);
			if (syncOnSave) {
				file.sync();
			}
			setDirty(false);
		} catch (UtilException e) {
			throw new FileLayerException(strings[9], e);
		} catch (IOException e) {
			throw new FileLayerException(strings[9], e);
		}
	}

	public static int computeFileSize(int capacity) {
		// Example: capacity 1024 gives 16 + 1024 * 33 = 33808 bytes.
		return DATA_OFFSET + capacity * 33;
	}

	@Override
	protected void updateDirtyField() throws FileLayerException {
		try {
			// Unlike the other header writes, this goes straight to BlockIo.
			BinaryIO.writeInt(dirtyBytes, 0, getDirtyValue());
			io.write(dirtyBuffer, baseOffset + COUNT_OFFSET);
		} catch (IOException e) {
			throw new FileLayerException(strings[8]);
		} catch (UtilException e) {
			throw new FileLayerException(strings[7]);
		}
	}

	@Override
	protected int readDirtyField() throws FileLayerException {
		try {
			int dirtyValue = -1;
			readInto(dirtyBuffer, baseOffset + COUNT_OFFSET);
			dirtyValue = BinaryIO.readInt(dirtyBytes, 0);
			return dirtyValue;
		} catch (IOException e) {
			throw new FileLayerException(strings[8]);
		} catch (UtilException e) {
			throw new FileLayerException(strings[7]);
		}
	}

	private int allocateIndex() throws FileLayerException {
		int entryOffset;
		int freeIndex;
		// While untouched slots remain, they are handed out in ascending order without reading the
		// disk; example: capacity 4 and freeHead 3 returns 3 and sets freeHead to NO_NEXT_INDEX.
		if (freeHead != NO_NEXT_INDEX) {
			freeIndex = freeHead;
			if (freeHead + 1 == capacity) {
				freeHead = NO_NEXT_INDEX;
			} else {
				freeHead++;
			}
			if (log.isDebugEnabled()) {
				log.debug(strings[3] + freeHead + strings[0]);
				log.debug(strings[2] + freeIndex + strings[6]);
			}
			freeCount--;
			return freeIndex;
		}
		// Both sources are used up, which freeCount would normally have caught in allocateRecord.
		if (freeTail == NO_NEXT_INDEX) {
			throw new FileLayerException(strings[5]);
		}
		freeIndex = freeTail;
		try {
			entryOffset = offsetOf(freeIndex);
			readInto(entryBuffer, baseOffset + entryOffset);
		} catch (IOException e) {
			throw new FileLayerException(strings[1], e);
		}
		scratchEntry.reset();
		scratchEntry.decodeFrom(entryBytes);
		// Pops the list head; its stored next link becomes the new head.
		freeTail = scratchEntry.getNext();
		if (log.isDebugEnabled()) {
			log.debug(strings[2] + freeIndex + strings[4]);
		}
		freeCount--;
		return freeIndex;
	}

	public void setCapacity(int capacity) {
		// fileLength is recomputed only when the capacity actually changes.
		if (this.capacity != capacity) {
			fileLength = computeFileSize(capacity);
		}
		this.capacity = capacity;
		dataStart = DATA_OFFSET;
		if (scratchEntry == null)
			scratchEntry = new BlockEntry();
		scratchEntry.reset();
		// Buffers of the right size are reused and zeroed rather than reallocated; 27 and 6 match
		// the entry and address parts of a slot.
		if (entryBytes == null || entryBytes.length != 27)
			entryBytes = new byte[27];
		Arrays.fill(entryBytes, (byte) 0);
		entryBuffer = ByteBuffer.wrap(entryBytes);
		if (dataBytes == null || dataBytes.length != 6)
			dataBytes = new byte[6];
		Arrays.fill(dataBytes, (byte) 0);
		dataBuffer = ByteBuffer.wrap(dataBytes);
		// The bitmap gets one bit per slot and is emptied, so markUsedBlocks has to run before it
		// is trusted.
		if (usedBitmap == null || usedBitmap.size() != this.capacity)
			usedBitmap = new BitMap(this.capacity);
		usedBitmap.clear();
	}

	private int offsetOf(int index) {
		return dataStart + index * 33;
	}

	private synchronized void readHeader(FileIdentity identity) throws FileLayerException, DirtyException {
		try {
			storedMagic = readMagic(baseOffset);
			if (!checksDisabled)
				checkMagic(MAGIC, storedMagic);
			readInto(dirtyBuffer, baseOffset + COUNT_OFFSET);
			int dirtyValue = BinaryIO.readInt(dirtyBytes, 0);
			// The raw dirty value read from the header is handed on; a value of 1 is forwarded to
			// the IndexFile as well.
			fileSizeFor(dirtyValue);
			// Opening a page left dirty is refused unless checks are disabled; with tracing on,
			// the message also names the identity being opened.
			if (!checksDisabled && isDirty()) {
				if (ExceptionTraceFlags.isTraceEnabled())
					throw new DirtyException(identity + strings[21], this.identity);
				else
					throw new DirtyException(strings[18], this.identity);
			}
			readInto(dirtyBuffer, baseOffset + FLAG_OFFSET);
			BinaryIO.readInt(dirtyBytes, 0);
			readInto(identityBuffer, baseOffset + MAGIC_OFFSET);
			this.storedVersion = BinaryIO.readLong(identityBytes, 0);
			this.identity = identity;
			// The id stored in the header must match the page being opened, so a page offset that
			// points at another page's data is refused.
			if (!checksDisabled && this.storedVersion != this.identity.getId())
				throw new FileLayerException(strings[20] + new Long(this.storedVersion).toString() + strings[17] + new Long(this.identity.getId()).toString() + strings[0]);
			// The counters are restored last, only after all header checks have passed.
			readInto(countBuffer, baseOffset + FREE_COUNT_OFFSET);
			freeCount = BinaryIO.readCount(countBytes, 0);
			readInto(countBuffer, baseOffset + FREE_HEAD_OFFSET);
			freeHead = BinaryIO.readCount(countBytes, 0);
			readInto(countBuffer, baseOffset + FREE_TAIL_OFFSET);
			freeTail = BinaryIO.readCount(countBytes, 0);
		} catch (UtilException e) {
			throw new FileLayerException(strings[19], e);
		} catch (IOException e) {
			throw new FileLayerException(strings[19], e);
		}
	}

	private synchronized void writeHeader() throws FileLayerException {
		if (log.isDebugEnabled()) {
			log.debug(strings[24]);
		}
		try {
			writeMagic(MAGIC, baseOffset);
			BinaryIO.writeInt(dirtyBytes, 0, getDirtyValue());
			transfer(dirtyBuffer, baseOffset + COUNT_OFFSET);
			// The field at FLAG_OFFSET is always written as zero, and readHeader reads it without
			// using the value.
			BinaryIO.writeInt(dirtyBytes, 0, 0);
			transfer(dirtyBuffer, baseOffset + FLAG_OFFSET);
			BinaryIO.writeLong(identityBytes, 0, identity.getId());
			transfer(identityBuffer, baseOffset + MAGIC_OFFSET);
			BinaryIO.writeCount(countBytes, 0, freeCount);
			transfer(countBuffer, baseOffset + FREE_COUNT_OFFSET);
			BinaryIO.writeCount(countBytes, 0, freeHead);
			transfer(countBuffer, baseOffset + FREE_HEAD_OFFSET);
			BinaryIO.writeCount(countBytes, 0, freeTail);
			transfer(countBuffer, baseOffset + FREE_TAIL_OFFSET);
		} catch (IOException e) {
			throw new FileLayerException(strings[23], e);
		} catch (UtilException e) {
			throw new FileLayerException(strings[22], e);
		}
	}

	private int countUsed() throws FileLayerException {
		// Rebuilds usedBitmap as a side effect and returns the number of used slots.
		return markUsedBlocks(usedBitmap);
	}

	public synchronized boolean isEmpty() {
		// True when no slot is free, so no further allocation can succeed.
		return freeCount == 0;
	}

	public synchronized boolean isFull() {
		// True only when every slot is free, that is, when the page holds no records at all.
		if (freeCount != capacity)
			return false;
		return true;
	}

	@Override
	public boolean isHeaderValid() {
		return storedMagic == MAGIC;
	}

	@Override
	public boolean isVersionMatch() {
		return storedVersion == identity.getId();
	}

	/**
	 * Resets only the in-memory counters; nothing is marked dirty or written, so the on-disk
	 * header keeps its old values until a later save.
	 */
	public void clear() {
		freeCount = 0;
		freeHead = NULL_INDEX;
		freeTail = NULL_INDEX;
	}

	@Override
	protected void setDirty(boolean dirty) throws FileLayerException {
		// Only a change to dirty is passed up to the IndexFile; clearing this page leaves the
		// IndexFile's flag alone.
		if (dirty) {
			store.setDirty(dirty);
		}
		super.setDirty(dirty);
	}

	@Override
	protected void fileSizeFor(int size) throws FileLayerException {
		if (size == 1) {
			store.fileSizeFor(size);
		}
		super.fileSizeFor(size);
	}

	protected void readInto(ByteBuffer dest, long pos) throws FileLayerException, IOException {
		io.seek(pos);
		// The array is filled directly up to the buffer's limit, so the buffer's position is not
		// advanced and it can be reused without a flip.
		dest.rewind();
		io.read(dest.array(), 0, dest.limit());
	}

	@Override
	protected int transfer(ByteBuffer block, long position) throws IOException {
		return io.write(block, position);
	}

	private static final String[] strings;

	static {
		// message texts are stored encoded and decoded with a repeating five-value XOR key
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "" };
		// Each text is turned back character by character with a key chosen by the character's
		// position modulo five, then interned so that equal texts share one instance.
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char chars[] = encoded[index].toCharArray();
			for (int b = 0; b < chars.length; b++) {
				int key;
				switch (b % 5) {
				case 0:
					key = 82;
					break;
				case 1:
					key = 67;
					break;
				case 2:
					key = 62;
					break;
				case 3:
					key = 113;
					break;
				default:
					key = 56;
					break;
				}
				chars[b] = (char) (chars[b] ^ key);
			}
			strings[index] = (new String(chars)).intern();
		}
	}
}

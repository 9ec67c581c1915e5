/*
 * Manages one page of a paged file as a grid of equal-size blocks, each with an 8-byte entry in a
 * table after a 22-byte header, and hands blocks out and takes them back. Space comes first from a
 * cursor over never-used blocks, then from a chain of released blocks linked through entry next
 * fields. Entry value 65534 marks a block in use, and 65535 ends a list. configure must run first;
 * then open reads and validates an existing header, or initialize writes a fresh one, and both
 * size the buffers through initBuffers. write, read and free act on the block named by a
 * PageAddress slot, and save writes the changed counters back.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.BaseRecordLayer;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileIdentity;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.AbstractDirtyFile;
import com.dalralin.backup.server.filelayer.bitmap.RecordHandler;
import com.dalralin.backup.server.filelayer.chain.PageAddress;
import com.dalralin.backup.server.filelayer.io.BlockIo;
import com.dalralin.backup.server.web.screens.ScreenState;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.BitMap;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Relies on the inherited file, fileOffset, currentMeta, skipChecks and small byte, short and int
 * scratch buffers; most methods synchronize on the instance.
 */
public class JournaledFileLayer extends AbstractDirtyFile
{
  private static Logger LOG;
  public static final int HEADER_MAGIC_SIZE = 18;
  public static final int DIRECT_IO_THRESHOLD = 4096;
  private static final int BUFFER_SIZE = 1024;

  private static final long MAGIC = 4041733108L;
  /**
   * Header layout in bytes from fileOffset: magic 0-3, dirty flag 4, status 5, page number 6-9,
   * block size 10-13, then shorts for block count 14, available count 16, free head 18 and free
   * tail 20, so entries start at 22.
   */
  private static final int OFFSET_DIRTY_FLAG = 4;
  private static final int OFFSET_STATUS = 5;
  private static final int OFFSET_LENGTH = OFFSET_STATUS + 1;

  private static final int OFFSET_BLOCK_SIZE = OFFSET_LENGTH + 4;
  private static final int OFFSET_BLOCK_COUNT = OFFSET_BLOCK_SIZE + 4;
  private static final int OFFSET_USED_COUNT = OFFSET_BLOCK_COUNT + 2;
  private static final int OFFSET_FREE_HEAD = OFFSET_USED_COUNT + 2;
  private static final int OFFSET_FREE_TAIL = OFFSET_FREE_HEAD + 2;
  private static final int OFFSET_ENTRIES = OFFSET_FREE_TAIL + 2;
  private int blockSize;
  private int blockCount;
  private int bitmapSize;
  private int entrySize;
  private int fileId;
  private int tableSize;
  /**
   * Offset of block 0's data from fileOffset: 22 plus 8 bytes per entry.
   */
  private int dataStart;
  /**
   * Scratch entry shared by read, write, free, markFreeBlocks and popFreeBlock; each call
   * overwrites it, so its contents only mean something right after the call that loaded it.
   */
  private JournalEntry entry;
  private long magic;
  private long expectedLength;
  private boolean hasChecksums;
  /**
   * When hasChecksums is set, the whole entry table is held here: flushHeader loads it from
   * fileOffset+22, save writes it back, and entry offsets then index this array instead of the
   * file.
   */
  private byte[] checksumTable;
  private ByteBuffer checksumBuffer;
  private byte[] entryBytes;
  private ByteBuffer entryBuffer;
  private byte[] dataBytes;
  private ByteBuffer dataBuffer;
  private int bitmapMode;
  private PagedFileLayer owner;
  private byte[] headerBytes;
  private ByteBuffer headerBuffer;
  /**
   * Reads and writes the header and entries through a 1024-byte buffer; bufferedReader serves
   * block data in buffered mode.
   */
  private BlockIo reader;
  private BlockIo bufferedReader;
  /**
   * Counts blocks available to write, not blocks in use: initialize sets it to blockCount,
   * popFreeBlock lowers it and free raises it.
   */
  private int usedCount;
  /**
   * Index of the next never-used block; it only moves upward and becomes 65535 once the last index
   * has been handed out.
   */
  private int freeHead;
  /**
   * Most recently released block, the head of a last-in first-out chain; 65535 when the chain is
   * empty.
   */
  private int freeTail;
  private static final String[] STRINGS;

  /**
   * Fills STRINGS, the message table for exceptions and logs, by transforming and interning each
   * entry, then creates the logger.
   */
  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "",
      "", "", "", "", "", "", "",
      "", "", "", "", "", "", "",
      "", "", "", "", "", "", "",
      "", "", "", "", "", "", "",
      "", "", "", "", "", "", "",
      "", "", "", "", "", "", ""
    };
    String[] decoded = new String[49];
    for (int n = 0; n < encoded.length; n++) {
      // each character is XORed with a five-value rolling key
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
        case 0:
          key = 85;
          break;
        case 1:
          key = 68;
          break;
        case 2:
          key = 26;
          break;
        case 3:
          key = 54;
          break;
        default:
          key = 15;
          break;
        }
        chars[i] = (char)(chars[i] ^ key);
      }
      decoded[n] = new String(chars).intern();
    }
    STRINGS = decoded;
    LOG = Logger.getLogger(JournaledFileLayer.class.getName());
  }

  public JournaledFileLayer()
    throws FileLayerException
  {
  }

  /**
   * Binds this layer to page meta of owner, which must be a PagedFileLayer or the cast throws.
   * Reopening the same meta does nothing; switching pages first saves a dirty current page. The
   * header is read before the buffers are sized, because initBuffers needs blockSize and
   * blockCount from it.
   */
  @Override
  public synchronized void open(BaseRecordLayer owner, FileIdentity meta) throws FileLayerException, DirtyException
  {
    this.owner = ((PagedFileLayer)owner);

    if (isOpen()) {
      if (this.currentMeta.equals(meta)) {
        return;
      }
      if (isDirty()) {
        save();
      }
    }
    // The page's level must equal the owner's level, otherwise FileLayerException.
    verifyInts(this.owner.getLevel(), meta.getLevel());
    this.currentMeta = meta;
    this.file = this.owner.getFile();
    this.fileOffset = this.owner.getPageOffset(meta.getPageNumber());

    this.reader = new BlockIo(this.file, 1024);

    readHeader();

    initBuffers();

    // Loads the entry table into memory now, after initBuffers has allocated checksumTable at 8
    // bytes per block.
    if (this.hasChecksums) {
      flushHeader();
    }

    setOpen(true);
  }

  /**
   * Formats a fresh page at startOffset with every block available and an empty release chain, and
   * writes the whole header. configure must have run first, since entry is created there. Pending
   * changes of the previously bound page are saved before the fields are overwritten.
   */
  public synchronized void initialize(FileIdentity meta, PagedFileLayer owner, long startOffset, int blockSize, int blockCount) throws FileLayerException {
    boolean single = PagedFileLayer.singleStep;
    if (isModified()) {
      save();
    }

    verifyInts(owner.getLevel(), meta.getLevel());
    if (this.dataBytes != null) {
      Arrays.fill(this.dataBytes, (byte)0);
    }
    if (this.entryBytes != null) {
      Arrays.fill(this.entryBytes, (byte)0);
    }
    if (this.checksumTable != null) {
      Arrays.fill(this.checksumTable, (byte)0);
    }
    this.entry.clear();
    this.owner = owner;
    this.currentMeta = meta;
    this.file = owner.getFile();
    this.fileOffset = startOffset;
    this.blockSize = blockSize;
    this.blockCount = blockCount;
    this.currentLength = this.currentMeta.getLength();
    // Flushes the owner and then the inherited state before the new header goes to disk.
    flush(true);
    // Example: blockCount 100 gives 100 available blocks, freeHead 0 and no released blocks.
    this.usedCount = this.blockCount;
    this.freeHead = 0;
    this.freeTail = 65535;
    this.reader = new BlockIo(this.file, 1024);
    writeHeader();
    initBuffers();
    setOpen(true);
    if (single) {
      ScreenState.counter += 1;
    }
  }

  /**
   * True when every block is available, that is, nothing is stored.
   */
  public synchronized boolean isEmpty()
  {
    return this.usedCount == this.blockCount;
  }

  public synchronized boolean isFull()
  {
    return this.usedCount == 0;
  }

  /**
   * Re-formats the page with new geometry at the same offset; refused unless nothing is stored, so
   * no live block is lost.
   */
  public synchronized void rebuild(int blockSize, int blockCount) throws FileLayerException {
    ensureWritableCheck();
    if (!isEmpty()) {
      throw new FileLayerException(STRINGS[41]);
    }
    initialize(this.currentMeta, this.owner, this.fileOffset, blockSize, blockCount);
  }

  /**
   * Copies the data of in-use block addr.slot into buffer at offset. The level and page of addr
   * must match this page, the slot must be below blockCount, and its entry must carry the in-use
   * marker. When checkReadKey is set, the entry key must also match handler. requestLength bytes
   * are copied from the start of the block; asking for more than blockSize, or more than fits in
   * buffer, makes System.arraycopy throw.
   */
  public synchronized int read(PageAddress addr, RecordHandler handler, boolean checkReadKey, byte[] buffer, int offset, int requestLength)
    throws FileLayerException
  {
    int length = 0;
    ensureWritableCheck();
    checkAddress(addr);

    int blockIndex = addr.slot;
    checkBlockIndex(blockIndex);

    readEntry(addr, this.entry);
    // 65534 marks an entry that is in use
    if (this.entry.next != 65534) {
      throw new FileLayerException(STRINGS[46]);
    }

    if ((checkReadKey) && (!handler.matches(this.entry.key))) {
      throw new FileLayerException(STRINGS[4] + addr.toString() + STRINGS[9] + handler.toString() + STRINGS[8] + this.entry.key.toString() + STRINGS[0]);
    }

    // Example: with 10 blocks, dataStart is 102, so block 3 of size 512 starts at fileOffset + 102
    // + 1536 = fileOffset + 1638.
    long dataAddress = getDataOffset(blockIndex);
    if (isBufferedMode()) {
      this.bufferedReader.read(this.dataBuffer, dataAddress);

      if (!PagedFileLayer.singleStep) {
        length = requestLength;
        System.arraycopy(this.dataBytes, 0, buffer, offset, length);
        return length;
      }
    }

    try
    {
      readBuffer(this.dataBuffer, dataAddress);
    }
    catch (IOException ex) {
      throw new FileLayerException(STRINGS[45], ex);
    }

    length = requestLength;
    System.arraycopy(this.dataBytes, 0, buffer, offset, length);
    return length;
  }

  /**
   * Loads the entry of addr.slot either from the in-memory table or, on the file path, through
   * reader into entryBytes. Only the page number of addr is checked here, not the level.
   */
  public synchronized void readEntry(PageAddress addr, JournalEntry entry) throws FileLayerException {
    ensureWritableCheck();
    verifyLongs(this.currentMeta.getPageNumber(), addr.pageNumber);
    if (this.hasChecksums) {
      entry.load(this.checksumTable, (int)entryFileOffset(addr.slot));

      if (!PagedFileLayer.singleStep) {
        return;
      }
    }
    this.reader.read(this.entryBuffer, entryFileOffset(addr.slot));

    entry.load(this.entryBytes, 0);
  }

  /**
   * Counterpart of readEntry: stores entry into checksumTable, or serializes it into entryBytes
   * and writes those 8 bytes at the entry's file position. It makes no address or writability
   * check, so callers do those.
   */
  public synchronized void writeEntry(PageAddress addr, JournalEntry entry) throws FileLayerException
  {
    if (this.hasChecksums) {
      entry.store(this.checksumTable, (int)entryFileOffset(addr.slot));

      if (!PagedFileLayer.singleStep) {
        return;
      }
    }
    entry.store(this.entryBytes, 0);
    try {
      this.reader.write(this.entryBuffer, entryFileOffset(addr.slot));
    } catch (IOException ex) {
      throw new FileLayerException(STRINGS[48], ex);
    }
  }

  /**
   * Like readEntry but takes a raw index and, on the file path, uses loadLink rather than load; it
   * serves walks of the release chain.
   */
  private synchronized void loadEntry(int entryIndex, JournalEntry entry) throws FileLayerException {
    if (this.hasChecksums) {
      entry.load(this.checksumTable, (int)entryFileOffset(entryIndex));

      if (!PagedFileLayer.singleStep) {
        return;
      }
    }
    this.reader.read(this.entryBuffer, entryFileOffset(entryIndex));

    entry.loadLink(this.entryBytes, 0);
  }

  /**
   * Stores length bytes into a newly taken block and records its index in addr.slot, so addr is an
   * output as well as an input. length must not exceed blockSize and the page must have a block
   * available. The entry, holding handler's key and the in-use marker, is written before the data.
   */
  public synchronized void write(PageAddress addr, RecordHandler handler, byte[] buffer, int offset, int length)
    throws FileLayerException
  {
    ensureWritableCheck();
    verifyLongs(this.currentMeta.getPageNumber(), addr.pageNumber);
    checkEntrySize(length);
    checkNotFull();

    // Flushes the owner and the inherited state before the free lists change.
    flush(true);

    int blockIndex = popFreeBlock();
    addr.slot = blockIndex;
    if (LOG.isDebugEnabled()) {
      LOG.debug(STRINGS[34] + blockIndex + STRINGS[0]);
    }

    handler.writeKey(this.entry.key);
    this.entry.next = 65534;
    writeEntry(addr, this.entry);

    long dataAddress = getDataOffset(blockIndex);

    if (LOG.isDebugEnabled()) {
      LOG.debug(STRINGS[40] + length + STRINGS[38] + dataAddress + STRINGS[37] + offset + STRINGS[35] + buffer.length + STRINGS[39] + this.dataBytes.length + STRINGS[0]);
    }
    // Stages the caller's bytes in dataBytes, which dataBuffer wraps for the block write.
    System.arraycopy(buffer, offset, this.dataBytes, 0, length);
    try
    {
      if (isBufferedMode()) {
        this.bufferedReader.write(this.dataBuffer, dataAddress);

        if (!PagedFileLayer.singleStep) {
          return;
        }
      }
      writeBuffer(this.dataBuffer, dataAddress);
    } catch (IOException ex) {
      throw new FileLayerException(STRINGS[36], ex);
    }
  }

  /**
   * Returns block addr.slot to the release chain. The page must hold at least one stored block,
   * and the key must match handler when one is given. Unless skipChecks is set, the entry must
   * carry the in-use marker, so freeing the same block twice fails. entrySize is only compared
   * with blockSize.
   */
  public synchronized void free(PageAddress addr, RecordHandler handler, int entrySize) throws FileLayerException {
    ensureWritableCheck();
    verifyLongs(this.currentMeta.getPageNumber(), addr.pageNumber);
    checkEntrySize(entrySize);
    checkNotEmpty();

    flush(true);

    int blockIndex = addr.slot;

    readEntry(addr, this.entry);

    if ((handler != null) && (!handler.matches(this.entry.key))) {
      throw new FileLayerException(STRINGS[4] + addr.toString() + STRINGS[9] + handler.toString() + STRINGS[8] + this.entry.key.toString() + STRINGS[0]);
    }

    if ((!this.skipChecks) && (this.entry.next != 65534)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(STRINGS[3] + this.entry);
      }

      throw new FileLayerException(STRINGS[6] + blockIndex + STRINGS[1]);
    }

    // Push: with freeTail 7, freeing block 3 makes entry 3 point to 7 and freeTail 3, so block 3
    // is reused first once the never-used blocks run out.
    this.entry.next = this.freeTail;
    this.freeTail = blockIndex;
    this.entry.key.clear();
    writeEntry(addr, this.entry);

    if (LOG.isDebugEnabled()) {
      LOG.debug(STRINGS[7] + blockIndex + STRINGS[2] + this.currentMeta.getPageNumber() + STRINGS[5] + this.entry.next + STRINGS[0]);
    }

    // The header copy of this count changes only when save runs.
    this.usedCount += 1;
  }

  public synchronized int getUsedCount()
  {
    return this.usedCount;
  }

  public synchronized int getBlockSize()
  {
    return this.blockSize;
  }

  public synchronized int getBlockCount()
  {
    return this.blockCount;
  }

  /**
   * Builds one bit per block from the free lists. map grows to blockCount if smaller and is
   * cleared. The range up to blockCount-1 is flipped, and the never-used range from freeHead is
   * flipped back. Each block on the release chain is then cleared, leaving set bits for blocks
   * taken and not released.
   */
  public synchronized void markFreeBlocks(BitMap map) throws FileLayerException {
    boolean single = PagedFileLayer.singleStep;
    ensureWritableCheck();
    if (LOG.isDebugEnabled()) {
      LOG.debug(STRINGS[43] + this.currentMeta.getPageNumber() + STRINGS[0]);
    }

    if (map.size() < this.blockCount) {
      map.resize(this.blockCount);
    }

    map.clearAll();

    map.flip(0, this.blockCount - 1);

    if (this.freeHead != 65535) {
      map.flip(this.freeHead, this.blockCount - 1);
    }

    // walk the chain of released blocks; 65535 ends it
    int blockPtr = this.freeTail;
    do {
      if (blockPtr == 65535) {
        return;
      }
      map.clear(blockPtr);
      int entryIndex = blockPtr;
      this.entry.clear();

      if (LOG.isDebugEnabled()) {
        LOG.debug(STRINGS[44] + entryIndex + STRINGS[0]);
      }

      // Each released entry's next field names the following released block.
      loadEntry(entryIndex, this.entry);
      blockPtr = this.entry.next;
    } while (!single);
  }

  /**
   * Lists the id, geometry, dataStart, available count and both list heads. It also inverts the
   * shared PagedFileLayer.singleStep flag whenever ScreenState.counter is nonzero.
   */
  @Override
  public synchronized String toString()
  {
    boolean single = PagedFileLayer.singleStep;

    StringBuffer buf = new StringBuffer();
    buf.append(super.toString()).append(STRINGS[14]).append(this.fileId)
      .append("\n").append(STRINGS[16]).append(this.blockSize).append("\n")
      .append(STRINGS[10]).append(this.blockCount).append("\n")
      .append(STRINGS[13]).append(this.dataStart).append("\n")
      .append(STRINGS[11]).append(this.usedCount).append("\n")
      .append(STRINGS[12]).append(this.freeHead).append("\n")
      .append(STRINGS[15]).append(this.freeTail).append("\n");
    String result = buf.toString();
    if (ScreenState.counter != 0)
      PagedFileLayer.singleStep = !single;
    return result;
  }

  public synchronized int getFileId() {
    return this.fileId;
  }
  public synchronized int getFreeHead() {
    return this.freeHead;
  }

  /**
   * Returns the bound page's level, or -1 before any page is bound.
   */
  public synchronized int getCurrentLength() {
    if (this.currentMeta != null) {
      return this.currentMeta.getLevel();
    }
    return -1;
  }

  /**
   * 22: the header size, and the offset of entry 0 from fileOffset.
   */
  public static int headerSize() {
    return OFFSET_ENTRIES;
  }

  /**
   * Example: block 5 gives 22 + 40 = 62 bytes from fileOffset.
   */
  public static int entryOffset(int blockIndex) {
    return headerSize() + blockOffset(blockIndex);
  }

  public static int blockOffset(int blockIndex) {
    return blockIndex * 8;
  }

  /**
   * Writes the current dirty state as one byte at header offset 4; both failure kinds become
   * FileLayerException without the cause attached.
   */
  @Override
  protected synchronized void updateDirtyField()
    throws FileLayerException
  {
    try
    {
      BinaryIO.writeByte(this.byteArray, 0, getDirtyState());
      this.file.write(this.byteBuffer, this.fileOffset + 4L); } catch (IOException ex) {
      throw new FileLayerException(STRINGS[25]);
    } catch (UtilException ex) {
      throw new FileLayerException(STRINGS[24]);
    }
  }

  @Override
  protected synchronized int readDirtyField() throws FileLayerException {
    int value = -1;
    try {
      this.file.read(this.byteBuffer, this.fileOffset + 4L);

      return BinaryIO.readByte(this.byteArray, 0); } catch (IOException ex) {
      throw new FileLayerException(STRINGS[25]);
    } catch (UtilException ex) {
      throw new FileLayerException(STRINGS[24]);
    }
  }

  @Override
  public synchronized void save() throws FileLayerException {
    if (!isModified()) {
      return;
    }

    try
    {
      BinaryIO.writeShort(this.shortArray, 0, this.usedCount);
      writeBuffer(this.shortBuffer, this.fileOffset + 16L);

      BinaryIO.writeShort(this.shortArray, 0, this.freeHead);
      writeBuffer(this.shortBuffer, this.fileOffset + 18L);

      BinaryIO.writeShort(this.shortArray, 0, this.freeTail);
      writeBuffer(this.shortBuffer, this.fileOffset + 20L);

      if (this.hasChecksums) {
        writeBuffer(this.checksumBuffer, this.fileOffset + 22L);

      }

      // With syncOnSave the file is synced before the inherited flush; both branches use
      // flush(false), which leaves the owner alone.
      if (this.syncOnSave) {
        this.file.sync();
        flush(false);
      }
      else {
        flush(false);
      }
    } catch (UtilException ex) {
      throw new FileLayerException(STRINGS[28], ex);
    } catch (IOException ex) {
      throw new FileLayerException(STRINGS[28], ex);
    }
  }

  /**
   * Throws with both values in the message when they differ; verifyLongs does the same for longs
   * such as page numbers.
   */
  private void verifyInts(int oldValue, int newValue)
    throws FileLayerException
  {
    if (newValue != oldValue)
      throw new FileLayerException(STRINGS[47] + newValue + STRINGS[27] + oldValue);
  }

  private void verifyLongs(long oldValue, long newValue)
    throws FileLayerException
  {
    if (newValue != oldValue)
      throw new FileLayerException(STRINGS[26] + newValue + STRINGS[27] + oldValue);
  }

  private void checkBlockIndex(int index)
    throws FileLayerException
  {
    if (index >= this.blockCount)
      throw new FileLayerException(STRINGS[6] + new Integer(index).toString() + STRINGS[29] + (this.blockCount - 1) + STRINGS[0]);
  }

  private void checkAddress(PageAddress addr)
    throws FileLayerException
  {
    verifyInts(this.currentMeta.getLevel(), addr.level);
    verifyLongs(this.currentMeta.getPageNumber(), addr.pageNumber);
  }

  /**
   * A payload exactly blockSize long is accepted.
   */
  private void checkEntrySize(int size)
    throws FileLayerException
  {
    if (size > this.blockSize)
      throw new FileLayerException(STRINGS[33] + size + STRINGS[32] + this.blockSize);
  }

  private void checkNotFull()
    throws FileLayerException
  {
    if (isFull())
      throw new FileLayerException(STRINGS[42]);
  }

  private void checkNotEmpty()
    throws FileLayerException
  {
    if (isEmpty())
      throw new FileLayerException(STRINGS[18] + this.currentMeta.getPageNumber() + STRINGS[17]);
  }

  /**
   * Reads the entry table at fileOffset+22 into checksumTable through checksumBuffer.
   */
  private void flushHeader()
    throws FileLayerException
  {
    try
    {
      readBuffer(this.checksumBuffer, this.fileOffset + 22L); } catch (IOException ex) {
      throw new FileLayerException(STRINGS[23], ex);
    }
  }

  // takes the next never-used block first, then the chain of released blocks
  private int popFreeBlock() throws FileLayerException { boolean single = PagedFileLayer.singleStep;
    int blockIndex;
    // Example with blockCount 4: freeHead 3 returns block 3 and sets freeHead to 65535, so later
    // calls take from the release chain.
    if (this.freeHead != 65535) {
      blockIndex = this.freeHead;
      if (this.freeHead + 1 == this.blockCount) {
        this.freeHead = 65535;
        if (!single) {
          this.usedCount -= 1;
          return blockIndex;
        }
      }
      this.freeHead += 1;
      if (!single) {
        this.usedCount -= 1;
        return blockIndex;
      }
    }

    // Neither source has a block left; write avoids this through checkNotFull.
    if (this.freeTail == 65535) {
      throw new FileLayerException(STRINGS[19]);
    }
    blockIndex = this.freeTail;
    loadEntry(blockIndex, this.entry);
    // A chained block carrying the in-use marker means the chain and the entries disagree, so it
    // is rejected.
    if (this.entry.next == 65534) {
      throw new FileLayerException(STRINGS[20]);
    }
    // Pop: the next released block becomes the chain head.
    this.freeTail = this.entry.next;
    this.usedCount -= 1;
    return blockIndex; }

  /**
   * Must run before open or initialize: it creates the scratch entry and the 22-byte header buffer
   * that readHeader fills. It marks the geometry unknown with -1 and keeps level in bitmapMode.
   * hasChecksums starts false, so entries are read from the file.
   */
  public synchronized void configure(int fileId, int level) {
    this.hasChecksums = false;
    this.blockSize = -1;
    this.blockCount = -1;
    this.entrySize = headerSize();

    this.fileId = fileId;
    this.bitmapMode = level;
    if (this.entry == null) {
      this.entry = new JournalEntry();
    }
    this.entry.clear();
    this.headerBytes = new byte[this.entrySize];
    this.headerBuffer = ByteBuffer.wrap(this.headerBytes);
  }

  /**
   * Sizes the buffers from blockSize and blockCount, reusing arrays whose length already fits and
   * zeroing them. Example: blockCount 10 gives bitmapSize 80 and dataStart 102. dataBytes always
   * holds exactly one block.
   */
  private void initBuffers() throws FileLayerException {
    this.bitmapSize = blockOffset(this.blockCount);
    this.tableSize = entryOffset(this.blockCount);
    this.dataStart = 22 + this.bitmapSize;

    entryBuffers: {
      if (this.hasChecksums) {
        if ((this.checksumTable == null) || (this.checksumTable.length != 8 * this.blockCount)) {
          this.checksumTable = new byte[8 * this.blockCount];
        }
        Arrays.fill(this.checksumTable, (byte)0);
        this.checksumBuffer = ByteBuffer.wrap(this.checksumTable);

        if (!PagedFileLayer.singleStep) {
          break entryBuffers;
        }
      }
      if ((this.entryBytes == null) || (this.entryBytes.length != 8)) {
        this.entryBytes = new byte[8];
      }
      Arrays.fill(this.entryBytes, (byte)0);
      this.entryBuffer = ByteBuffer.wrap(this.entryBytes);
    }

    if ((this.dataBytes == null) || (this.dataBytes.length != this.blockSize)) {
      this.dataBytes = new byte[this.blockSize];
    }
    Arrays.fill(this.dataBytes, (byte)0);
    this.dataBuffer = ByteBuffer.wrap(this.dataBytes);

    // Blocks under 4096 bytes get bufferedReader; the larger-of choice always yields a 4096-byte
    // buffer here.
    if (isBufferedMode())
      this.bufferedReader = new BlockIo(this.file, this.blockSize > 4096 ? this.blockSize : 4096);
  }

  private boolean isBufferedMode()
  {
    return this.blockSize < 4096;
  }

  /**
   * Gives an index into checksumTable when hasChecksums is set, otherwise an absolute file
   * position; e.g. block 5 at fileOffset 1000 gives 1062.
   */
  private long entryFileOffset(int blockIndex) {
    return this.hasChecksums ? blockIndex * 8 : this.fileOffset + (22 + blockIndex * 8);
  }

  private long getDataOffset(int index) {
    return this.fileOffset + (this.dataStart + index * this.blockSize);
  }

  /**
   * Writes every header field in layout order. The status byte is always 0, and offset 6 holds the
   * page number that readHeader later compares with currentMeta.
   */
  private synchronized void writeHeader()
    throws FileLayerException
  {
    try
    {
      writeMagic(4041733108L, this.fileOffset);
      updateDirtyField();
      BinaryIO.writeByte(this.byteArray, 0, 0);
      this.file.write(this.byteBuffer, this.fileOffset + 5L);

      BinaryIO.writeInt(this.intArray, 0, this.currentMeta.getPageNumber());

      writeBuffer(this.intBuffer, this.fileOffset + 6L);

      BinaryIO.writeInt(this.intArray, 0, (long)this.blockSize);

      writeBuffer(this.intBuffer, this.fileOffset + 10L);

      BinaryIO.writeShort(this.shortArray, 0, this.blockCount);

      writeBuffer(this.shortBuffer, this.fileOffset + 14L);

      BinaryIO.writeShort(this.shortArray, 0, this.usedCount);

      writeBuffer(this.shortBuffer, this.fileOffset + 16L);

      BinaryIO.writeShort(this.shortArray, 0, this.freeHead);

      writeBuffer(this.shortBuffer, this.fileOffset + 18L);

      BinaryIO.writeShort(this.shortArray, 0, this.freeTail);

      writeBuffer(this.shortBuffer, this.fileOffset + 20L); } catch (IOException ex) {
      throw new FileLayerException(STRINGS[31], ex);
    } catch (UtilException ex) {
      throw new FileLayerException(STRINGS[30], ex);
    }
  }

  /**
   * Reads the 22-byte header in one call and decodes it. With skipChecks off, a wrong magic, a set
   * dirty flag (DirtyException) or a page-number mismatch stops the open before the geometry is
   * taken.
   */
  private void readHeader() throws FileLayerException, DirtyException
  {
    try {
      readBuffer(this.headerBuffer, this.fileOffset);

      this.magic = BinaryIO.readUnsignedInt(this.headerBytes, 0);
      if (!this.skipChecks) {
        verifyMagic(4041733108L, this.magic);
      }

      // The dirty byte is handed to extendTo, and isDirty() is checked right after.
      extendTo(BinaryIO.readByte(this.headerBytes, 4));

      if ((!this.skipChecks) && (isDirty())) {
        throw new DirtyException(STRINGS[21], this.currentMeta);
      }

      // The status byte is read and discarded.
      BinaryIO.readByte(this.headerBytes, 5);

      this.expectedLength = BinaryIO.readInt(this.headerBytes, 6);

      if ((!this.skipChecks) && (this.expectedLength != this.currentMeta.getPageNumber())) {
        throw new FileLayerException(STRINGS[22] + new Long(this.expectedLength).toString() + STRINGS[9] + new Long(this.currentMeta.getPageNumber()).toString() + STRINGS[0]);
      }

      this.blockSize = BinaryIO.readInt(this.headerBytes, 10);

      this.blockCount = BinaryIO.readShort(this.headerBytes, 14);

      this.usedCount = BinaryIO.readShort(this.headerBytes, 16);

      this.freeHead = BinaryIO.readShort(this.headerBytes, 18);

      this.freeTail = BinaryIO.readShort(this.headerBytes, 20); } catch (UtilException ex) {
      throw new FileLayerException(STRINGS[23], ex);
    } catch (IOException ex) {
      throw new FileLayerException(STRINGS[23], ex);
    }
  }

  /**
   * Compares the magic captured by the last readHeader.
   */
  @Override
  public boolean isMagicValid()
  {
    return this.magic == 4041733108L;
  }

  @Override
  public boolean isPageNumberValid() {
    return this.expectedLength == this.currentMeta.getPageNumber();
  }

  /**
   * Sets the in-memory counters to no available block, no never-used block and an empty chain;
   * nothing is written to the file here.
   */
  public void reset() {
    this.usedCount = 0;
    this.freeHead = 65535;
    this.freeTail = 65535;
  }

  /**
   * Only a forced flush reaches the owner, and it does so before the inherited flush.
   */
  @Override
  protected void flush(boolean force)
    throws FileLayerException
  {
    if (force) {
      this.owner.flush(force);
    }
    super.flush(force);
  }

  /**
   * Only the value 1 is also passed to the owner, before the inherited handling.
   */
  @Override
  protected void extendTo(int offset)
    throws FileLayerException
  {
    if (offset == 1) {
      this.owner.extendTo(offset);
    }
    super.extendTo(offset);
  }

  /**
   * Closes the inherited resources first, then whichever readers were created.
   */
  @Override
  public void close()
    throws Exception
  {
    super.close();
    if (this.reader != null) {
      this.reader.close();
    }
    if (this.bufferedReader != null)
      this.bufferedReader.close();
  }
}

/*
 * Manages a paged data file on a partition. The file starts with a fixed header holding magic
 * values, a version, sizes, a port value, a 20-byte digest, the page length and the page count,
 * and equal-length pages follow at getDataOffset() + n * pageLength. initFromDataFile and
 * initializeWith truncate the file and write a fresh header. initFromFile and reload read and
 * check the header instead, and refuse a dirty file unless allowDirty is set. Query methods build
 * a JournalFileLayer over this object on demand through ensureLoaded; it tracks which pages hold
 * blocks, while appendPage, trimTrailingPages and updatePageCountFromFile keep the stored page
 * count in step with the file.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.BasePagedFile;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileIdentity;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.PageType;
import com.dalralin.backup.server.filelayer.chain.PageAddress;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.partition.PartitionLayerKey;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.net.NetProtocol;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.BitMap;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

public class PagedFileLayer extends BasePagedFile {
    private static Logger logger = Logger.getLogger(PagedFileLayer.class.getName());
    public static final String tag;
    private static final long HEADER_MAGIC = 0xE6ECE4F4L;
    private static final long VERSION_THRESHOLD = 0x00040100L;
    private static final long EXTENDED_VERSION_THRESHOLD = 0x00040100L;
    private static final long HEADER_MAGIC_ALT = 0xE6ECE4E8L;
    private static final long EXTENDED_MAGIC = 0xF0E7F4E2L;
    private static final int FIELD_LENGTH  = 50;
    protected static final long OFFSET_VERSION = 0;
    protected static final long OFFSET_MAGIC_ALT = 4L;
    protected static final long OFFSET_DATA_FILE_ID = 8L;
    protected static final long OFFSET_HEADER_VERSION = 10L;
    private static final long OFFSET_BLOCK_SIZE = 14L;
    private static final long OFFSET_PAGE_SIZE = 16L;
    private static final long OFFSET_SERVER_PORT = 20L;
    private static final long OFFSET_DIGEST = 22L;
    private static final long OFFSET_PAGE_COUNT_A = 24L;
    private static final long OFFSET_PAGE_COUNT_B = 26L;
    private static final long OFFSET_PAGE_COUNT_C = 28L;
    private static final long OFFSET_PAGE_LENGTH = 48L;
    private static final long OFFSET_PAGE_COUNT_D = 52L;
    private static final long OFFSET_PAGE_COUNT_E = 56L;
    protected static final long OFFSET_DATA = 60L;
    protected static final long BASE_OFFSET = OFFSET_DATA + JournalFileLayer.ENTRY_OVERHEAD;
    protected static final long EXTENDED_DATA_OFFSET = BASE_OFFSET + 4L;
    protected static final long DATA_OFFSET = BASE_OFFSET;
    private int pageCapacity;
    /**
     * Journal state over this file; it is null until ensureStateAllocated, ensureLoaded or
     * initializeNewFile creates it.
     */
    private JournalFileLayer state;
    /**
     * Built by JournalLayout from blockSize and pageBlockSize; appendPage unboxes its values as
     * Integer slots keyed by Integer ordinals.
     */
    private Map pageIndex;
    private boolean allowDirty = false;
    /**
     * Chooses the flush path in save; initializeNewFile clears it, and readHeader sets it from the
     * on-disk dirty state.
     */
    private boolean pendingFlush = true;
    private boolean forceFlush = false;
    /**
     * Long.MAX_VALUE after resetHeader; any value at or above VERSION_THRESHOLD selects the
     * extended layout with an extra magic at BASE_OFFSET.
     */
    private long headerVersion;
    private int dataFileId;
    private int pageBlockSize;
    private int serverPort;
    private byte[] digest;
    private int blockSize;
    /**
     * Static, so it affects every instance; when true, the trimming loops stop after one step and
     * save runs its flushes in sequence instead of returning after the first.
     */
    public static boolean singleStep = false;
    private final static String[] messages;

    static {
        tag = decode("");
        // Texts are looked up by index throughout the class (0 to 34), so entries must keep their
        // positions.
        messages = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        // XOR with the same key restores the input, so this one routine works in both directions;
        // interning makes equal results share one String instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key for each character depends only on its index modulo 5, so the pattern
            // repeats every five characters.
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public PagedFileLayer(PartitionFileLayer owner) throws FileLayerException {
        super(owner);
        // Puts every header field at its sentinel and marks the layer uninitialized until a create
        // or load path runs.
        resetHeader();
    }
    @Override
    public synchronized void assertPageInRange(long pageNumber) throws FileLayerException {
        // Page numbers equal to or above the current page count are rejected; with a count of 4,
        // page 4 throws and page 3 passes.
        if (pageNumber >= getPageCount()) {
            throw new FileLayerException(
                    messages[2] +
                            new Long(pageNumber).toString() +
                            messages[4] +
                            this.dataFileId +
                            messages[6] + owner.getPartition().getDevicePath() + messages[5] +
                            owner.getSet().getSetID() + messages[3]);
        }
    }
    public synchronized int getPageBlockSize() {
        return pageBlockSize;
    }
    public synchronized int getServerPort() {
        return serverPort;
    }
    public synchronized byte[] getDigest() {
        // Returns the stored array itself, so a caller that changes it changes this layer's
        // digest.
        return digest;
    }

    public synchronized int getBlockSize() {
        return blockSize;
    }
    public synchronized int getPageCapacity() {
        return pageCapacity;
    }
    @Override
    public synchronized int getPageLength() {
        return pageLength;
    }
    public synchronized long getHeaderVersion() {
        return headerVersion;
    }
    public synchronized boolean isPageUsed(long l) throws FileLayerException, DirtyException, InvalidArgumentException {
        // The journal state is created and loaded on first use; the getters below follow the same
        // pattern.
        if (state == null) {
            ensureLoaded();
        }
        return state.containsBlock(l);
    }
    public synchronized int getDataFileId() {
        return dataFileId;
    }
    public synchronized String describeState() throws FileLayerException, DirtyException, InvalidArgumentException {
        if (state == null) {
            ensureLoaded();
        }
        return state.toString();
    }
    public synchronized long getAllocatedSize() throws FileLayerException, DirtyException, InvalidArgumentException {
        if (state == null) {
            ensureLoaded();
        }
        return state.totalSize();
    }
    public synchronized long getEndOffset() {
        // With no pages, the end is the start of the data area; otherwise it is the end of the
        // last page, which equals getPageOffset(getPageCount()). With 3 pages it is dataOffset + 3
        // * pageLength.
        if (getPageCount() == 0) {
            return getPageOffset(0L);
        }
        return getPageOffset(getPageCount() - 1) + getPageLength();
    }
    public synchronized long getUsedBytes() throws FileLayerException, DirtyException, InvalidArgumentException {
        if (state == null) {
            ensureLoaded();
        }
        return state.totalCost();
    }
    public synchronized long getTotalSize() throws FileLayerException, InvalidArgumentException {
        // Slot size from the journal layout times the page count; the cast to long before
        // multiplying keeps a large count from overflowing int.
        return (long) JournalLayout.computeSlotSize(getBlockSize(), getPageBlockSize())*getPageCount();
    }
    public synchronized double getUsageRatio() throws FileLayerException, DirtyException, InvalidArgumentException {
        long inuse = getUsedBytes();
        long total = getTotalSize();
        // Returns 0 when either value is zero, which also avoids dividing by zero; 512 used of
        // 2048 gives 0.25.
        if (inuse!=0 && total!=0) {
            return ((double)inuse)/((double)total);
        }
        return 0;
    }
    public synchronized boolean isFull() {
        // True only when the count is exactly 1000000.
        return pageCount == 1000000;
    }
    @Override
    public synchronized String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(messages[18]).append(dataFileId).append(messages[14]);
        buffer.append(super.toString());
        buffer.append(messages[20]).append(this.pageLength).append("\n");
        buffer.append(messages[21]).append(this.pageCount).append("\n");
        buffer.append(messages[16]).append(pageBlockSize).append("\n");
        buffer.append(messages[17]).append(serverPort).append("\n");
        buffer.append(messages[15]).append(BinaryIO.toHex(digest)).append("\n");
        buffer.append(messages[19]).append(blockSize).append("\n");

        return buffer.toString();
    }
    @Override
    public synchronized void close() throws FileLayerException {
        // Save and the journal close run inside try so the data file is closed, the journal set
        // closed and the header reset even when saving throws.
        try {
            save();
            if (state != null) {
                state.saveAndClose();
            }
        } finally {
            if (dataFile != null) {
                dataFile.close();
            }
            if (logger.isDebugEnabled()) {
                logger.debug(messages[24]);
            }
            if (state != null && state.getSet() != null) {
                state.getSet().close();
            }
            resetHeader();
        }
    }
    public synchronized void initFromDataFile(long setLevel,
                                              OMDataFile dataFile,
                                              File vol,
                                              int pageBlockSize,
                                              int serverPort,
                                              byte[] digest,
                                              int blockSize,
                                              boolean create,
                                              QuotaTracker quota) throws InvalidArgumentException, FileLayerException {
        checkWritable();
        // Fixing the version at the threshold makes getDataOffset use the extended layout for the
        // new file.
        this.headerVersion = VERSION_THRESHOLD;
        // The data file ID is narrowed to int and checked by setDataFileId before any file work
        // starts.
        setDataFileId((int)dataFile.getDataFileID());
        initFromFile(vol, false);
        initializeNewFile(setLevel, pageBlockSize, serverPort, digest, blockSize, create);
        if (quota != null) {
            // The new file has no pages yet, so the quota is charged with the header area up to
            // the start of page 0.
            quota.update(getEndOffset());
        }
    }
    public synchronized void initFromFile(File file) throws FileLayerException, DirtyException {
        checkWritable();
        // The two-argument initFromFile of the base class opens the file; loadState then reads the
        // header, so a dirty or malformed header fails here.
        initFromFile(file, true);
        loadState();
    }
    public synchronized void reload() throws FileLayerException, DirtyException {
        checkWritable();
        loadState();
    }
    public synchronized int trimTrailingPages() throws FileLayerException {
        // last is the highest page whose snapshot bit is clear, or -1; pages above it are dropped.
        // With 10 pages and bits set for 7, 8 and 9, last is 6, three blocks are removed and the
        // count becomes 7.
        long last = findLastUsedPage();
        int removed = 0;
        if (last != (getPageCount()-1)) {
            boolean done = singleStep;
            for (long i=(getPageCount()-1); i>=0 && i>last; --i) {
                state.removeBlock(i);
                ++removed;
                if (done) {
                    break;
                }
            }
            // The file is cut at the start of page last + 1, so with last = -1 only the header
            // area remains.
            truncateAfter(last);
            setPageCount((int)last+1);
            writePageCount();
        }
        return removed;
    }
    @Override
    public synchronized void save() throws FileLayerException {
        boolean done = singleStep;
        // Nothing is written when the base class reports no change; otherwise the page count is
        // stored first so the flush sees the current value.
        if (isModified()) {
            writePageCount();
            if (syncRequired) {
                try {
                    dataFile.sync();
                } catch (IOException ioe) {
                    throw new FileLayerException(messages[7], ioe);
                }
            }
            // With singleStep false exactly one flush runs: flush(false) when pendingFlush and
            // forceFlush are both set, flush(true) when only pendingFlush is set, and flush(false)
            // when pendingFlush is clear.
            if (pendingFlush) {
                if (forceFlush) {
                    flush(false);
                    if (!done) {
                        return;
                    }
                }
                flush(true);
                if (!done) {
                    return;
                }
            }
            flush(false);
        }
    }
    public synchronized JournalFileLayer getLayerState() throws FileLayerException {
        // Checks access through the base class before handing out the journal state, which may
        // still be null.
        ensureAccessible();
        return state;
    }
    protected synchronized JournaledFileLayer appendPage(JournaledFileLayer page, int ord, QuotaTracker quota) throws FileLayerException {
        // The new page takes the current page count as its number, so pages are numbered densely
        // from 0.
        FileIdentity identity = newPage(owner.getPartitionKey(),getPageCount());
        // ord must be a key in pageIndex; otherwise the lookup returns null and unboxing it to int
        // throws NullPointerException.
        int slot = (Integer)pageIndex.get(new Integer(ord));
        page.initialize(identity, this, getPageOffset(identity.getPageNumber()), ord, slot);
        // The count is raised and written to the header before returning, so a reopened file sees
        // the new page; the quota is charged one page length.
        ++pageCount;
        writePageCount();
        if (quota != null) {
            quota.update(getPageLength());
        }
        return page;
    }
    protected synchronized long getDataOffset() {
        // The extended layout reserves four bytes after BASE_OFFSET for EXTENDED_MAGIC, so page
        // data starts four bytes later than in the older layout.
        if (this.headerVersion >= VERSION_THRESHOLD) {
            return EXTENDED_DATA_OFFSET;
        }
        return DATA_OFFSET;
    }
    public synchronized long getPageOffset(long n) {
        // Page n starts at the data offset plus n page lengths; page 2 with a page length of 4096
        // starts at the data offset plus 8192.
        return getDataOffset()+n*this.pageLength;
    }
    protected synchronized void initializeWith(long levelVal, int dataFileId, int pageBlockSize, int serverPort, byte[] digest, int blockSize, boolean create)
            throws InvalidArgumentException, FileLayerException {
        // Unlike initFromDataFile, this path leaves headerVersion as it is, so the layout depends
        // on the value set before the call.
        checkWritable();
        setDataFileId(dataFileId);
        initializeNewFile(levelVal, pageBlockSize, serverPort, digest, blockSize, create);
    }
    protected synchronized long findLastUsedPage() {
        boolean done = singleStep;
        // Walks down from the top page while the snapshot bit is set and stops at the first clear
        // bit; when singleStep is true it moves down at most one page.
        BitMap resident = state.buildPoolSnapshot();
        long last = getPageCount() - 1;
        while (last  >= 0 && resident.get((long) (int) last)) {
            --last;
            if (done) {
                break;
            }
        }
        return last;
    }
    protected synchronized void truncateAfter(long last) throws FileLayerException {
        // The new length is the offset where page last + 1 would begin, so page last stays whole.
        long off = getPageOffset(last + 1);
        try {
            dataFile.setLength(off);
        } catch (IOException ioe) {
            throw new FileLayerException(messages[13], ioe);
        }
    }
    protected synchronized Map getPageIndex() {
        return pageIndex;
    }
    private void resetHeader() {
        currentLength = -1;
        pageBlockSize = -1;
        serverPort = -1;
        // The digest becomes 20 zero bytes and the sizes and counts become -1, values that no
        // create or load path leaves in place.
        digest = new byte[20];
        Arrays.fill(digest, (byte)0x00);
        blockSize = -1;
        pageLength = -1;
        pageCount = -1;
        // Long.MAX_VALUE is above VERSION_THRESHOLD, so until a header is read getDataOffset
        // reports the extended offset.
        this.headerVersion = Long.MAX_VALUE;
        setInitialized(false);
    }
    private void initializeNewFile(long setID, int pageBlockSize, int serverPort, byte[] digest, int blockSize, boolean truncate)
            throws InvalidArgumentException, FileLayerException {
        try {
            // The file is cut to zero and both reported lengths must be zero before a header is
            // written, so no old page data survives into the new file.
            dataFile.setLength(0L);
            if ((dataFile.length() != 0) || (dataFile.getSecondaryLength() != 0)) {
                throw new FileLayerException(messages[8]);
            }
        } catch (IOException e) {
            throw new FileLayerException(messages[9], e);
        }
        flush(true);
        // A freshly created file has nothing waiting, so save takes the plain flush(false) path.
        pendingFlush=false;
        this.setCurrentLength(setID);
        this.setServerPort(serverPort);
        this.setDigest(digest);
        // blockSize must be set before setPageBlockSize, because that setter computes pageCapacity
        // from the current blockSize.
        this.setBlockSize(blockSize);
        this.setPageBlockSize(pageBlockSize);
        // Page length and page index both come from the block size and page block size set just
        // above.
        this.pageLength = JournalLayout.computePageLength(this.blockSize, this.pageBlockSize);
        this.pageIndex = JournalLayout.buildPageIndex(this.blockSize, this.pageBlockSize);
        // The count is zeroed before writeHeader, so the new header records no pages.
        this.setPageCount(0);
        this.writeHeader();
        this.state = new JournalFileLayer(this);
        setInitialized(true);
    }
    private void writeHeader() throws FileLayerException {
        ByteBuffer digestBuf = ByteBuffer.wrap(digest);
        try {
            this.writeMagic(HEADER_MAGIC, OFFSET_VERSION);
            this.writeMagic(HEADER_MAGIC_ALT, OFFSET_MAGIC_ALT);
            // Offset 8 holds the field length 50, which readHeader later checks through
            // checkFieldLength.
            BinaryIO.writeInt(this.intBuffer, 0, FIELD_LENGTH);
            this.writeIntSlot(this.intSlot, OFFSET_DATA_FILE_ID);
            BinaryIO.writeLong(this.longBuffer, 0, this.headerVersion);
            this.writeLongSlot(this.longSlot, OFFSET_HEADER_VERSION);
            // The value at OFFSET_BLOCK_SIZE comes from getStoredPageCount; readDirtyField and
            // updateDirtyField use this same field, and readHeader passes it to extendTo.
            BinaryIO.writeInt(this.intBuffer, 0, this.getStoredPageCount());
            this.writeIntSlot(this.intSlot, OFFSET_BLOCK_SIZE);
            BinaryIO.writeLong(this.longBuffer, 0, this.currentLength);
            this.writeLongSlot(this.longSlot, OFFSET_PAGE_SIZE);
            BinaryIO.writeInt(this.intBuffer, 0, this.dataFileId);
            this.writeIntSlot(this.intSlot, OFFSET_SERVER_PORT);
            BinaryIO.writeInt(this.intBuffer, 0, this.blockSize);
            this.writeIntSlot(this.intSlot, OFFSET_DIGEST);
            BinaryIO.writeInt(this.intBuffer, 0, this.pageBlockSize);
            this.writeIntSlot(this.intSlot, OFFSET_PAGE_COUNT_A);
            BinaryIO.writeInt(this.intBuffer, 0, this.serverPort);
            this.writeIntSlot(this.intSlot, OFFSET_PAGE_COUNT_B);
            // The 20-byte digest is written in place starting at OFFSET_PAGE_COUNT_C.
            this.writeDigestSlot(digestBuf, OFFSET_PAGE_COUNT_C);
            BinaryIO.writeLong(this.longBuffer, 0, (long)this.pageLength);
            this.writeLongSlot(this.longSlot, OFFSET_PAGE_LENGTH);
            BinaryIO.writeLong(this.longBuffer, 0, (long)this.pageCount);
            this.writeLongSlot(this.longSlot, OFFSET_PAGE_COUNT_D);
        } catch (IOException e) {
            throw new FileLayerException(messages[12], e);
        } catch (UtilException e) {
            throw new FileLayerException(messages[11], e);
        }
        // The extended magic is written outside the try and only for versions at or above the
        // threshold, matching the extra four bytes counted by getDataOffset.
        if (this.headerVersion >= VERSION_THRESHOLD) {
            this.writeMagic(EXTENDED_MAGIC, BASE_OFFSET);
        }
    }
    private void readHeader() throws FileLayerException, DirtyException {
        ByteBuffer digestBuf = ByteBuffer.wrap(digest);
        try {
            // Fields are read in the order writeHeader stores them; both magic values must match
            // before any field is trusted.
            this.readMagic(HEADER_MAGIC, OFFSET_VERSION);
            this.readMagic(HEADER_MAGIC_ALT, OFFSET_MAGIC_ALT);
            this.readIntSlot(this.intSlot, OFFSET_DATA_FILE_ID);
            int len = BinaryIO.readInt(this.intBuffer, 0);
            this.readLongSlot(this.longSlot, OFFSET_HEADER_VERSION);
            this.headerVersion = BinaryIO.readLong(this.longBuffer, 0);
            // The version is checked against the threshold before the field length, so a version
            // mismatch is reported first.
            this.checkVersion(VERSION_THRESHOLD, this.headerVersion);
            this.checkFieldLength(FIELD_LENGTH, len);
            this.readIntSlot(this.intSlot, OFFSET_BLOCK_SIZE);
            this.extendTo(BinaryIO.readInt(this.intBuffer, 0));
            // The dirty state comes from the field just passed to extendTo; a dirty file leaves
            // pendingFlush set, so save takes a pending-flush path.
            pendingFlush = isDirtyOnDisk();
            this.readLongSlot(this.longSlot, OFFSET_PAGE_SIZE);
            this.setCurrentLength(BinaryIO.readLong(this.longBuffer, 0));
            this.readIntSlot(this.intSlot, OFFSET_SERVER_PORT);
            this.setDataFileId(BinaryIO.readInt(this.intBuffer, 0));
            this.readIntSlot(this.intSlot, OFFSET_DIGEST);
            // blockSize is set before page block size for the same reason as in initializeNewFile:
            // pageCapacity depends on it.
            this.setBlockSize(BinaryIO.readInt(this.intBuffer, 0));
            this.readIntSlot(this.intSlot, OFFSET_PAGE_COUNT_A);
            try {
                this.setPageBlockSize(BinaryIO.readInt(this.intBuffer, 0));
            } catch (InvalidArgumentException e) {
                throw new FileLayerException(messages[26], e);
            }
            this.readIntSlot(this.intSlot, OFFSET_PAGE_COUNT_B);
            try {
                this.setServerPort(BinaryIO.readInt(this.intBuffer, 0));
            } catch (InvalidArgumentException e) {
                throw new FileLayerException(messages[27], e);
            }
            this.readDigestSlot(digestBuf, OFFSET_PAGE_COUNT_C);
            this.readLongSlot(this.longSlot, OFFSET_PAGE_LENGTH);
            this.pageLength = (int)BinaryIO.readLong(this.longBuffer, 0);
            this.readLongSlot(this.longSlot, OFFSET_PAGE_COUNT_D);
            this.setPageCount((int)BinaryIO.readLong(this.longBuffer, 0));
            // A dirty file is refused unless allowDirty is set; the shorter message is used when
            // the partition or set is missing, so neither is dereferenced while null.
            if (isDirtyOnDisk() && !allowDirty) {
                if (owner.getPartition()==null || owner.getSet() == null) {
                    throw new DirtyException(messages[29]+
                            this.dataFileId+
                            messages[25],
                            owner.getPartitionKey()
                    );
                }
                throw new DirtyException(
                        messages[29]+
                                this.dataFileId+
                                messages[6]+
                                owner.getPartition().getDevicePath()+messages[31]+
                                owner.getSet().getSetID()+messages[25],
                        owner.getPartitionKey()
                );
            }
        } catch (IOException e) {
            throw new FileLayerException(messages[28]);
        } catch (UtilException e) {
            throw new FileLayerException(messages[30]);
        }
        // Older headers have no extended magic, so only files at or above the threshold are
        // checked at BASE_OFFSET.
        if (this.headerVersion >= VERSION_THRESHOLD) {
            this.readMagic(EXTENDED_MAGIC, BASE_OFFSET);
        }
    }
    public synchronized void ensureLoaded() throws FileLayerException, DirtyException, InvalidArgumentException {
        ensureStateAllocated();
        // The journal is loaded only once; later calls see it ready and return at once.
        if (!state.isReady()) {
            state.load();
        }
    }
    public synchronized void ensureStateAllocated() throws FileLayerException, InvalidArgumentException {
        if (state == null) {
            state = new JournalFileLayer(this);
        }
    }
    private void loadState() throws FileLayerException, DirtyException {
        // The count is zeroed first, so if reading the header fails the layer reports no pages
        // instead of a value left over from earlier.
        setPageCount(0);
        readHeader();
        try {
            // The page index is rebuilt from the block sizes just read; a size pair the layout
            // rejects is reported with the data file ID and page block size.
            pageIndex = JournalLayout.buildPageIndex(this.blockSize, this.pageBlockSize);
        } catch (InvalidArgumentException e) {
            throw new FileLayerException(messages[22] + this.dataFileId + messages[23] + this.pageBlockSize, e);
        }
        setInitialized(true);
    }
    @Override
    protected int readDirtyField() throws FileLayerException {
        // The base class's dirty-flag reads and writes go to the header field at
        // OFFSET_BLOCK_SIZE.
        return readField(OFFSET_BLOCK_SIZE);
    }
    @Override
    protected void updateDirtyField() throws FileLayerException {
        writeField(OFFSET_BLOCK_SIZE);
    }
    private void writePageCount() throws FileLayerException {
        try {
            // Only the page-count field at OFFSET_PAGE_COUNT_D is rewritten; the rest of the
            // header stays as it is.
            BinaryIO.writeLong(this.longBuffer, 0, (long) this.pageCount);
            this.writeLongSlot(this.longSlot, OFFSET_PAGE_COUNT_D);
        } catch (IOException e) {
            throw new FileLayerException(messages[1]);
        } catch (UtilException e) {
            throw new FileLayerException(messages[0]);
        }
    }
    private void setPageBlockSize(int pageBlockSize) throws InvalidArgumentException {
        this.pageBlockSize = pageBlockSize;
        // Capacity depends on both sizes, so this must run after blockSize holds its final value.
        this.pageCapacity = JournalLayout.computeCapacity(this.blockSize, this.pageBlockSize);
    }
    private void setServerPort(int serverPort) throws InvalidArgumentException {
        // The value is validated before it is stored, so a rejected port leaves the old value in
        // place.
        NetProtocol.checkBinaryMode(serverPort);
        this.serverPort = serverPort;
    }
    private void setDigest(byte[] digest) throws FileLayerException {
        // A null digest becomes 20 zero bytes; a non-null digest of any other length is rejected;
        // a valid array is stored as given, not copied.
        if (digest != null) {
            if (digest.length != 20) {
                throw new FileLayerException(messages[10]);
            }
        } else {
            digest = new byte[20];
            Arrays.fill(digest, (byte)0x00);
        }
        this.digest = digest;
    }
    private void setDataFileId(int dataFileId) throws FileLayerException {
        // The ID is checked before it is stored, so a rejected value leaves the current ID
        // unchanged.
        PageAddress.checkLevel(dataFileId);
        this.dataFileId = dataFileId;
    }
    private void setBlockSize(int blocksize) {
        this.blockSize = blocksize;
    }
    private void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
    @Override
    public FileIdentity newPage(PartitionLayerKey partitionKey, long pageNumber) {
        // Every page identity made here is a data page tagged with this file's data file ID.
        return new FileIdentity(partitionKey, pageNumber, PageType.DATA_PAGE_TYPE, dataFileId);
    }
    public boolean isAllowDirty() {
        return allowDirty;
    }
    public void setAllowDirty(boolean allowDirty) {
        this.allowDirty = allowDirty;
    }
    public void markForceFlush() {
        // Only save reads this flag, and only while pendingFlush is set.
        forceFlush = true;
    }
    public boolean updatePageCountFromFile() throws FileLayerException {
        try {
            long fileSize = dataFile.length();
            // A file no longer than the extended data offset is treated as holding no pages, and
            // the count is left as it is.
            if (fileSize <= EXTENDED_DATA_OFFSET) {
                return false;
            }
            // Ceiling division counts a partial last page as a page: with a page length of 4096
            // and 8193 bytes after the data offset, (8193 + 4095) / 4096 gives 3.
            long pageCount = (fileSize - EXTENDED_DATA_OFFSET + (pageLength - 1)) / pageLength;
            if (this.pageCount == pageCount) {
                return false;
            }
            logger.info(messages[34] + this.pageCount + messages[33] + pageCount + "");
            // The count is updated in memory and in the header, and true is returned only when it
            // changed.
            this.pageCount = (int) pageCount;
            writePageCount();
            return true;
        } catch (IOException ioe) {
            throw new FileLayerException(messages[32]);
        }
    }
    @Override
    protected void flush(boolean delaySave) throws FileLayerException {
        super.flush(delaySave);
    }
    @Override
    protected void extendTo(int length) throws FileLayerException {
        super.extendTo(length);
    }
}

/*
 * Stores one layer's records in a single archive file. The file holds a fixed header, then a
 * bitmap marking which page indexes have an entry, then a four-byte marker, then one six-byte
 * entry per set bit in page order. A page's entry slot is found from the bitmap's rank of that
 * page. A layer is filled either by importData, which builds a fresh file from supplied bitmap
 * bytes, or by load, which reads an existing one. After that, reads go through a cached window of
 * entries and writes are queued, then written back in contiguous runs by save. The read window and
 * the write staging share one byte buffer, and the methods that read or write the archive are
 * synchronized on the instance.
 */
package com.dalralin.backup.server.filelayer.bitmap;

import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.backup.server.filelayer.BaseRecordLayer;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionLayerKey;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.web.screens.ScreenState;
import com.dalralin.util.BitMap;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class BlockRecordLayer extends BaseRecordLayer {
    private static Logger log;
    public static final int CHUNK_SIZE = 512 * 1024;
    public AtomicInteger revision;
    private long formatVersion;
    /**
     * Number of page indexes the bitmap is built to cover; writeRecord rejects any page index at
     * or above it.
     */
    private long dataSize;
    /**
     * Running total of the byte counts returned by archive reads in loadEntries; writes are not
     * added.
     */
    private long totalIoBytes;
    /**
     * Number of stored entries, taken from or written to the header; readEntry rejects any slot
     * position at or beyond it.
     */
    private long entryCount;
    /**
     * One bit per page index; null until importData or load builds it, and null again after
     * resetState.
     */
    private RankBitmap pageMap;
    /**
     * Size, in entries, of the read window, and the most writes queued before a flush is forced.
     */
    private int cacheSize;
    /**
     * Backing array for entryView, used both as the read window that loadEntries fills and as the
     * staging area that flushPending fills before each disk write.
     */
    private byte[] entryBuffer;
    /**
     * Preallocated, reusable slots: writeRecord copies into slot pendingCount instead of
     * allocating a new object per write.
     */
    private PendingEntry[] pendingEntries;
    private int pendingCount;
    private ByteBuffer entryView;
    /**
     * Entries currently held in entryBuffer; every flush sets it to zero, which forces the next
     * read to reload from disk.
     */
    private int bufferedCount;
    /**
     * Entry slot index, not page index, of the first entry held in entryBuffer.
     */
    private int bufferStart;
    private PartitionLayerKey owner;
    private long segmentStart;
    private boolean fileOpened;
    private static final long PRIMARY_SLOT_OFFSET = 3874287088L;
    private static final long EXTENDED_VERSION = 131328L;
    private static final long SECONDARY_SLOT_OFFSET = 3874287080L;
    private static final long ROOT_SLOT_OFFSET = 3991270388L;
    protected static final long VERSION_OFFSET = 0L;
    protected static final long FLAGS_OFFSET = 4L;
    protected static final long PAGE_SIZE_OFFSET = 8L;
    protected static final long HEADER_CHECK_OFFSET = 10L;
    private static final long DIRTY_OFFSET = 14L;
    private static final long DATA_SIZE_OFFSET = 16L;
    private static final long SIZE_OFFSET = 20L;
    protected static final long CHECKSUM_OFFSET = 4L;
    private static final String[] strings;
    public static final String fileTag;

    static {
        fileTag = decode("");
        String[] decoded = new String[42];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        decoded[10] = decode("");
        decoded[11] = decode("");
        decoded[12] = decode("");
        decoded[13] = decode("");
        decoded[14] = decode("");
        decoded[15] = decode("");
        decoded[16] = decode("");
        decoded[17] = decode("");
        decoded[18] = decode("");
        decoded[19] = decode("");
        decoded[20] = decode("");
        decoded[21] = decode("");
        decoded[22] = decode("");
        decoded[23] = decode("");
        decoded[24] = decode("");
        decoded[25] = decode("");
        decoded[26] = decode("");
        decoded[27] = decode("");
        decoded[28] = decode("");
        decoded[29] = decode("");
        decoded[30] = decode("");
        decoded[31] = decode("");
        decoded[32] = decode("");
        decoded[33] = decode("");
        decoded[34] = decode("");
        decoded[35] = decode("");
        decoded[36] = decode("");
        decoded[37] = decode("");
        decoded[38] = decode("");
        decoded[39] = decode("");
        decoded[40] = decode("");
        decoded[41] = decode("");
        strings = decoded;
        log = Logger.getLogger(BlockRecordLayer.class.getName());
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The layer starts unloaded with no file open; resetState sets layerOffset to -1 and allocates
     * the buffers sized from cacheSize.
     */
    protected BlockRecordLayer(PartitionLayerKey owner, long segmentStart) throws FileLayerException {
        this.revision = new AtomicInteger(0);

        this.owner = owner;
        this.segmentStart = segmentStart;
        this.fileOpened = false;
        resetState();
    }


    /**
     * True when the bitmap bit for this page is set, meaning the file has an entry slot for it;
     * the layer must be loaded.
     */
    public synchronized boolean hasPage(int index) throws FileLayerException {
        checkLoaded();
        return this.pageMap.isSet(index);
    }


    /**
     * Returns the layer's own bitmap field itself, not a copy.
     */
    public synchronized RankBitmap getPageMap() throws FileLayerException {
        checkLoaded();
        return this.pageMap;
    }


    /**
     * Returns false without touching the handler when the page's bit is clear. Otherwise the
     * page's rank in the bitmap is used as the entry slot, and the six bytes there are passed to
     * the handler. Queued writes not yet flushed are not visible here, since readEntry reads only
     * entryBuffer or the file.
     */
    public synchronized boolean readRecord(long pageIndex, RecordHandler handler) throws FileLayerException {
        checkLoaded();
        if (log.isTraceEnabled()) {
            log.trace(strings[7] + pageIndex + strings[4]);
        }
        if (pageIndex < 0L) {
            throw new FileLayerException(strings[6] + pageIndex + strings[4]);
        }

        if (!this.pageMap.isSet(pageIndex)) {
            return false;
        }

        int idx = this.pageMap.rank(pageIndex);
        readEntry(idx, handler);
        return true;
    }


    /**
     * Only replaces existing entries: the page must be below dataSize and already have its bit
     * set, and this method never changes the bitmap. The record is queued in a pending slot and
     * reaches the file only when flushPending runs, either here once the queue is full or from
     * save.
     */
    public synchronized void writeRecord(long pageIndex, RecordHandler handler) throws FileLayerException {
        boolean altMode = RecordHandler.altMode;
        checkLoaded();
        if (pageIndex >= this.dataSize) {
            throw new FileLayerException(strings[22] + pageIndex + strings[21] + this.dataSize + strings[4]);
        }


        if (!this.pageMap.isSet(pageIndex)) {
            throw new FileLayerException(strings[23] + pageIndex + strings[20]);
        }

        // Flushing first guarantees pendingEntries[pendingCount] exists, because pendingCount is
        // reset to zero whenever it reaches cacheSize.
        flushIfFull();
        handler.copyTo(this.pendingEntries[this.pendingCount]);
        this.pendingEntries[this.pendingCount].setPageIndex(pageIndex);
        this.entryCount += 1L;
        this.pendingCount += 1;
        if (ScreenState.counter != 0) {
            RecordHandler.altMode = !altMode;
        }
    }


    public RecordCursor createCursor() {
        return new RecordCursor();
    }


    /**
     * Advances the cursor by one before testing, so the cursor's stored position is the last page
     * visited. It returns false at the first page whose bit is clear, so iteration stops at a gap
     * rather than skipping over it.
     */
    public synchronized boolean readNextRecord(RecordCursor cursor, RecordHandler handler) throws FileLayerException {
        checkLoaded();
        cursor.position += 1;

        if (!this.pageMap.isSet(cursor.position)) {
            return false;
        }

        int idx = this.pageMap.rank(cursor.position);
        readEntry(idx, handler);
        return true;
    }


    /**
     * Builds a new file from scratch. The archive is truncated to zero and checked to be empty,
     * then the bitmap is sized to indexSize bits and filled from bitmapData starting at
     * bitmapOffset, and then the header is written. Entry bytes are not written; their space is
     * only reserved. The layer must not already be loaded, and it ends loaded and marked modified,
     * so a later save writes the bitmap and counts.
     */
    protected synchronized void importData(File sourceFile, long layerOffset, long indexSize, byte[] bitmapData, int bitmapOffset, QuotaTracker tracker) throws UtilException, FileLayerException {
        boolean altMode = RecordHandler.altMode;
        checkNotLoaded();

        if (!this.fileOpened) {
            openFile(sourceFile, false);
        }

        try {
            // Both length and position are checked after truncating, so a file that could not be
            // emptied fails the import instead of keeping old entries.
            this.archive.setLength(0L);
            if (this.archive.length() != 0L || this.archive.position() != 0L) {
                throw new FileLayerException(strings[16]);
            }
        } catch (IOException e) {

            throw new FileLayerException(strings[17], e);
        }


        try {
            if (this.archive.length() != 0L || this.archive.position() != 0L) {
                throw new FileLayerException(strings[16]);
            }
        } catch (IOException e) {
            throw new FileLayerException(strings[17], e);
        }

        setModified(true);
        setLayerOffset(layerOffset);
        this.dataSize = indexSize;
        this.pageMap = new RankBitmap((int) this.dataSize);

        // The count returned by loadBytes sizes the entry area that writeHeader reserves and the
        // tracker expects.
        int entryCountValue = this.pageMap.loadBytes(bitmapData, bitmapOffset);

        if (log.isDebugEnabled()) {
            String separator = "\n";
            log.debug(strings[15]);
            // Debug only: a flipped clone is logged next to the bitmap, leaving the real bitmap
            // untouched.
            BitMap temp = (BitMap) this.pageMap.clone();
            temp.flip(0, temp.size() - 1);
            log.debug(strings[14] + entryCountValue);
            log.debug(strings[18] + temp.format(separator));
            log.debug(strings[13] + this.pageMap.format(separator));
            log.debug(strings[15]);
        }


        // The tracker gets the expected final size before the header is written and the real file
        // length afterwards; both steps are skipped when tracker is null.
        if (tracker != null) {
            tracker.expectSize(getEntryOffset(entryCountValue));
        }
        writeHeader(entryCountValue);

        if (tracker != null) {
            try {
                tracker.recordSize(this.archive.length());
            } catch (IOException e) {
                throw new FileLayerException(strings[19], e);
            }
        }

        setLoaded(true);

        if (altMode) {
            ScreenState.counter++;
        }
    }


    /**
     * Opens the file read-only, reads and validates the header, then rebuilds the bitmap from the
     * bytes at the data start. writeIndex then checks the marker after the bitmap and preloads the
     * first window of entries.
     */
    protected synchronized void load(File sourceFile) throws FileLayerException, DirtyException {
        checkNotLoaded();

        if (!this.fileOpened) {
            openFile(sourceFile, true);
        }

        readHeader();

        // When the system property named by strings[28] is true, the bitmap bytes are first read
        // into a zeroed array sized by RankBitmap.sizeFor(dataSize), and the bitmap is built from
        // that array.
        if (Boolean.getBoolean(strings[28])) {
            byte[] temp = new byte[RankBitmap.sizeFor((int) this.dataSize)];
            Arrays.fill(temp, (byte) 0);
            ByteBuffer tempBuffer = ByteBuffer.wrap(temp);
            try {
                this.archive.readFully(tempBuffer, getDataStart());
            } catch (IOException e) {
                throw new FileLayerException(strings[29]);
            }

            this.pageMap = new RankBitmap(temp, 0);

            if (!RecordHandler.altMode) {
                writeIndex();
                setLoaded(true);
                return;
            }
        }

        this.pageMap = new RankBitmap(this.archive, getDataStart());

        writeIndex();

        setLoaded(true);
    }


    /**
     * The finally block closes the archive unless fileOpened is set, and resets all state even
     * when save throws, so buffers and counters never outlive the open file.
     */
    protected synchronized void saveAndClose() throws FileLayerException {
        try {
            save();
        } finally {

            if (this.archive != null && !this.fileOpened) {
                this.archive.close();
            }
            resetState();
        }
    }


    @Override
    public synchronized void save() throws FileLayerException {
        if (!isModified()) {
            return;
        }
        flushPending();
        this.pageMap.write(this.archive, getDataStart());
        writeDataSize();
        writeEntryCount();
        if (syncOnSave) {
            try {
                this.archive.sync();
            } catch (IOException e) {

                throw new FileLayerException(strings[12], e);
            }
        }
        setModified(false);
    }


    public long getDataSize() {
        return this.dataSize;
    }


    public long getEntryCount() {
        return this.entryCount;
    }


    public synchronized long getTotalIoBytes() {
        return this.totalIoBytes;
    }


    @Override
    public synchronized String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(strings[35]).append(this.dataSize).append("\n");
        buffer.append(strings[34]).append(this.entryCount).append("\n");
        return buffer.toString();
    }


    /**
     * Restores the unloaded defaults. cacheSize is reread from its system property on each call,
     * so buffer sizes can differ between loads. Every buffer is reallocated, which drops any
     * queued writes that were not flushed.
     */
    private void resetState() throws FileLayerException {
        boolean altMode = RecordHandler.altMode;

        // Example: with the default 682, entryBuffer is 682 * 6 = 4092 bytes and there are 682
        // pending slots.
        this.cacheSize = Integer.getInteger(strings[41], 682).intValue();
        this.layerOffset = -1L;
        this.dataSize = 0L;
        this.totalIoBytes = 0L;
        this.entryCount = 0L;
        this.pageMap = null;
        this.entryBuffer = new byte[this.cacheSize * 6];
        Arrays.fill(this.entryBuffer, (byte) 0);
        this.entryView = ByteBuffer.wrap(this.entryBuffer);
        this.bufferedCount = 0;
        this.bufferStart = 0;
        this.pendingEntries = new PendingEntry[this.cacheSize];

        for (int i = 0; i < this.cacheSize; i++) {
            this.pendingEntries[i] = new PendingEntry();
            if (altMode) {
                break;
            }
        }
        this.pendingCount = 0;
    }


    /**
     * Writes each header field at its fixed offset: the two marker values at 0 and 4, the header
     * length as a short at 8, the format version at 10, the dirty flag at 14, layerOffset at 16,
     * then dataSize and entryCount, and finally the marker after the bitmap. formatVersion is set
     * first, so getHeaderLength, getEntryCountOffset and getDataStart take their extended branch:
     * a 26-byte header, the entry count at 28 and a data start of 36.
     */
    private void writeHeader(long entryCountValue) throws FileLayerException {
        boolean altMode = RecordHandler.altMode;
        byte[] temp = new byte[8];
        ByteBuffer buffer = ByteBuffer.wrap(temp);

        this.formatVersion = 131328L;
        try {
            if (log.isDebugEnabled()) {
                log.fatal(strings[38] + this.archive.position() + strings[4]);
            }

            writeMarker(3874287088L, 0L);
            writeMarker(3874287080L, 4L);

            if (log.isDebugEnabled()) {
                log.debug(strings[40] + this.archive.position() + strings[4]);
            }

            BinaryIO.writeShort(this.shortBytes, 0, getHeaderLength());
            writeAt(this.shortBuffer, 8L);

            if (log.isDebugEnabled()) {
                log.debug(strings[40] + this.archive.position() + strings[4]);
            }

            BinaryIO.writeUnsignedInt(this.intBytes, 0, 131328L);
            writeAt(this.intBuffer, 10L);

            if (log.isDebugEnabled()) {
                log.debug(strings[40] + this.archive.position() + strings[4]);
            }

            int i = getDirtyFlag();
            BinaryIO.writeShort(this.shortBytes, 0, i);
            writeAt(this.shortBuffer, 14L);

            if (log.isDebugEnabled()) {
                log.debug(strings[40] + this.archive.position() + strings[4]);
            }


            BinaryIO.writeUnsignedInt(this.intBytes, 0, this.layerOffset);
            writeAt(this.intBuffer, 16L);

            if (log.isDebugEnabled()) {
                log.debug(strings[40] + this.archive.position() + strings[4]);
            }

            if (this.formatVersion >= 131328L) {
                BinaryIO.writeLong(temp, 0, this.dataSize);
                writeAt(buffer, 20L);
                if (altMode) {
                    BinaryIO.writeUnsignedInt(this.intBytes, 0, this.dataSize);
                    writeAt(this.intBuffer, 20L);
                }
            } else {

                BinaryIO.writeUnsignedInt(this.intBytes, 0, this.dataSize);
                writeAt(this.intBuffer, 20L);
            }

            if (log.isDebugEnabled()) {
                log.debug(strings[40] + this.archive.position() + strings[4]);
            }


            if (this.formatVersion >= 131328L) {
                BinaryIO.writeLong(temp, 0, this.entryCount);
                writeAt(buffer, getEntryCountOffset());
                if (altMode) {
                    BinaryIO.writeUnsignedInt(this.intBytes, 0, this.entryCount);
                    writeAt(this.intBuffer, getEntryCountOffset());
                }
            } else {
                BinaryIO.writeUnsignedInt(this.intBytes, 0, this.entryCount);
                writeAt(this.intBuffer, getEntryCountOffset());
            }


            if (log.isDebugEnabled()) {
                log.debug(strings[40] + this.archive.position() + strings[4]);
            }

            if (log.isDebugEnabled()) {
                log.debug(strings[36] + this.archive.position() + strings[4]);
            }
            // This marker sits between the bitmap and the first entry, and writeIndex checks it on
            // load; getBaseOffset skips its four bytes.
            writeMarker(3991270388L, getDataStart() + this.pageMap.getByteSize());

            // Writing the last byte extends the file to hold every entry.
            if (entryCountValue > 0L) {
                // Example: with data start 36, a 128-byte bitmap and 10 entries, the base offset
                // is 36 + 128 + 4 = 168, and the byte goes to 168 + 60 - 1 = 227, giving a
                // 228-byte file. With zero entries nothing is written.
                ByteBuffer dummyBuffer = ByteBuffer.wrap(new byte[1]);
                this.archive.write(dummyBuffer, getEntryOffset(entryCountValue) - 1L);
            }
        } catch (IOException e) {
            throw new FileLayerException(strings[39], e);
        } catch (UtilException e) {
            throw new FileLayerException(strings[37], e);
        }
    }


    /**
     * Reads the fields writeHeader writes, in the same order, checking the markers, the version
     * and the stored header length before the rest is trusted. The version read at offset 10
     * decides whether dataSize and entryCount are 8-byte or 4-byte fields, and whether the count
     * sits at 28 or 24.
     */
    private void readHeader() throws FileLayerException, DirtyException {
        boolean altMode = RecordHandler.altMode;
        byte[] temp = new byte[8];
        ByteBuffer buffer = ByteBuffer.wrap(temp);

        try {
            checkMarker(3874287088L, readMarker(0L));
            checkMarker(3874287080L, readMarker(4L));
            readAt(this.shortBuffer, 8L);

            int pageSizeValue = BinaryIO.readUnsignedShort(this.shortBytes, 0);
            readAt(this.intBuffer, 10L);

            this.formatVersion = BinaryIO.readUnsignedInt(this.intBytes, 0);
            checkVersion(131328L, this.formatVersion);
            log.debug(strings[33] + this.formatVersion + "");

            checkHeaderSize(getHeaderLength(), pageSizeValue);

            readAt(this.shortBuffer, 14L);
            setDirtyFlag(BinaryIO.readUnsignedShort(this.shortBytes, 0));

            // A set dirty flag aborts the load with DirtyException before layerOffset, dataSize or
            // entryCount are read.
            if (isDirty()) {
                throw new DirtyException(strings[30]);
            }
            readAt(this.intBuffer, 16L);
            setLayerOffset(BinaryIO.readUnsignedInt(this.intBytes, 0));

            if (this.formatVersion >= 131328L) {
                readAt(buffer, 20L);
                this.dataSize = BinaryIO.readLong(temp, 0);
                if (altMode) {
                    readAt(this.intBuffer, 20L);
                    this.dataSize = BinaryIO.readUnsignedInt(this.intBytes, 0);
                }
            } else {
                readAt(this.intBuffer, 20L);
                this.dataSize = BinaryIO.readUnsignedInt(this.intBytes, 0);
            }

            if (this.formatVersion >= 131328L) {
                readAt(buffer, getEntryCountOffset());
                this.entryCount = BinaryIO.readLong(temp, 0);
                if (!altMode) {
                    return;
                }
            }
            readAt(this.intBuffer, getEntryCountOffset());
            this.entryCount = BinaryIO.readUnsignedInt(this.intBytes, 0);
        } catch (IOException e) {

            throw new FileLayerException(strings[32]);
        } catch (UtilException e) {
            throw new FileLayerException(strings[31]);
        }
    }


    /**
     * Fills the read window from the file starting at entry slot start, reading cacheSize entries,
     * or fewer at the end. Example: with entryCount 1000, cacheSize 682 and start 500, it reads
     * 500 entries, 3000 bytes, from base offset + 3000.
     */
    private void loadEntries(int start) throws FileLayerException {
        if (start >= this.entryCount) {
            throw new FileLayerException(strings[3] + (this.entryCount - 1L) + strings[2] + start + strings[4]);
        }


        int sizeToRead;
        if (start + this.cacheSize > this.entryCount) {
            sizeToRead = (int) (this.entryCount - start);
            if (RecordHandler.altMode) {
                sizeToRead = this.cacheSize;
            }
        } else {

            sizeToRead = this.cacheSize;
        }

        // The limit caps the read at sizeToRead entries even though the backing array holds
        // cacheSize.
        this.entryView.clear();
        this.entryView.limit(sizeToRead * 6);

        try {
            long offset = getBaseOffset();
            this.totalIoBytes += this.archive.read(this.entryView, offset + (start * 6L));
        } catch (IOException e) {

            throw new FileLayerException(strings[5]);
        }

        this.bufferStart = start;
        this.bufferedCount = sizeToRead;
        this.entryView.rewind();
    }


    /**
     * Flushes only when every pending slot is used, which keeps the queue bounded by cacheSize.
     */
    private void flushIfFull() throws FileLayerException {
        if (this.pendingCount < this.cacheSize) {
            return;
        }
        flushPending();
    }


    /**
     * Writes the bufferedCount entries staged in entryBuffer to consecutive slots starting at
     * bufferStart, then empties the window. The limit restricts the write to exactly bufferedCount
     * * 6 bytes.
     */
    private void flushBuffer() throws FileLayerException {
        this.entryView.rewind();
        this.entryView.limit(this.bufferedCount * 6);

        int written;
        try {
            long offset = getBaseOffset();
            written = this.archive.write(this.entryView, offset + (this.bufferStart * 6L));

        } catch (IOException e) {
            throw new FileLayerException(strings[27], e);
        }
        if (log.isDebugEnabled()) {
            log.debug(strings[26] + written + strings[25]);
        }
        this.bufferedCount = 0;
        this.entryView.clear();
    }


    /**
     * Writes queued records by grouping runs of consecutive page indexes. Each run is staged
     * contiguously and written to consecutive slots starting at the bitmap rank of its first page.
     * Example: pending pages 5, 6, 7, 10 become one three-entry write at rank(5) and one
     * single-entry write at rank(10). A repeated page, as in 5 then 5, breaks the run, so both are
     * written in queue order and the later one stays in the file.
     */
    private void flushPending() throws FileLayerException {
        boolean altMode = RecordHandler.altMode;

        if (this.pendingCount == 0) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug(strings[8] + this.pendingCount + strings[11]);
        }

        // Staging reuses entryBuffer, so the read window is discarded here and the next read
        // reloads from disk.
        this.bufferedCount = 0;
        long lastPageIndex = this.pendingEntries[0].getPageIndex() - 1L;

        for (int i = 0; i < this.pendingCount; i++) {

            // A gap in page indexes starts a new contiguous run on disk.
            if (this.bufferedCount > 0 && this.pendingEntries[i].getPageIndex() != lastPageIndex + 1L) {
                flushBuffer();

            }

            if (this.bufferedCount == 0) {
                this.bufferStart = this.pageMap.rank(this.pendingEntries[i].getPageIndex());
                if (log.isDebugEnabled()) {
                    log.debug(strings[10] + this.bufferStart + strings[9] + this.pendingEntries[i].getPageIndex() + strings[4]);
                }
            }


            this.pendingEntries[i].writeTo(this.entryBuffer, this.bufferedCount * 6);
            this.bufferedCount++;
            lastPageIndex = this.pendingEntries[i].getPageIndex();

            if (altMode) {
                break;
            }
        }

        if (this.bufferedCount > 0) {
            flushBuffer();
        }

        this.pendingCount = 0;
    }


    /**
     * position is an entry slot, not a page index. When it falls outside the cached window, the
     * window is reloaded starting at that slot, so sequential reads cost one disk read per
     * cacheSize entries.
     */
    private void readEntry(int position, RecordHandler handler) throws FileLayerException {
        if (position >= this.entryCount) {
            throw new FileLayerException(strings[3] + (this.entryCount - 1L) + strings[2] + position + strings[4]);
        }


        if (position < this.bufferStart || position >= this.bufferStart + this.bufferedCount) {
            loadEntries(position);
        }

        int localPos = position - this.bufferStart;

        handler.readFrom(this.entryBuffer, localPos * 6);
    }


    /**
     * Reads only: it verifies the marker after the bitmap and, when any entries exist, preloads
     * the window from slot 0.
     */
    private void writeIndex() throws FileLayerException {
        verifyMarker(3991270388L, getDataStart() + this.pageMap.getByteSize());

        if (this.entryCount > 0L) {
            loadEntries(0);
        }
    }


    /**
     * The dirty flag is the short at offset 14, the same field readHeader checks before loading.
     */
    @Override
    protected synchronized int readDirtyField() throws FileLayerException {
        return readFlag(14L);
    }


    @Override
    protected synchronized void updateDirtyField() throws FileLayerException {
        writeFlag(14L);
    }


    /**
     * Always writes dataSize as an 8-byte value at offset 20.
     */
    private void writeDataSize() throws FileLayerException {
        byte[] temp = new byte[8];
        ByteBuffer buffer = ByteBuffer.wrap(temp);
        try {

            BinaryIO.writeLong(temp, 0, this.dataSize);
            writeAt(buffer, 20L);
        } catch (IOException e) {

            throw new FileLayerException(strings[0]);
        } catch (UtilException e) {
            throw new FileLayerException(strings[1]);
        }
    }


    /**
     * Writes entryCount as an 8-byte value at the offset getEntryCountOffset gives for the current
     * formatVersion.
     */
    private void writeEntryCount() throws FileLayerException {
        byte[] temp = new byte[8];
        ByteBuffer buffer = ByteBuffer.wrap(temp);
        try {

            BinaryIO.writeLong(temp, 0, this.entryCount);
            writeAt(buffer, getEntryCountOffset());
        } catch (IOException e) {

            throw new FileLayerException(strings[0]);
        } catch (UtilException e) {
            throw new FileLayerException(strings[1]);
        }
    }


    /**
     * load opens the archive read-only and importData opens it writable, both with the mode string
     * strings[24].
     */
    private void openFile(File sourceFile, boolean readOnly) throws FileLayerException {
        this.archive = new ArchiveFile(sourceFile, strings[24], readOnly);
    }


    /**
     * First entry byte: the data start, then the bitmap's bytes, then the four-byte marker.
     */
    private long getBaseOffset() {
        return getDataStart() + this.pageMap.getByteSize() + 4L;
    }


    /**
     * Example: with base offset 168, entry 3 starts at 168 + 3 * 6 = 186.
     */
    private long getEntryOffset(long entryIndex) {
        return getBaseOffset() + entryIndex * 6L;
    }


    /**
     * The entry count follows dataSize: at 28 after an 8-byte size in the extended format, and at
     * 24 after a 4-byte size otherwise.
     */
    private long getEntryCountOffset() {
        if (this.formatVersion >= 131328L) {
            return 28L;
        }
        return 24L;
    }


    private int getHeaderLength() {
        if (this.formatVersion >= 131328L) {
            return 26;
        }
        return 18;
    }


    /**
     * Example: the extended 26-byte header gives a data start of 36, the byte right after the
     * 8-byte entry count at 28; the shorter header gives 28.
     */
    private long getDataStart() {
        return 10 + getHeaderLength();
    }


    /**
     * Offset one past the last of entryCount six-byte entries.
     */
    public synchronized long getEndOffset() {
        return getEntryOffset(this.entryCount);
    }


    public long getSegmentStart() {
        return this.segmentStart;
    }


    public PartitionLayerKey getOwner() {
        return this.owner;
    }
}

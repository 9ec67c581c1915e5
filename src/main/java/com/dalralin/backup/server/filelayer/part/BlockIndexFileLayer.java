/*
 * Stores fixed-size indexed entries in one file, behind a 36-byte header that records the entry
 * count, page count, page size and maximum pages. initialize writes that header into an empty file
 * and reload reads and checks an existing one. Both set entrySize, from which every entry offset
 * is derived, so one of them must run before readEntry or writeEntry. Each entry is copied to or
 * from a SectorBuffer, and file growth is reported to a QuotaTracker. save flushes and marks the
 * layer closed; flushAndReset also puts the size fields back to -1.
 */
package com.dalralin.backup.server.filelayer.part;

import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.backup.server.filelayer.BaseRecordLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.web.screens.BrowserScreens;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class BlockIndexFileLayer extends BaseRecordLayer {
    public static final String magic;
    private static final long BLOCK_SIZE = 65536;
    /**
     * writeHeader puts the HEADER and INDEX tags at offsets 0 and 4 and the DATA tag at POS_SIZE_E
     * (32); every entry starts with the FOOTER tag.
     */
    private static final long ENTRY_TYPE_HEADER = 4041339636L;
    private static final long ENTRY_TYPE_INDEX = 4042582244L;
    private static final long ENTRY_TYPE_DATA = 4042454004L;
    private static final long ENTRY_TYPE_FOOTER = 4042519540L;
    private static final int HEADER_SIZE = 22;
    private static final int INT_SIZE = 4;
    private static final int LONG_SIZE = 8;
    /**
     * Fixed byte offsets of the header fields; POS_LENGTH (36) is where entry 0 begins.
     */
    protected static final long POS_TAG_A = 0L;
    protected static final long POS_TAG_B = 4L;
    protected static final long POS_FIELD_1 = 8L;
    protected static final long POS_FIELD_2 = 10L;
    private static final long POS_FIELD_3 = 14L;
    protected static final long POS_SIZE_A = 16L;
    protected static final long POS_SIZE_B = 20L;
    protected static final long POS_SIZE_C = 24L;
    protected static final long POS_SIZE_D = 28L;
    protected static final long POS_SIZE_E = 32L;
    protected static final long POS_LENGTH = 36L;
    /**
     * entrySize is pageSize plus 12, recomputed whenever pageSize is set; it is 0 after
     * clearState, when all entries would map to offset 36.
     */
    private long entrySize;
    private long pageCount;
    private long pageSize;
    private long maxPages;
    protected byte[] headerBytes;
    protected ByteBuffer headerBuffer;
    protected byte[] dataBytes;
    protected ByteBuffer dataBuffer;
    private static Logger log;
    private static final String[] messages;

    public BlockIndexFileLayer(ArchiveFile archiveFile) throws FileLayerException {
        super(archiveFile);
        clearState();
    }

    /**
     * Only builds a brand-new file: a non-empty file or a nonzero file pointer throws before any
     * field changes. The quota is charged with the bytes the header added, measured as file length
     * after writeHeader minus length before.
     */
    public void initialize(long entryCount, long pageCount, long pageSize, long maxPages, QuotaTracker quotaTracker) throws UtilException, FileLayerException {
        int counter = SectorBuffer.counter;
        ensureOpen();
        long startLength;
        try {
            startLength = this.file.length();
            if (startLength != 0L || this.file.getFilePointer() != 0L) {
                throw new FileLayerException(messages[13] + this.file.length() + messages[12] + this.file.getFilePointer() + messages[15]);
            }
        } catch (IOException e) {
            throw new FileLayerException(messages[11], e);
        }
        // Marked open before writeHeader writes any field.
        setOpen(true);
        this.entryCount = entryCount;
        this.pageCount = pageCount;
        this.pageSize = pageSize;
        this.maxPages = maxPages;
        // each entry holds a 4-byte tag, an 8-byte header and one page of data
        this.entrySize = this.pageSize + 12;
        // The page buffer has length pageSize cast to int, so pageSize must fit in an int.
        this.dataBytes = new byte[(int) this.pageSize];
        Arrays.fill(this.dataBytes, (byte) 0);
        this.dataBuffer = ByteBuffer.wrap(this.dataBytes);
        writeHeader();
        setDirty(true);
        long endLength;
        try {
            endLength = this.file.length();
        } catch (IOException e) {
            throw new FileLayerException(messages[14], e);
        }
        quotaTracker.record(endLength - startLength);
        if (BrowserScreens.ScreenState.pending != 0) {
            counter++;
            SectorBuffer.counter = counter;
        }
    }

    /**
     * Reopens an existing file by reading the header back, which restores pageCount, pageSize,
     * maxPages and entrySize; a header that fails any check throws.
     */
    public void reload() throws FileLayerException {
        ensureOpen();
        readHeader();
        setDirty(true);
    }

    /**
     * After this the getters return -1 until initialize or reload runs again.
     */
    public void flushAndReset() throws FileLayerException {
        save();
        clearState();
    }

    @Override
    public synchronized void save() throws FileLayerException {
        if (isOpen()) {
            if (this.needFlush) {
                try {
                    this.file.flush();
                } catch (IOException e) {
                    throw new FileLayerException(messages[2], e);
                }
            }
            setOpen(false);
        }
    }

    @Override
    public String toString() {
        // Adds the entry count, page count, page size and max pages, one per line, after the base
        // class text.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(super.toString());
        stringBuffer.append(messages[4]).append(this.entryCount).append("\n");
        stringBuffer.append(messages[3]).append(this.pageCount).append("\n");
        stringBuffer.append(messages[5]).append(this.pageSize).append("\n");
        stringBuffer.append(messages[6]).append(this.maxPages).append("\n");
        return stringBuffer.toString();
    }

    public long getPageCount() {
        return this.pageCount;
    }

    public long getPageSize() {
        return this.pageSize;
    }

    public long getMaxPages() {
        return this.maxPages;
    }

    /**
     * Writes entry index as the FOOTER tag, then the sector length as an int in the 8-byte header
     * buffer, then the sector bytes at offset plus 12. A full entrySize is charged to the quota on
     * each call, whatever the sector length. Example: pageSize 4096 gives entrySize 4108; index 2
     * starts at 36 + 2*4108 = 8252, with the header at 8256 and data at 8264.
     */
    public void writeEntry(long index, SectorBuffer sectorBuffer, QuotaTracker quotaTracker) throws FileLayerException {
        try {
            long entryOffset = entryOffset(index);
            writeTag(ENTRY_TYPE_FOOTER, entryOffset);
            BinaryIO.writeInt(this.headerBytes, 0, sectorBuffer.length());
            writeBuffer(this.headerBuffer, entryOffset + INT_SIZE);
            // dataBuffer is replaced by a wrap of the sector's bytes, so the zero-filled page from
            // initialize is no longer what it refers to.
            this.dataBuffer = ByteBuffer.wrap(sectorBuffer.getBytes());
            writeBuffer(this.dataBuffer, (entryOffset + INT_SIZE) + LONG_SIZE);
            quotaTracker.record(this.entrySize);
        } catch (IOException e) {
            throw new FileLayerException(messages[1], e);
        } catch (UtilException e2) {
            throw new FileLayerException(messages[0], e2);
        }
    }

    /**
     * Mirrors writeEntry: a wrong tag at the entry offset fails verifyTag. The length from the
     * 8-byte header goes to setValue, and the data is read into the sector's own buffer.
     */
    public void readEntry(long index, SectorBuffer sectorBuffer) throws FileLayerException {
        try {
            long entryOffset = entryOffset(index);
            verifyTag(ENTRY_TYPE_FOOTER, readSector(entryOffset));
            readBuffer(this.headerBuffer, entryOffset + INT_SIZE);
            sectorBuffer.setValue(BinaryIO.readUnsignedInt(this.headerBytes, 0));
            readBuffer(sectorBuffer.getBuffer(), (entryOffset + INT_SIZE) + LONG_SIZE);
        } catch (IOException e) {
            throw new FileLayerException(messages[8], e);
        } catch (UtilException e2) {
            throw new FileLayerException(messages[7], e2);
        }
    }

    /**
     * Uses -1 as the "not loaded" value for every size and gives a fresh zeroed 8-byte header
     * buffer for entry lengths.
     */
    private void clearState() throws FileLayerException {
        this.entrySize = 0L;
        this.entryCount = -1L;
        this.pageCount = -1L;
        this.pageSize = -1L;
        this.maxPages = -1L;
        this.headerBytes = new byte[LONG_SIZE];
        Arrays.fill(this.headerBytes, (byte) 0);
        this.headerBuffer = ByteBuffer.wrap(this.headerBytes);
        setDirty(false);
    }

    /**
     * Field order follows the offset constants. The shared int and long scratch buffers are
     * refilled before each write, so each writeBuffer must follow its own fill.
     */
    private void writeHeader() throws FileLayerException {
        try {
            writeTag(ENTRY_TYPE_HEADER, 0L);
            writeTag(ENTRY_TYPE_INDEX, (long) INT_SIZE);
            // Stores 22, the same value readHeader passes to checkHeaderSize.
            BinaryIO.writeInt(this.fileHeaderBytes, 0, 22);
            writeBuffer(this.fileHeaderBuffer, POS_FIELD_1);
            BinaryIO.writeLong(this.fieldBytes, 0, BLOCK_SIZE);
            writeBuffer(this.fieldBuffer, POS_FIELD_2);
            // POS_FIELD_3 is also where readDirtyField and updateDirtyField work.
            BinaryIO.writeInt(this.fileHeaderBytes, 0, headerLength());
            writeBuffer(this.fileHeaderBuffer, POS_FIELD_3);
            BinaryIO.writeLong(this.fieldBytes, 0, this.entryCount);
            writeBuffer(this.fieldBuffer, POS_SIZE_A);
            BinaryIO.writeLong(this.fieldBytes, 0, this.pageCount);
            writeBuffer(this.fieldBuffer, POS_SIZE_B);
            BinaryIO.writeLong(this.fieldBytes, 0, this.pageSize);
            writeBuffer(this.fieldBuffer, POS_SIZE_C);
            BinaryIO.writeLong(this.fieldBytes, 0, this.maxPages);
            writeBuffer(this.fieldBuffer, POS_SIZE_D);
            writeTag(ENTRY_TYPE_DATA, POS_SIZE_E);
        } catch (IOException e) {
            throw new FileLayerException(messages[1], e);
        } catch (UtilException e2) {
            throw new FileLayerException(messages[0], e2);
        }
    }

    /**
     * Checks come before any size field is assigned: both leading tags, the block-size constant
     * and the header size. The entry count goes through writeValue, and the closing DATA tag is
     * checked last.
     */
    private void readHeader() throws FileLayerException {
        try {
            verifyTag(ENTRY_TYPE_HEADER, readSector(0L));
            verifyTag(ENTRY_TYPE_INDEX, readSector((long) INT_SIZE));
            readBuffer(this.fileHeaderBuffer, POS_FIELD_1);
            int readInt = BinaryIO.readInt(this.fileHeaderBytes, 0);
            readBuffer(this.fieldBuffer, POS_FIELD_2);
            verifyValue(BLOCK_SIZE, BinaryIO.readLong(this.fieldBytes, 0));
            checkHeaderSize(22, readInt);
            readBuffer(this.fileHeaderBuffer, POS_FIELD_3);
            setHeaderLength(BinaryIO.readInt(this.fileHeaderBytes, 0));
            readBuffer(this.fieldBuffer, POS_SIZE_A);
            writeValue(BinaryIO.readLong(this.fieldBytes, 0));
            readBuffer(this.fieldBuffer, POS_SIZE_B);
            this.pageCount = BinaryIO.readLong(this.fieldBytes, 0);
            readBuffer(this.fieldBuffer, POS_SIZE_C);
            this.pageSize = BinaryIO.readLong(this.fieldBytes, 0);
            // entrySize has to be rebuilt here because only pageSize is stored in the file.
            this.entrySize = this.pageSize + 12;
            readBuffer(this.fieldBuffer, POS_SIZE_D);
            this.maxPages = BinaryIO.readLong(this.fieldBytes, 0);
            verifyTag(ENTRY_TYPE_DATA, readSector(POS_SIZE_E));
        } catch (IOException e) {
            throw new FileLayerException(messages[10]);
        } catch (UtilException e2) {
            throw new FileLayerException(messages[9]);
        }
    }

    @Override
    protected int readDirtyField() throws FileLayerException {
        return readField(POS_FIELD_3);
    }

    @Override
    protected void updateDirtyField() throws FileLayerException {
        writeField(POS_FIELD_3);
    }

    /**
     * Entries are contiguous after the header, so a valid result needs a nonnegative index and a
     * loaded entrySize.
     */
    private long entryOffset(long index) {
        return POS_LENGTH + (index * this.entrySize);
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key
    private static String decode(String encoded) {
        char[] charArray = encoded.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 54;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        return new String(charArray).intern();
    }

    static {
        magic = decode("");
        messages = new String[]{
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
        };
        // The logger is created after the message table in the same static initializer.
        log = Logger.getLogger(BlockIndexFileLayer.class.getName());
    }
}

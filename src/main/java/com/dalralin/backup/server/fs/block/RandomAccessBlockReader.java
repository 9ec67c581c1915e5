/*
 * Reads fixed-size blocks from a RandomAccessFile, starting at a given byte offset, and keeps each
 * block it reads in a BlockCache so later reads of the same index skip the file. readBlock checks
 * the cache and on a miss seeks to index * blockSize + offset and reads one full block. Reads are
 * synchronized because they share the file position.
 */
package com.dalralin.backup.server.fs.block;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessBlockReader implements BlockSource {
    protected RandomAccessFile file;
    protected int blockSize;
    protected BlockCache cache;
    /**
     * Byte position of block 0 in the file; the two-argument constructor uses 0.
     */
    protected long offset;
    private static final int DEFAULT_CACHE_SIZE = 0x100000;

    public RandomAccessBlockReader(RandomAccessFile f, int blockSize) {
        this(f, blockSize, 0L);
    }

    public RandomAccessBlockReader(RandomAccessFile f, int blockSize, long offset) {
        this.file = f;
        this.blockSize = blockSize;
        this.offset = offset;
        // Cache limit given as the literal 0x100000, which equals DEFAULT_CACHE_SIZE.
        this.cache = new BlockCache(blockSize, 0x100000L);
    }

    @Override
    public int getBlockSize() {
        return this.blockSize;
    }

    @Override
    public synchronized void setBlockSize(int blockSize) {
        this.cache.setBlockSize(blockSize);
        this.blockSize = blockSize;
    }

    private byte[] readCached(long index) {
        return (byte[])this.cache.get(index);
    }

    private byte[] readFromFile(long index) throws IOException {
        // Seek and read go together because the file has one shared position. With blockSize 512,
        // offset 1024 and index 3, the read starts at byte 2560; readFully throws EOFException if
        // the file ends before 512 bytes.
        byte[] block = new byte[this.blockSize];
        this.file.seek(index * this.blockSize + this.offset);
        this.file.readFully(block);
        this.cache.put(index, block);
        return block;
    }

    @Override
    public synchronized byte[] readBlock(long index) throws IOException {
        byte[] block = this.readCached(index);
        if (block == null) {
            block = this.readFromFile(index);
        }
        return block;
    }

    @Override
    public void close() throws IOException {
        // The file is closed before the cache is flushed, so a flush failure still leaves the file
        // closed.
        this.file.close();
        try {
            this.cache.flush();
        }
        catch (Exception e) {
            // The cause is dropped; only the fixed message from the static initializer is
            // reported.
            throw new IOException(strings);
        }
    }

    private static final String strings;
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int end = length;
        char[] buffer = chars;
        int state;
        if (length <= 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0 && length > 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    char c = work[at];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 98;
                            break;
                        case 1:
                            key = 1;
                            break;
                        case 2:
                            key = 53;
                            break;
                        case 3:
                            key = 118;
                            break;
                        default:
                            key = 101;
                            break;
                    }
                    work[at] = (char) (c ^ key);
                    pos++;
                    if (end != 0) {
                        break;
                    }
                    work = buffer;
                    at = end;
                }
                state = 1;
                continue;
            }
            if (end <= pos) {
                strings = new String(buffer).intern();
                break;
            }
            state = 0;
        }
    }
}

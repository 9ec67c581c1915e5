/*
 * Serves fixed-size blocks read from a block record layer, decoding each stored block through a
 * BlockDecoder and keeping the results in a BlockCache. A read first checks the cache. On a miss,
 * readConverted maps the requested block onto one or more blocks of the layer's own size, and
 * readFromLayer fetches, resolves, stores and decodes each of those. All the per-read working
 * objects are single instances held in fields and reused on every read, so readBlock and
 * setBlockSize are synchronized to keep reads from overlapping. The static initializer must finish
 * first, because it builds the message table and the logger that every other method uses.
 */
package com.dalralin.backup.server.fs.block;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.bitmap.BlockRecordLayer;
import com.dalralin.backup.server.filelayer.bitmap.RecordHandler;
import com.dalralin.backup.server.filelayer.chain.BlockEntry;
import com.dalralin.backup.server.filelayer.chain.InodeCache;
import com.dalralin.backup.server.filelayer.chain.PageAddress;
import com.dalralin.backup.server.filelayer.info.LayerInfo;
import com.dalralin.backup.server.filelayer.io.BlockDecoder;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherKey;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class CachedFileLayerReader implements BlockSource {
    private static Logger logger;
    /**
     * Block size handed to callers; setBlockSize can change it, and readConverted then splits or
     * joins layer blocks to match it.
     */
    protected int blockSize;
    /**
     * Block size of the layer itself, fixed in init from layerInfo and never changed afterwards.
     */
    protected int underlyingBlockSize;
    /**
     * Limit passed to the BlockCache, read once from a system property in init.
     */
    protected long cacheSize;
    protected BlockRecordLayer fileLayer;
    protected InodeCache blockReader;
    protected LayerInfo layerInfo;
    protected CipherKey cryptoContext;
    protected com.dalralin.backup.server.fs.block.BlockCache cache;
    protected BlockDecoder blockFile;
    protected int reserved;
    /**
     * The decode buffer and the three layer objects below are created once and reset or refilled
     * by every readFromLayer call, so two reads must never run at the same time.
     */
    protected Block decodeBuffer;
    protected RecordHandler layerRequest;
    protected BlockEntry layerResult;
    protected PageAddress layerContext;
    /**
     * Set to 0 in init and passed unchanged to every decode and store call.
     */
    protected int version;
    /**
     * Data array and buffer borrowed from blockFile; the decoder writes into them, so their
     * contents change on each read.
     */
    protected byte[] scratchBuffer;
    protected ByteBuffer byteBuffer;
    /**
     * Message and property-name table filled by the static initializer; indexes 0 to 15 are used
     * across the class.
     */
    private static final String[] strings;

    /**
     * Same as the four-argument constructor with no cipher key.
     */
    public CachedFileLayerReader(BlockRecordLayer fileLayer, InodeCache blockReader, LayerInfo layerInfo) throws ServerException, InvalidArgumentException {
        this(fileLayer, blockReader, layerInfo, null);
    }

    public CachedFileLayerReader(BlockRecordLayer fileLayer, InodeCache blockReader, LayerInfo layerInfo, CipherKey cryptoContext) throws ServerException, InvalidArgumentException {
        this.fileLayer = fileLayer;
        this.blockReader = blockReader;
        this.layerInfo = layerInfo;
        this.cryptoContext = cryptoContext;
        // init reads the block size from layerInfo, so layerInfo must be set before this call.
        this.init();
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

    private void init() throws ServerException, InvalidArgumentException {
        // Both sizes start equal, so readConverted takes its direct path until setBlockSize
        // changes blockSize.
        this.underlyingBlockSize = this.blockSize = this.layerInfo.getBlockSize();
        // Only the decoder is built with the cipher key; a null key comes from the three-argument
        // constructor.
        this.blockFile = new BlockDecoder(this.blockSize, 1, this.layerInfo.getReserved(), this.layerInfo.getFlags(), this.cryptoContext);
        this.scratchBuffer = this.blockFile.getData();
        this.byteBuffer = this.blockFile.getByteBuffer();
        this.version = 0;
        // Long.getLong returns 8388608 when the property is absent or not a valid number.
        this.cacheSize = Long.getLong(strings[15], 8388608L);
        // The cache is built after blockSize is set because it is created for that size.
        this.cache = new BlockCache(this.blockSize, this.cacheSize);
        this.decodeBuffer = new Block();
        this.layerRequest = new RecordHandler();
        this.layerResult = new BlockEntry();
        this.layerContext = new PageAddress();
    }

    /**
     * Returns null on a miss, which makes readBlock fall through to a layer read.
     */
    private byte[] readCached(long index) {
        return (byte[])this.cache.get(index);
    }

    // Reads a block of the requested size, splitting or joining blocks of the underlying size.
    private byte[] readConverted(long index) throws IOException {
        // When this shared flag is set, the split and join paths read from the layer but then
        // throw instead of caching and returning the block.
        boolean singleBlock = FileContentRef.singleBlock;
        long sourceIndex = -1;
        byte[] block = new byte[this.blockSize];
        // Equal sizes map one to one: requested block n is layer block n, and the copy is needed
        // because readFromLayer can hand back the shared decode array.
        if (this.blockSize == this.underlyingBlockSize) {
            sourceIndex = index;
            System.arraycopy(this.readFromLayer(sourceIndex), 0, block, 0, this.blockSize);
            this.cache.put(sourceIndex, block);
            return block;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[11] + this.blockSize + strings[12] + this.underlyingBlockSize + strings[10]);
        }
        // Other size pairs are handled only when one size divides the other exactly; any other
        // pair reaches the final throw.
        if (this.blockSize < this.underlyingBlockSize) {
            if (this.underlyingBlockSize % this.blockSize == 0) {
                // Each layer block holds ratio = underlying / requested blocks. With 4096 and 1024
                // the ratio is 4, so requested index 5 reads layer block 5 / 4 = 1.
                sourceIndex = index / (this.underlyingBlockSize / this.blockSize);
                // Continuing the example, 1024 * (5 % 4) = 1024 is where requested block 5 starts
                // inside layer block 1.
                int offset = (int)(this.blockSize * (index % (this.underlyingBlockSize / this.blockSize)));
                System.arraycopy(this.readFromLayer(sourceIndex), offset, block, 0, this.blockSize);
                if (!singleBlock) {
                    this.cache.put(index, block);
                    return block;
                }
                // Reached only when singleBlock is set, after the layer block has been read but
                // before anything is cached.
                throw new IOException(strings[13] + this.blockSize + strings[14] + this.underlyingBlockSize + "");
            }
        } else if (this.blockSize > this.underlyingBlockSize) {
            if (this.blockSize % this.underlyingBlockSize == 0) {
                int count;
                // Each requested block spans count = requested / underlying layer blocks. With
                // 8192 and 4096, count is 2, so requested index 3 starts at layer block 6.
                sourceIndex = index * (this.blockSize / this.underlyingBlockSize);
                int start = 0;
                count = this.blockSize / this.underlyingBlockSize;
                // Layer blocks are read in turn and placed one after another; for index 3 above,
                // layer block 6 fills bytes 0 to 4095 and block 7 fills bytes 4096 to 8191.
                for (int i = 0; i < count; ++i) {
                    System.arraycopy(this.readFromLayer(sourceIndex + i), 0, block, i * this.underlyingBlockSize, this.underlyingBlockSize);
                    // With singleBlock set, only the first layer block is copied before the throw
                    // below.
                    if (singleBlock) break;
                }
                if (!singleBlock) {
                    this.cache.put(index, block);
                    return block;
                }
                throw new IOException(strings[13] + this.blockSize + strings[14] + this.underlyingBlockSize + "");
            }
        }
        // Covers a requested size that is not an exact multiple or divisor of the layer size, such
        // as 3000 against 4096.
        throw new IOException(strings[13] + this.blockSize + strings[14] + this.underlyingBlockSize + "");
    }

    /**
     * Fetches one block of the layer's own size. It returns a zero-filled array when the record is
     * absent or the block is corrupt; otherwise it returns the decode buffer's data, which was
     * pointed at the shared scratch array.
     */
    private byte[] readFromLayer(long index) throws IOException {
        // Clears leftovers from the previous read, since the decoder and decode buffer are reused.
        this.blockFile.clear();
        this.decodeBuffer.reset();
        try {
            // A false result means no record exists for this index, and the caller gets zeros
            // rather than an error.
            if (!this.fileLayer.readRecord(index, this.layerRequest)) {
                return new byte[this.underlyingBlockSize];
            }
        }
        catch (FileLayerException e) {
            logger.error(strings[4], e);
            throw new IOException(strings[4]);
        }
        try {
            // Fills layerResult and layerContext from the record that readRecord placed in
            // layerRequest.
            this.blockReader.resolve(this.layerRequest, this.layerResult, this.layerContext);
        }
        catch (FileLayerException e) {
            logger.error(strings[3], e);
            throw new IOException(strings[3]);
        }
        catch (DirtyException e) {
            logger.error(strings[8]);
            throw new IOException(strings[4]);
        }
        catch (CorruptBlockException e) {
            logger.warn(strings[7] + index + strings[5]);
            return new byte[this.underlyingBlockSize];
        }
        // Points the resolved entry at the shared decode buffer, backed by the decoder's own data
        // array and byte buffer, before store and decode use them.
        this.layerResult.setBlock(this.decodeBuffer);
        this.decodeBuffer.setData(this.scratchBuffer);
        this.decodeBuffer.setByteBuffer(this.byteBuffer);
        this.decodeBuffer.setVersion(this.version);
        try {
            // Called with the scratch array and version 0, so it works on the same memory that the
            // decode below reads from.
            this.layerInfo.store(this.layerContext, this.layerRequest, true, this.scratchBuffer, this.version, this.layerResult.getInfo());
        }
        catch (FileLayerException e) {
            logger.warn(strings[6], e);
            throw new IOException(strings[6]);
        }
        catch (DirtyException e) {
            logger.error(strings[8]);
            throw new IOException(strings[4]);
        }
        // The block is registered with the decoder and then decoded in place in the decode buffer.
        try {
            this.blockFile.addBlock(this.decodeBuffer);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[2] + this.decodeBuffer.toString());
            }
            this.blockFile.readBlock(this.decodeBuffer);
        }
        catch (FileLayerException e) {
            logger.error(strings[9], e);
            throw new IOException(strings[9]);
        }
        // Its data is valid only until the next readFromLayer call reuses the buffer, which is why
        // readConverted copies it.
        return this.decodeBuffer.getData();
    }

    @Override
    public synchronized byte[] readBlock(long index) throws IOException {
        byte[] block = this.readCached(index);
        // A null from the cache means either a miss or a block never read; in both cases the block
        // is rebuilt from the layer, and readConverted caches it.
        if (block == null) {
            block = this.readConverted(index);
        }
        return block;
    }

    @Override
    public void close() throws IOException {
        // The decoder is released before the cache is flushed; a flush failure still leaves the
        // decoder released.
        this.blockFile.release();
        try {
            this.cache.flush();
        }
        catch (Exception e) {
            // Some exceptions carry no message, so the class name is used in its place to keep the
            // wrapped IOException informative.
            String message = e.getMessage();
            if (message == null) {
                message = e.getClass().getName();
            }
            logger.error(strings[1], e);
            throw new IOException(strings[0] + message);
        }
    }

    static {
        // Builds the 16 entries of the message table one at a time, in index order from 0 to 15,
        // then publishes the table and creates the logger.
        String[] decoded = new String[16];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int step = -1;
        // Each pass runs one encoded entry through a character transform. step begins at -1 so the
        // default case stores index 0, and case 14 stores index 15 and ends the loop.
        outer: while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int state;
            // An entry of length 0 or 1 starts in the transform state; longer ones go first to the
            // end-of-entry check.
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
                        // Each character is XORed with a key picked by its position modulo 5,
                        // cycling through five fixed values.
                        switch (pos % 5) {
                            case 0:
                                key = 44;
                                break;
                            case 1:
                                key = 102;
                                break;
                            case 2:
                                key = 72;
                                break;
                            case 3:
                                key = 75;
                                break;
                            default:
                                key = 80;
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
                    String value = new String(buffer).intern();
                    // current records which entry has just finished; each case stores it and sets
                    // up the next index and step.
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue outer;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue outer;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue outer;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue outer;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue outer;
                        case 11:
                            target[index] = value;
                            target = decoded;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue outer;
                        case 12:
                            target[index] = value;
                            target = decoded;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue outer;
                        case 13:
                            target[index] = value;
                            target = decoded;
                            index = 15;
                            encoded = "";
                            step = 14;
                            continue outer;
                        case 14:
                            target[index] = value;
                            // The table and logger are assigned only after every entry is stored,
                            // so no method runs before all 16 entries exist.
                            strings = decoded;
                            logger = Logger.getLogger(CachedFileLayerReader.class.getName());
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }
}

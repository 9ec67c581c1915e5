/*
 * Compresses, decompresses and ciphers Blocks for a block pipeline, using per-instance buffers
 * sized from the block size and count that BlockBuffer is given. Each transform copies the input
 * Block into an output Block. When it produces new bytes, it writes them at the current offset of
 * workBuffer or cipherBuffer, points the output Block at that slice and advances the offset. The
 * writing flag picks which jzlib ZStream state initStreams sets up and which cipher direction is
 * created, and each transform refuses to run unless the flag has the value it needs. clear rewinds
 * the offsets so the buffers can be reused, and release frees the ZStream and drops the buffers.
 */
package com.dalralin.backup.server.filelayer.io;

import com.jcraft.jzlib.ZStream;
import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.net.NetProtocol;
import com.dalralin.backup.server.web.screens.BrowserScreens;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherKey;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtil;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

public abstract class BlockCodec extends BlockBuffer {

    private static Logger log = Logger.getLogger(BlockCodec.class.getName());
    /**
     * Decides the setup in initStreams; decryptBlock and inflateZlib require false, while
     * encryptBlock and inflateBlock require true.
     */
    protected boolean writing;
    protected byte[] workBuffer;
    protected ByteBuffer workByteBuffer;
    protected byte[] cipherBuffer;
    protected ByteBuffer cipherByteBuffer;
    /**
     * workOffset and cipherOffset are the next free index in their buffers; every transform that
     * writes output appends there, and only clear sets them back to 0.
     */
    protected int workOffset;
    protected int cipherOffset;
    /**
     * Block size plus CryptoUtil.getOverhead(1), so each slot of cipherBuffer can hold one block
     * after the cipher adds its overhead.
     */
    protected int outputBlockSize;
    protected int protocolVersion;
    protected int compressionLevel;
    protected CipherKey key;
    /**
     * Reusable Block holders that let subclasses chain transforms without allocating a Block per
     * call.
     */
    protected Block outputBlock;
    protected Block scratchBlock;
    protected Block spareBlock;
    protected Cipher cipher;
    protected ZStream deflater;
    protected Inflater inflater;
    /**
     * Message table read by fixed index (0 to 23) in the methods below.
     */
    private static final String[] strings;

    static {
        String[] masked = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        // Entries are unmasked in order, so decoded[i] corresponds to masked[i], and the final
        // field is assigned only once the whole table is built.
        String[] decoded = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            decoded[i] = unmask(masked[i]);
        }
        strings = decoded;
    }

    // Message strings are stored XOR-masked and unmasked once at class load.
    private static String unmask(String value) {
        char[] chars = value.toCharArray();
        // The early return is needed because the do-while body would otherwise touch chars[0] of
        // an empty array.
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int mask;
            // The XOR value depends only on the position modulo 5, so characters 0, 5, 10 and so
            // on use the same value.
            switch (i % 5) {
                case 0:
                    mask = 90;
                    break;
                case 1:
                    mask = 25;
                    break;
                case 2:
                    mask = 66;
                    break;
                case 3:
                    mask = 102;
                    break;
                default:
                    mask = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        // Interned so equal messages share one instance.
        return new String(chars).intern();
    }

    public BlockCodec(int blockSize, int blockCount, int version, int compressionLevel, int cipherMode, CipherKey key, boolean writing) throws ServerException, InvalidArgumentException {
        // Must run first, because it sets blockSize, blockCount and mode, which the checks and
        // sizing below read.
        super(blockSize, blockCount, cipherMode);
        this.writing = writing;
        this.protocolVersion = version;
        this.compressionLevel = compressionLevel;

        // The version is checked before anything is allocated, so a rejected version leaves no
        // streams or buffers behind.
        NetProtocol.checkBinaryMode(this.protocolVersion);

        this.key = key;
        // Compares the mode set by the superclass from cipherMode against the supplied key.
        NetProtocol.checkModeMatches(this.mode, this.key);

        this.outputBlockSize = this.blockSize + CryptoUtil.getOverhead(1);

        // Called last because it needs writing, compressionLevel, mode, key and outputBlockSize to
        // be set.
        initStreams();
    }

    private void initStreams() throws ServerException {
        deflater = new ZStream();
        int zerr;

        // The writing path always initialises inflate state, and also deflate state when the
        // shared IoFlags.active is set at construction time; the other path initialises only
        // deflate state at compressionLevel.
        if (this.writing) {
            zerr = deflater.inflateInit();
            this.checkZlibStatus(zerr);
            if (IoFlags.active) {
                zerr = deflater.deflateInit(compressionLevel);
                checkZlibStatus(zerr);
            }
        } else {
            zerr = deflater.deflateInit(compressionLevel);
            this.checkZlibStatus(zerr);
        }

        // Always created, because inflateWithJdk uses it regardless of mode.
        inflater = new Inflater();

        // Room for blockCount blocks of blockSize bytes, for example 4096 × 8 = 32768; transforms
        // keep appending into it until clear.
        this.workBuffer = new byte[this.blockSize * super.blockCount];
        this.workByteBuffer = ByteBuffer.wrap(workBuffer);
        this.workOffset = 0;

        // Only mode 1 gets cipher buffers and a Cipher; in other modes they stay null, which
        // reset, clear and release test for.
        if (mode == 1) {
            this.cipherBuffer = new byte[this.outputBlockSize * super.blockCount];
            this.cipherByteBuffer = ByteBuffer.wrap(cipherBuffer);
            this.cipherOffset = 0;

            try {
                // The direction argument is the negation of writing.
                cipher = CryptoUtil.createCipher(key, !writing);
            } catch (CryptoException ce) {
                throw new ServerException(ce);
            }
        }

        outputBlock = new Block();
        scratchBlock = new Block();
        spareBlock = new Block();
    }

    @Override
    public void reset() {
        super.reset();
        if (this.cipherByteBuffer != null) {
            this.cipherByteBuffer.rewind();
        }
        this.workByteBuffer.rewind();
    }

    @Override
    public void clear() {
        super.clear();
        if (this.cipherByteBuffer != null) {
            this.cipherOffset = 0;
            this.cipherByteBuffer.clear();
        }
        this.workOffset = 0;
        this.workByteBuffer.clear();
    }

    @Override
    public void release() {
        super.release();
        if (deflater != null) {
            deflater.free();
            deflater = null;
        }
        if (this.cipher != null) {
            this.cipher = null;
        }
        if (this.workBuffer != null) {
            this.workBuffer = null;
        }
        if (this.workByteBuffer != null) {
            this.workByteBuffer = null;
        }
        if (this.cipherBuffer != null) {
            this.cipherBuffer = null;
        }
        if (this.cipherByteBuffer != null) {
            this.cipherByteBuffer = null;
        }
    }

    /**
     * Reads msg from the shared ZStream, so it must be called straight after the ZStream call
     * whose status it checks; strings 3 and 4 wrap that message, and strings 5 is used when there
     * is none.
     */
    protected void checkZlibStatus(int code) throws FileLayerException {
        // 0 is zlib's Z_OK
        if (code != 0) {
            String zmsg = null;
            if (deflater.msg != null) {
                zmsg = strings[3] + deflater.msg + strings[4];
            } else {
                zmsg = strings[5];
            }
            throw new FileLayerException(zmsg);
        }
    }

    /**
     * Runs a ZStream deflate with Z_FINISH over one whole block in a single call; allowed only
     * when writing is false.
     */
    protected void inflateZlib(Block inputBlock, Block outputBlock) throws FileLayerException {
        if (this.writing) {
            throw new FileLayerException(strings[18]);
        }
        // Copying first means the output equals the input unless a smaller result replaces it
        // below.
        inputBlock.copyTo(outputBlock);
        // Remaining space in workBuffer, for example a 32768-byte buffer at offset 8192 leaves
        // 24576.
        int slen = this.workBuffer.length - this.workOffset;
        this.deflater.next_in = inputBlock.data;
        this.deflater.next_in_index = inputBlock.offset;
        this.deflater.avail_in = inputBlock.length;
        this.deflater.next_out = this.workBuffer;
        this.deflater.next_out_index = this.workOffset;
        this.deflater.avail_out = slen;

        // 4 is Z_FINISH, 1 is Z_STREAM_END
        int zerr = deflater.deflate(4);
        int decLen = slen - this.deflater.avail_out;

        // Any status other than stream end is an error; -2 is zlib's stream error and -5 its
        // buffer error.
        if (zerr != 1) {
            StringBuffer stringBuffer = new StringBuffer();

            if (zerr == -2) {
                stringBuffer.append(strings[21]);
                if (IoFlags.active) {
                    int n = BrowserScreens.ScreenState.counter;
                    int n2 = n + 1;
                    BrowserScreens.ScreenState.counter = n2;
                    stringBuffer.append(strings[19]);
                }
            } else if (zerr == -5) {
                stringBuffer.append(strings[20]);
                if (IoFlags.active) {
                    stringBuffer.append(strings[19]);
                }
            } else {
                stringBuffer.append(strings[19]);
            }

            if (deflater.msg != null) {
                stringBuffer.append(strings[17]).append(deflater.msg).append(strings[4]);
                if (IoFlags.active) {
                    stringBuffer.append("");
                }
            } else {
                stringBuffer.append("");
            }
            String zmsg = stringBuffer.toString();
            log.error(strings[22] + zmsg);
            throw new FileLayerException(zmsg);
        }

        // The result is kept only if it is smaller: 4096 bytes in and 1500 out points the output
        // at that slice and adds 1500 to workOffset, while 4096 in and 4110 out leaves the input
        // copy and does not advance workOffset.
        if (decLen < inputBlock.length) {
            outputBlock.compressed = true;
            outputBlock.data = this.workBuffer;
            outputBlock.byteBuffer = this.workByteBuffer;
            outputBlock.offset = this.workOffset;
            outputBlock.length = decLen;
            this.workOffset += outputBlock.length;
        }

        // Reinitialising here makes each block an independent stream, so the next call does not
        // continue this one.
        checkZlibStatus(deflater.deflateInit(compressionLevel));
    }

    /**
     * Allowed only when writing is true.
     */
    protected void inflateBlock(Block inputBlock, Block outputBlock) throws FileLayerException {
        if (!this.writing) {
            throw new FileLayerException(strings[0]);
        }
        this.inflateWithJdk(inputBlock, outputBlock);
    }

    private void inflateWithJdk(Block inputBlock, Block outputBlock) throws FileLayerException {
        // Fields not set below keep the values copyTo gives them from the input.
        inputBlock.copyTo(outputBlock);

        int slen = this.workBuffer.length - this.workOffset;

        // Reset so each block is decoded as its own zlib stream, without state left from the
        // previous block.
        this.inflater.reset();
        this.inflater.setInput(inputBlock.data, inputBlock.offset, inputBlock.length);
        try {
            // slen now holds the number of bytes produced, which is capped at the space left in
            // workBuffer.
            slen = this.inflater.inflate(this.workBuffer, this.workOffset, slen);
        } catch (DataFormatException dfe) {
            throw new FileLayerException(strings[23], dfe);
        }

        outputBlock.compressed = false;
        outputBlock.data = this.workBuffer;
        outputBlock.byteBuffer = this.workByteBuffer;
        outputBlock.offset = this.workOffset;
        outputBlock.length = slen;
        this.workOffset += outputBlock.length;
    }

    /**
     * Runs a ZStream inflate with Z_FINISH over one whole block; on success the output is the
     * uncompressed slice at workOffset.
     */
    private void deflateZlib(Block inputBlock, Block outputBlock) throws FileLayerException {
        inputBlock.copyTo(outputBlock);

        int slen = this.workBuffer.length - this.workOffset;

        deflater.next_in = inputBlock.data;
        deflater.next_in_index = inputBlock.offset;
        deflater.avail_in = inputBlock.length;
        deflater.next_out = workBuffer;
        deflater.next_out_index = workOffset;
        deflater.avail_out = slen;

        // 4 is Z_FINISH, 1 is Z_STREAM_END
        int zerr = deflater.inflate(4);
        int decLen = slen - deflater.avail_out;
        // -3 is zlib's data error and -4 its memory error; the -5 message also reports the buffer
        // length, offset, capacity and bytes produced.
        if (zerr != 1) {
            StringBuffer stringBuffer = new StringBuffer();
            if (zerr == -2) {
                stringBuffer.append(strings[8]);
                if (IoFlags.active) {
                    stringBuffer.append(strings[14]);
                }
            } else if (zerr == -3) {
                stringBuffer.append(strings[12]);
                if (IoFlags.active) {
                    stringBuffer.append(strings[14]);
                }
            } else if (zerr == -4) {
                stringBuffer.append(strings[13]);
                if (IoFlags.active) {
                    stringBuffer.append(strings[14]);
                }
            } else if (zerr == -5) {
                stringBuffer.append(strings[9] + workBuffer.length + strings[10] + workOffset + strings[16] + slen + strings[15] + decLen + "");
                if (IoFlags.active) {
                    stringBuffer.append(strings[14]);
                }
            } else {
                stringBuffer.append(strings[14]);
            }

            if (deflater.msg != null) {
                stringBuffer.append(strings[17]).append(deflater.msg).append(strings[4]);
                if (IoFlags.active) {
                    stringBuffer.append("");
                }
            } else {
                stringBuffer.append("");
            }
            String zmsg = stringBuffer.toString();
            log.error(strings[11] + zmsg);
            throw new FileLayerException(zmsg);
        }

        outputBlock.compressed = false;
        outputBlock.data = workBuffer;
        outputBlock.byteBuffer = workByteBuffer;
        outputBlock.offset = this.workOffset;
        outputBlock.length = decLen;
        this.workOffset += outputBlock.length;
        // Reinitialising inflate state lets the next block start a fresh stream.
        checkZlibStatus(deflater.inflateInit());
    }

    /**
     * Allowed only when writing is false.
     */
    protected void decryptBlock(Block inputBlock, Block outputBlock) throws FileLayerException {
        if (this.writing) {
            throw new FileLayerException(strings[2]);
        }

        inputBlock.copyTo(outputBlock);

        int cipherlen = 0;
        try {
            // doFinal makes each block a complete cipher operation, so no cipher state carries
            // over between blocks.
            cipherlen = cipher.doFinal(inputBlock.data, inputBlock.offset, inputBlock.length, this.cipherBuffer, this.cipherOffset);
        } catch (GeneralSecurityException sex) {
            log.error(strings[1], sex);
            throw new FileLayerException(strings[1], sex);
        }

        outputBlock.data = this.cipherBuffer;
        outputBlock.offset = this.cipherOffset;
        outputBlock.byteBuffer = this.cipherByteBuffer;
        outputBlock.length = cipherlen;
        // The compressed flag is carried over so a later stage still knows whether to decompress.
        outputBlock.compressed = inputBlock.compressed;
        this.cipherOffset += outputBlock.length;
    }

    /**
     * Allowed only when writing is true.
     */
    protected void encryptBlock(Block inputBlock, Block outputBlock) throws FileLayerException {
        if (!this.writing) {
            throw new FileLayerException(strings[6]);
        }

        inputBlock.copyTo(outputBlock);

        int cipherlen = 0;
        try {
            cipherlen = cipher.doFinal(inputBlock.data, inputBlock.offset, inputBlock.length, this.cipherBuffer, this.cipherOffset);
        } catch (GeneralSecurityException sex) {
            log.error(strings[7], sex);
            throw new FileLayerException(strings[7], sex);
        }

        outputBlock.data = this.cipherBuffer;
        outputBlock.offset = this.cipherOffset;
        outputBlock.byteBuffer = this.cipherByteBuffer;
        outputBlock.length = cipherlen;
        outputBlock.compressed = inputBlock.compressed;
        this.cipherOffset += outputBlock.length;
        if (BrowserScreens.ScreenState.counter != 0) {
            IoFlags.active = IoFlags.active ^ true;
        }
    }
}

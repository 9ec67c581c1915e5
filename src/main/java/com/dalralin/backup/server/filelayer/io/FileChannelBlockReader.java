/*
 * Reads a FileChannel into the inherited buffer and cuts each read into chunk-sized Blocks that it
 * hands one by one to the pipeline. Block indices keep counting across calls. read returns the
 * number of bytes read from the channel, or -1 at end of stream.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileChannelBlockReader extends BlockReader {

    /**
     * Numbers Blocks across every read call; only resetState, run from the constructor, zeroes it.
     */
    private long blockIndex;
    private FileChannel channel;
    protected int chunkSize;
    private static final String strings;

    static {
        strings = unmask("");
    }

    // The message string is stored XOR-masked and unmasked once at class load.
    private static String unmask(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 3;
                    break;
                case 1:
                    mask = 34;
                    break;
                case 2:
                    mask = 80;
                    break;
                case 3:
                    mask = 102;
                    break;
                default:
                    mask = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    public FileChannelBlockReader(BlockPipeline pipeline, FileChannel channel) {
        super(pipeline);
        this.channel = channel;
        resetState();
    }

    private void resetState() {
        this.blockIndex = 0L;
        // Chunk size is taken from the pipeline once, when the reader is built.
        this.chunkSize = this.pipeline.getChunkSize();
    }

    @Override
    public int read() throws ServerException {
        // Captured once, so the shared flag cannot change the splitting halfway through a read.
        boolean flag = IoFlags.active;
        int totalBytesRead = 0;

        this.inBlockCount = 0;
        this.bufferOffsetStart = 0;
        try {
            // The pipeline is cleared before new bytes arrive, resetting the per-read counters and
            // offsets alongside the lines above.
            this.pipeline.clear();
            int bytesRead = this.channel.read(this.byteBuffer);
            // At end of stream nothing is passed to the pipeline.
            if (bytesRead == -1) {
                return -1;
            }
            totalBytesRead += bytesRead;
            // Splits the bytes read; with 10000 bytes and a chunk size of 4096, Blocks of 4096,
            // 4096 and 1808 bytes go out at offsets 0, 4096 and 8192.
            while (true) {
                if (bytesRead <= 0) {
                    break;
                }
                // The same Block object is reused on every pass, so the pipeline must finish with
                // it before the next chunk overwrites its fields.
                this.block.reset();
                this.block.data = this.buffer;
                this.block.byteBuffer = this.byteBuffer;
                this.block.offset = this.bufferOffsetStart;
                // When the flag is set, one Block takes all remaining bytes, and the loop then
                // stops after that Block.
                if (bytesRead > this.chunkSize) {
                    this.block.length = this.chunkSize;
                    if (flag) {
                        this.block.length = bytesRead;
                    }
                } else {
                    this.block.length = bytesRead;
                }
                this.bufferOffsetStart += this.block.length;
                bytesRead -= this.block.length;
                this.block.index = this.blockIndex;
                this.block.dirty = false;

                this.pipeline.processBlock(this.block);
                this.blockIndex += 1L;
                this.inBlockCount += 1;

                if (flag) {
                    break;
                }
            }
        } catch (IOException ioe) {
            // I/O failures are rethrown as FileLayerException with the original cause attached.
            throw new FileLayerException(strings, ioe);
        }
        return totalBytesRead;
    }
}

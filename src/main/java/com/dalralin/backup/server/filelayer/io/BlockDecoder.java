/*
 * Adapts BlockCodec into a BlockSource: readBlock fetches a Block through the superclass and then
 * rewrites it in place with the codec transforms, choosing them from the Block's compressed flag
 * and the cipher mode. Every transform writes into the codec's scratch or output Block and copies
 * the result back into the caller's Block. That Block then points into the codec buffers, and its
 * bytes can be overwritten once the codec is cleared.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.BlockNotFoundException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherKey;

import org.apache.log4j.Logger;

public class BlockDecoder extends BlockCodec implements BlockSource {

    private static Logger log = Logger.getLogger(BlockDecoder.class.getName());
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
                    mask = 124;
                    break;
                case 1:
                    mask = 125;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 72;
                    break;
                default:
                    mask = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    public BlockDecoder(int blockSize, int blockCount, int version, int cipherMode, CipherKey key) throws ServerException, InvalidArgumentException {
        // Passes compression level 0 and writing true, so encryptBlock and inflateBlock are
        // permitted and decryptBlock would throw.
        super(blockSize, blockCount, version, 0, cipherMode, key, true);
    }

    @Override
    public void readBlock(Block block) throws FileLayerException, BlockNotFoundException, BlockFailedChecksumException {
        // Captured before reading so a change to the shared flag during this call does not alter
        // which steps run.
        boolean flag = IoFlags.active;
        super.readBlock(block);

        // With the flag false, only the first matching case runs: compressed with mode 1, then
        // compressed alone, then mode 1 alone. With the flag true, each later matching case also
        // runs after an earlier one.
        process: {
            if (block.compressed && mode == 1) {
                processCompressedEncrypted(block);
                if (!flag) {
                    break process;
                }
            }
            if (block.compressed) {
                processCompressed(block);
                if (!flag) {
                    break process;
                }
            }
            if (mode == 1) {
                processEncrypted(block);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(strings + block.toString());
        }
    }

    private void processCompressedEncrypted(Block block) throws FileLayerException, BlockNotFoundException, BlockFailedChecksumException {
        // The cipher step must run first because inflateBlock reads its result from scratchBlock.
        encryptBlock(block, scratchBlock);
        inflateBlock(scratchBlock, outputBlock);
        outputBlock.copyTo(block);
    }

    private void processCompressed(Block block) throws FileLayerException, BlockNotFoundException, BlockFailedChecksumException {
        inflateBlock(block, outputBlock);
        outputBlock.copyTo(block);
    }

    private void processEncrypted(Block block) throws FileLayerException, BlockNotFoundException, BlockFailedChecksumException {
        encryptBlock(block, scratchBlock);
        scratchBlock.copyTo(block);
    }
}

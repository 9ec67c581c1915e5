/*
 * Purges a host's active set from each listed partition by removing unfinished incrementals,
 * newest first, and then deleting their records. doWork resolves the host and its active set and
 * opens one QuotaTracker that every partition shares. For each enabled partition of a known type,
 * it gets a file layer and runs an IncrementalCleaner pass. It then keeps taking the set's last
 * incremental for as long as that incremental is unfinished. A seed incremental has its files and
 * all set device records removed directly, while other incrementals first have their blocks
 * journaled by purgeBlocks. Each file layer is released per partition, and the quota tracker is
 * closed on every exit.
 */
package com.dalralin.backup.server.task.worker.purge;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.chain.BlockEntry;
import com.dalralin.backup.server.filelayer.chain.ChainReader;
import com.dalralin.backup.server.filelayer.chain.PageAddress;
import com.dalralin.backup.server.filelayer.journal.JournalWriter;
import com.dalralin.backup.server.filelayer.partition.FileLayerManager;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PurgeWorker extends TaskWorker
{
    /**
     * Assigned at the end of the static block, after the message table has been built.
     */
    private static Logger LOG;
    /**
     * Partition currently being purged; the helper methods read it for log messages.
     */
    private Partition partition;
    /**
     * File layer of the current partition. It is released in the per-partition finally block and
     * set back to null, so a later partition never releases it a second time.
     */
    private PartitionFileLayer fileLayer;
    private Host host;
    private Set set;
    /**
     * Incremental being purged. deleteDataFile, deleteStorageFile and purgeBlocks all read it, so
     * it must be set before they run; it is cleared once its record is deleted.
     */
    private Incremental incremental;
    /**
     * Raw Vector that doWork casts to Vector<String>, so every element must be a String partition
     * ID or the loop throws ClassCastException.
     */
    private Vector partitionKeys;
    /**
     * One tracker per doWork run, shared by every partition; deleteDataFile and the file layer
     * purge calls charge freed bytes to it.
     */
    private QuotaTracker quota;
    /**
     * Message fragments built once in the static block and used by index in log and exception
     * text.
     */
    private static final String[] strings;
    
    static {
        final String[] encoded = {
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
        };
        // Built in a separate array and assigned to strings only after every entry is processed.
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            int pos = 0;
            // Each character is XORed with a key that repeats every five positions.
            if (chars.length > 0) // blank input: the do-while would index an empty array
            do {
                // The key depends only on pos % 5, so positions 0, 5, 10 and so on all use the
                // first key.
                final int key;
                switch (pos % 5) {
                    case 0:
                        key = 123;
                        break;
                    case 1:
                        key = 116;
                        break;
                    case 2:
                        key = 9;
                        break;
                    case 3:
                        key = 6;
                        break;
                    default:
                        key = 83;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < chars.length);
            // Interning makes equal decoded texts share one String instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        LOG = Logger.getLogger(PurgeWorker.class.getName());
    }
    
    /**
     * Only stores the keys; the host, set and partitions are looked up later, in doWork.
     */
    public PurgeWorker(final TaskSignal taskSignal, final TaskRun taskRun, final Vector partitionKeys) {
        super(taskSignal, taskRun);
        this.partitionKeys = partitionKeys;
    }
    
    @Override
    public void doWork() throws ServerException, InterruptedException {
        // Read once, so every branch in this run sees the same value.
        final boolean unsupported = IncrementalCleaner.unsupported;
        // Counts partitions where at least one incremental was purged; only this summary log at
        // the end uses it.
        int purgedPartitions = 0;
        try {
            this.host = this.run.getHost();
            try {
                // The set is found by the host's active set ID. Both lookup failures are logged
                // under the task run ID and rethrown as ServerException, which ends the run before
                // any partition is touched.
                this.set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(this.host.getActiveSetID(), this.host);
            }
            catch (OMException ex) {
                final ServerException error = new ServerException(PurgeWorker.strings[3], ex);
                PurgeWorker.LOG.error(new TaskLog4JMsg(this.run.getTaskRunID(), error.getMessage()));
                throw error;
            }
            catch (OMNotFoundException ex) {
                final ServerException error = new ServerException(PurgeWorker.strings[12] + this.host.getActiveSetID() + PurgeWorker.strings[0], ex);
                PurgeWorker.LOG.error(new TaskLog4JMsg(this.run.getTaskRunID(), error.getMessage()));
                throw error;
            }
            // Closes any tracker left from an earlier call on this worker before it is replaced.
            if (this.quota != null) {
                this.quota.close();
            }
            this.quota = new QuotaTracker(this.signal, this.set, true);
            this.signal.checkInterrupt();
            for (final String partitionID : (Vector<String>) this.partitionKeys) {
                this.signal.checkInterrupt();
                try {
                    try {
                        this.partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionID, this.host);
                    }
                    catch (OMException ex) {
                        // A lookup error aborts the whole run, not just this partition; the
                        // finally block below still releases any file layer.
                        throw new ServerException(PurgeWorker.strings[13] + partitionID + PurgeWorker.strings[8], ex);
                    }
                    catch (OMNotFoundException ex) {
                        // A partition that is not found is only logged as a warning and skipped,
                        // so the other partitions are still purged.
                        PurgeWorker.LOG.warn(new TaskLog4JMsg(this.run.getTaskRunID(), PurgeWorker.strings[15] + partitionID + PurgeWorker.strings[18] + PurgeWorker.strings[8]));
                        if (!unsupported) {
                            continue;
                        }
                    }
                    purge: {
                        // Disabled partitions and partitions of unknown type get no purge work,
                        // only the debug message after this block.
                        if (this.partition.isEnabled() && !this.partition.isUnknownUnsupportedType()) {
                            int purgedIncrementals;
                            boolean more;
                            try {
                                // If this throws, fileLayer is still null from the previous
                                // iteration's finally, so nothing is released for this partition
                                // before the error is rethrown.
                                this.fileLayer = FileLayerManager.getInstance().getFileLayer(this.host, this.set, this.partition, false);
                                purgedIncrementals = 0;
                                more = true;
                            }
                            catch (FileLayerException ex) {
                                PurgeWorker.LOG.error(new TaskLog4JMsg(this.run.getTaskRunID(), PurgeWorker.strings[4] + this.host.getActiveSetID() + "" + PurgeWorker.strings[19] + partitionID + PurgeWorker.strings[8]));
                                PurgeWorker.LOG.error(new TaskLog4JMsg(this.run.getTaskRunID(), ex.getMessage()));
                                throw ex;
                            }
                            try {
                                // The cleaner runs once per partition, before the incremental
                                // loop, with the set and partition only.
                                new IncrementalCleaner(this.signal, this.run, this.set, this.partition).doWork();
                            }
                            catch (Throwable ignored) {
                                // a failed cleanup does not stop the purge
                            }
                            while (more) {
                                try {
                                    // Only the newest incremental is examined on each pass. For
                                    // example, if incrementals 1 to 5 exist and 4 and 5 are
                                    // unfinished, 5 and then 4 are purged, and the loop stops when
                                    // it reaches 3, which is finished. A not-found error here
                                    // means none are left, and the catch below ends the loop.
                                    this.incremental = this.partition.getLastIncrementalForSet(this.set);
                                    if (!this.incremental.isIncrementalFinished()) {
                                        this.signal.checkInterrupt();
                                        PurgeWorker.LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(), PurgeWorker.strings[1] + this.partition.getDevicePath() + PurgeWorker.strings[9] + this.incremental.getIncrementalID() + PurgeWorker.strings[8]));
                                        purgeFiles: {
                                            // A seed is removed without reading the block chain.
                                            // Its data and storage files go, the file layer purges
                                            // all its files, and all data file records for the set
                                            // and partition are deleted.
                                            if (this.incremental.isSeed()) {
                                                this.purgeIncremental();
                                                final int deletedFiles = PeerClientFactory.getPeerClientFactory().getOmDataFilePeerClient().doDeleteAllSetDevice(this.set, this.partition);
                                                PurgeWorker.LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(), PurgeWorker.strings[11] + deletedFiles + PurgeWorker.strings[2] + this.partition.getDevicePath() + PurgeWorker.strings[9] + this.incremental.getIncrementalID() + PurgeWorker.strings[8]).toString());
                                                if (!unsupported) {
                                                    break purgeFiles;
                                                }
                                            }
                                            try {
                                                // The file layer must be open before purgeBlocks
                                                // builds its chain reader and journal writer on it.
                                                this.fileLayer.open();
                                            }
                                            catch (FileLayerException ex) {
                                                PurgeWorker.LOG.error(new TaskLog4JMsg(this.run.getTaskRunID(), PurgeWorker.strings[5] + this.host.getActiveSetID() + "" + PurgeWorker.strings[19] + partitionID + PurgeWorker.strings[8]));
                                                throw ex;
                                            }
                                            try {
                                                this.purgeBlocks();
                                            }
                                            catch (InvalidArgumentException ex) {
                                                throw new ServerException(ex);
                                            }
                                            if (PurgeWorker.LOG.isDebugEnabled()) {
                                                PurgeWorker.LOG.debug(PurgeWorker.strings[14]);
                                            }
                                            // Block references are journaled first; only then are
                                            // the data file and the storage file deleted, in that
                                            // order.
                                            this.deleteDataFile();
                                            if (PurgeWorker.LOG.isDebugEnabled()) {
                                                PurgeWorker.LOG.debug(PurgeWorker.strings[10]);
                                            }
                                            this.deleteStorageFile();
                                            if (PurgeWorker.LOG.isDebugEnabled()) {
                                                PurgeWorker.LOG.debug(PurgeWorker.strings[16]);
                                            }
                                        }
                                        // Both paths finish here: final cleanup in the partition
                                        // directory, then deletion of the incremental's record, so
                                        // the next pass finds an older incremental.
                                        IncrementalCleaner.clean(this.signal, this.run, this.set, this.fileLayer.getDirectory(), this.incremental, this.quota);
                                        PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doDelete(this.incremental);
                                        this.incremental = null;
                                        ++purgedIncrementals;
                                        if (!unsupported) {
                                            continue;
                                        }
                                    }
                                    more = false;
                                }
                                catch (OMNotFoundException ex) {
                                    more = false;
                                }
                            }
                            if (purgedIncrementals > 0) {
                                ++purgedPartitions;
                            }
                            if (!unsupported) {
                                break purge;
                            }
                        }
                        if (PurgeWorker.LOG.isDebugEnabled()) {
                            PurgeWorker.LOG.debug(PurgeWorker.strings[17] + this.partition.getDevicePath() + PurgeWorker.strings[8]);
                        }
                    }
                }
                finally {
                    // Runs on success and on every exception, so each partition's file layer goes
                    // back to the manager.
                    if (this.fileLayer != null) {
                        FileLayerManager.getInstance().release(this.fileLayer);
                        this.fileLayer = null;
                    }
                }
                if (unsupported) {
                    break;
                }
            }
            PurgeWorker.LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(), PurgeWorker.strings[7] + purgedPartitions + PurgeWorker.strings[6]));
        }
        catch (DirtyException ex) {
            if (PurgeWorker.LOG.isDebugEnabled()) {
                PurgeWorker.LOG.debug(PurgeWorker.strings[20]);
            }
            throw ex;
        }
        catch (ServerException ex) {
            if (PurgeWorker.LOG.isDebugEnabled()) {
                PurgeWorker.LOG.debug(PurgeWorker.strings[20]);
            }
            throw ex;
        }
        finally {
            // Closes the tracker on every exit path, including aborted runs.
            if (this.quota != null) {
                this.quota.close();
            }
        }
    }
    
    /**
     * Asks the file layer whether it holds data for the current incremental, which decides whether
     * purgeBlocks reads the block chain at all.
     */
    private boolean hasPendingIncremental() throws ServerException {
        return this.fileLayer.hasIncremental(this.incremental);
    }
    
    /**
     * Purges files and then deletes data files through the file layer, charging both to the shared
     * quota.
     */
    private void purgeAll() throws ServerException {
        this.fileLayer.purgeFiles(this.run, this.quota);
        this.fileLayer.deleteDataFiles(this.run, this.quota);
    }
    
    /**
     * The storage file sits in the file layer directory and is named after the incremental's
     * storage device name plus a fixed suffix.
     */
    private void deleteStorageFile() throws ServerException {
        final boolean unsupported = IncrementalCleaner.unsupported;
        File file = null;
        try {
            file = new File(this.fileLayer.getDirectory(), this.incremental.getStorageDevName() + PurgeWorker.strings[40]);
        }
        catch (NullPointerException ex) {
            throw new ServerException(PurgeWorker.strings[37], ex);
        }
        // A missing file is logged rather than treated as an error, so a purge that stopped
        // halfway can be run again.
        if (!file.exists()) {
            PurgeWorker.LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(), PurgeWorker.strings[39] + file.getAbsolutePath() + PurgeWorker.strings[0]).toString());
            if (!unsupported) {
                return;
            }
        }
        // A file that exists but cannot be deleted stops the purge; unlike the data file, no quota
        // is released for it.
        if (!file.delete()) {
            throw new ServerException(PurgeWorker.strings[38] + file.getAbsolutePath() + PurgeWorker.strings[8]);
        }
        PurgeWorker.LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(), PurgeWorker.strings[41] + this.partition.getDevicePath() + PurgeWorker.strings[8]).toString());
    }
    
    private void deleteDataFile() throws ServerException {
        final boolean unsupported = IncrementalCleaner.unsupported;
        File file = null;
        try {
            // The data file is named after the incremental's file name plus its own suffix, in the
            // same directory.
            file = new File(this.fileLayer.getDirectory(), this.incremental.getFileName() + PurgeWorker.strings[32]);
        }
        catch (NullPointerException ex) {
            throw new ServerException(PurgeWorker.strings[37], ex);
        }
        if (!file.exists()) {
            PurgeWorker.LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(), PurgeWorker.strings[33] + file.getAbsolutePath() + PurgeWorker.strings[0]).toString());
            if (!unsupported) {
                return;
            }
        }
        // The length is read before deletion, because File.length reports 0 once the file is gone;
        // the quota is released only after the delete succeeds.
        final long length = file.length();
        if (!file.delete()) {
            throw new ServerException(PurgeWorker.strings[35] + file.getAbsolutePath() + PurgeWorker.strings[8]);
        }
        this.quota.release(length);
        PurgeWorker.LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(), PurgeWorker.strings[34] + this.partition.getDevicePath() + PurgeWorker.strings[36] + this.incremental.getIncrementalID() + PurgeWorker.strings[8]).toString());
    }
    
    /**
     * Deletes the data file, then the storage file, then everything the file layer holds for the
     * set; this is used for seed incrementals.
     */
    private void purgeIncremental() throws ServerException {
        this.deleteDataFile();
        this.deleteStorageFile();
        this.purgeAll();
    }
    
    /**
     * Reads the whole block chain page by page and writes a journal entry for each block that
     * belongs to the current incremental.
     */
    private void purgeBlocks() throws ServerException, InterruptedException, InvalidArgumentException {
        final boolean unsupported = IncrementalCleaner.unsupported;
        ChainReader chainReader = null;
        JournalWriter journalWriter = null;
        final long incrementalID = this.incremental.getIncrementalID();
        // When the file layer has nothing for this incremental, a full file purge replaces the
        // chain walk, and no reader or writer is opened.
        if (!this.hasPendingIncremental()) {
            this.purgeAll();
            return;
        }
        try {
            if (PurgeWorker.LOG.isDebugEnabled()) {
                PurgeWorker.LOG.debug(PurgeWorker.strings[21]);
            }
            chainReader = new ChainReader(this.fileLayer);
            if (PurgeWorker.LOG.isDebugEnabled()) {
                PurgeWorker.LOG.debug(PurgeWorker.strings[26]);
            }
            journalWriter = new JournalWriter(this.fileLayer);
            if (PurgeWorker.LOG.isDebugEnabled()) {
                PurgeWorker.LOG.debug(PurgeWorker.strings[29]);
            }
            // The header's page count bounds the walk; pages are read in order, starting at 0.
            final long pageCount = chainReader.getHeader().getPageCount();
            if (PurgeWorker.LOG.isDebugEnabled()) {
                PurgeWorker.LOG.debug(PurgeWorker.strings[27]);
            }
            // One map, sized at twice the reader capacity, is reused for every page; readPage
            // fills it with the entries for incrementalID and returns their count.
            final Map<BlockEntry, PageAddress> blockMap = new HashMap<BlockEntry, PageAddress>(2 * chainReader.getCapacity());
            long page = 0L;
            while (page < pageCount) {
                this.signal.checkInterrupt();
                final int blockCount = chainReader.readPage(page, incrementalID, blockMap);
                if (PurgeWorker.LOG.isDebugEnabled()) {
                    PurgeWorker.LOG.debug(PurgeWorker.strings[31] + page + PurgeWorker.strings[30] + blockCount + PurgeWorker.strings[8]);
                }
                // The map is only walked when readPage reports at least one matching block on this
                // page.
                if (blockCount > 0) {
                    final Iterator<BlockEntry> iterator = blockMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        final BlockEntry blockEntry = iterator.next();
                        final PageAddress pageAddress = blockMap.get(blockEntry);
                        if (PurgeWorker.LOG.isDebugEnabled()) {
                            PurgeWorker.LOG.debug(PurgeWorker.strings[31] + page + PurgeWorker.strings[23] + pageAddress + PurgeWorker.strings[8]);
                        }
                        // Records each block's page address and block address in the journal.
                        journalWriter.record(pageAddress, blockEntry.getAddress());
                        if (unsupported) {
                            break;
                        }
                    }
                }
                ++page;
                if (unsupported) {
                    break;
                }
            }
        }
        finally {
            // Close errors are logged, not thrown, so a failing reader close neither skips the
            // journal close nor hides an exception from the walk.
            if (chainReader != null) {
                try {
                    chainReader.close();
                    if (PurgeWorker.LOG.isDebugEnabled()) {
                        PurgeWorker.LOG.debug(PurgeWorker.strings[22]);
                    }
                }
                catch (Throwable t) {
                    PurgeWorker.LOG.error(PurgeWorker.strings[25], t);
                }
            }
            if (journalWriter != null) {
                try {
                    journalWriter.close();
                    if (PurgeWorker.LOG.isDebugEnabled()) {
                        PurgeWorker.LOG.debug(PurgeWorker.strings[24]);
                    }
                }
                catch (Throwable t) {
                    PurgeWorker.LOG.error(PurgeWorker.strings[28], t);
                }
            }
        }
    }
}

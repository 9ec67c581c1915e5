/*
 * Keeps one shared, reference-counted BlockRecordLayer per incremental ID for a single partition
 * layer. Callers get a handle from writeBlock, which imports data without loading, or from
 * acquire, which loads a finished incremental from disk. They return it through release or
 * releaseHandle, which close it and drop it from the map when its count falls to zero or when
 * forced. All map changes happen while holding the lock on the handles map, and once closeAll sets
 * the shutdown flag every later open fails.
 */
package com.dalralin.backup.server.filelayer.bitmap;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedBoolean;

import com.dalralin.backup.server.ExceptionTraceFlags;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.partition.PartitionLayerKey;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.UtilException;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class IncrementalCache {
    private static Logger log;
    private PartitionFileLayer layer;
    /**
     * Keyed by incremental ID; each handle's revision counter holds the number of opens not yet
     * released.
     */
    private HashMap<Long, BlockRecordLayer> handles;
    /**
     * Once closeAll sets this, openHandle rejects every call; nothing shown resets it.
     */
    private SynchronizedBoolean shutdown = new SynchronizedBoolean(false);

    /**
     * Message pieces for exceptions and log lines, filled once by the static initializer and read
     * by fixed index.
     */
    private static final String[] strings;

    public IncrementalCache(PartitionFileLayer layer) {
        // only PartitionFileLayer may create this cache when caller checks are enabled
        if( ExceptionTraceFlags.isCallerCheckEnabled() ){
            // Index 2 is normally the caller of this constructor, after getStackTrace and the
            // constructor itself.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            if( !stackTrace[2].getClassName().equals( PartitionFileLayer.class.getName() ) )
                throw new IllegalAccessError( strings[1] + stackTrace[2].getClassName() );
        }
        this.layer = layer;
        this.handles = new HashMap<Long, BlockRecordLayer>();
    }

    public BlockRecordLayer writeBlock(Incremental incremental, long offset, byte[] data, int dataLen, QuotaTracker quota) throws FileLayerException, DirtyException, UtilException {
        BlockRecordLayer handle = null;
        synchronized (handles) {
            // Opens without loading, so the handle is counted before the import runs; if the
            // import throws, the finally block force-releases it so it is removed from the map and
            // closed.
            handle = openHandle(incremental, false);
            boolean ok = false;
            try {
                handle.importData(PartitionFileLayer.getIncrementalFile(incremental, incremental.getHost()), incremental.getSet().getSetID(), offset, data, dataLen, quota);
                ok = true;
            } finally {
                if (!ok) {
                    try {
                        releaseHandle(handle, true);
                    } catch (FileLayerException e) {
                        log.error(strings[6] + layer.getPartitionKey() + strings[2] + incremental.getIncrementalID() + "", e);
                    }
                }
            }
        }
        // Logged after the lock is released.
        if (log.isDebugEnabled()) {
            log.warn(strings[10] + layer.getPartitionKey() + strings[2] + incremental.getIncrementalID() + "");
        }
        // The caller now holds one count on this handle and must release it.
        return handle;
    }

    /**
     * Loads the handle from the incremental's file on first use; an unfinished incremental that is
     * not yet loaded is rejected.
     */
    public BlockRecordLayer acquire(Incremental incremental) throws FileLayerException, DirtyException {
        return openHandle(incremental, true);
    }

    public BlockRecordLayer openSnapshot(Incremental i) throws FileLayerException, DirtyException { return acquire(i); }
    public BlockRecordLayer openReader(Incremental i) throws FileLayerException, DirtyException { return acquire(i); }
    public BlockRecordLayer openPrevious(Incremental i) throws FileLayerException, DirtyException { return acquire(i); }
    public BlockRecordLayer openRecordLayer(Incremental i) throws FileLayerException, DirtyException { return acquire(i); }
    public BlockRecordLayer appendRecords(Incremental i, long offset, byte[] data, int len, QuotaTracker q) throws FileLayerException, DirtyException, UtilException { return writeBlock(i, offset, data, len, q); }

    private BlockRecordLayer openHandle(Incremental incremental, boolean impressive) throws FileLayerException, DirtyException {
        // Checked before taking the lock, so a closed cache fails without touching the map.
        if (shutdown.get())
            throw new FileLayerException(strings[7] + layer.getPartitionKey() + strings[3]);
        BlockRecordLayer handle = null;
        // The incremental's host, set and partition must match this layer's key, or a
        // FileLayerException is thrown.
        checkKey(createKey(incremental));
        synchronized (handles) {
            // Reuses a cached handle, otherwise creates an unloaded one for this layer and ID.
            handle = handles.get(incremental.getIncrementalID());
            if (handle == null)
                handle = new BlockRecordLayer(layer.getPartitionKey(), incremental.getIncrementalID());
            if (impressive) {
                if (!handle.isLoaded()) {
                    if (!incremental.isIncrementalFinished()) {
                        throw new FileLayerException(strings[5] + layer.getPartitionKey() + strings[2] + incremental.getIncrementalID() + "");
                    }
                    boolean ok = false;
                    try {
// load handle from disk!
                        handle.load(PartitionFileLayer.getIncrementalFile(incremental,incremental.getHost()));
                        ok = true;
                    } finally {
                        // On a failed load the fresh handle is saved and closed, the exception
                        // still propagates, and the handle is never put in the map or counted.
                        if (!ok) {
                            try {
                                handle.saveAndClose();
                            } catch (FileLayerException e) {
                                log.error(strings[6] + layer.getPartitionKey() + strings[2] + incremental.getIncrementalID() + "", e);
                            }
                        }
                    }
                }
            }
            // Put runs even for a handle already cached, then the count rises: two acquires give
            // 2, the first release leaves 1 and the handle open, the second reaches 0 and closes
            // it.
            handles.put(incremental.getIncrementalID(), handle);
            handle.revision.incrementAndGet();
            if (log.isDebugEnabled()) {
                log
                    .warn(strings[4] + layer.getPartitionKey() + strings[2] + incremental.getIncrementalID() + ""); //$NON-NLS-1$
            }
        }
        return handle;

    }

    public void release(BlockRecordLayer h) throws FileLayerException {
        releaseHandle(h, false);
    }

    public void closeSnapshot(BlockRecordLayer h) throws FileLayerException { release(h); }
    public void closeReader(BlockRecordLayer h) throws FileLayerException { release(h); }
    public void closeRecordLayer(BlockRecordLayer h) throws FileLayerException { release(h); }

    /**
     * With forceClose the handle is removed and closed whatever its count.
     */
    public void releaseHandle(BlockRecordLayer handle, boolean forceClose) throws FileLayerException {
        checkKey(handle.getOwner());
        synchronized (handles) {
            // Decrementing under the lock keeps the count and the map consistent with concurrent
            // opens.
            handle.revision.decrementAndGet();
            if (forceClose || handle.revision.get() == 0) {
                handles.remove(handle.getSegmentStart());
                handle.saveAndClose();
            }
            if (log.isDebugEnabled()) {
                log
                        .warn(strings[11] + layer.getPartitionKey() + strings[2] + handle.getSegmentStart() + ""); //$NON-NLS-1$
            }
        }
    }

    public void checkKey(PartitionLayerKey key) throws FileLayerException {
        if (!layer.getPartitionKey().equals(key)) {
            throw new FileLayerException(strings[12] + layer.getPartitionKey() + strings[13] + key);
        }
    }

    /**
     * Builds the key from host, set and device; a null incremental or a device that is not a
     * partition throws, and the cast relies on that isPartition check.
     */
    public static PartitionLayerKey createKey(Incremental incremental) throws FileLayerException {
        if (incremental == null) {
            throw new FileLayerException(strings[9]);
        }
        if (!incremental.getDevice().isPartition()) {
            throw new FileLayerException(strings[8]);
        }
        return new PartitionLayerKey(incremental.getHost(), incremental.getSet(), (Partition) incremental.getDevice());
    }

    public void closeAll() {
        // Read once, before closing starts.
        boolean firstOnly = RecordHandler.closeFirstOnly;
        if (ExceptionTraceFlags.isCallerCheckEnabled()) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            if (!stackTrace[2].getClassName().equals(PartitionFileLayer.class.getName()))
                throw new IllegalAccessError(strings[1] + stackTrace[2].getClassName());
        }
        // Set before taking the lock so opens that arrive during the close already fail.
        shutdown.set(true);
        synchronized (handles) {
            Iterator<BlockRecordLayer> itr = handles.values().iterator();
            while (itr.hasNext()) {
                BlockRecordLayer handle = itr.next();
                // Each failure is logged and caught, including Throwable, so one bad handle does
                // not stop the rest; the map itself is left as it is.
                try {
                    handle.saveAndClose();
                } catch (Throwable t) {
                    log
                            .error(
                                    strings[0] + layer.getPartitionKey() + strings[2] + handle.getSegmentStart() + "", t); //$NON-NLS-1$
                }
                // When firstOnly is true, only the first handle from the iterator is closed.
                if( firstOnly )
                    return;
            }
        }
    }

    static {
        // Fourteen entries, matching the highest index used, 13.
        String rsrcs[] = new String[14];
        for (int rIdx = 0; rIdx < rsrcs.length; rIdx++) {
            char[] arr = "".toCharArray(); //$NON-NLS-1$
            // each character is XOR-decoded with a key that repeats every five positions
            int pos = 0;
            if (arr.length > 0) do {
                int k = pos % 5;
                arr[pos] ^= k == 0 ? 30 : k == 1 ? 10 : k == 2 ? 59 : k == 3 ? 114 : 92;
                pos++;
            } while (pos < arr.length);
            // Each decoded entry is interned and stored at its index.
            rsrcs[rIdx] = new String(arr).intern();
        }
        strings = rsrcs;
        // The logger is set up after the message table.
        log = Logger.getLogger(com.dalralin.backup.server.filelayer.bitmap.IncrementalCache.class.getName());
    }
}

/*
 * Restores a saved set onto devices in two passes. First it looks up each RestoreDevices entry's
 * source device as a Disk and sorts the entries into plain-disk, MD and LVM maps. Then it runs one
 * restore worker per map entry: plain disks go to PartitionRestoreWorker, and MD and LVM disks to
 * RestoreDiskWorker, all with the same set ID, signal, run and host target. The target is either
 * the same host or an alternate one, chosen through setToSameHost and setAltHostID. Afterwards
 * restoreMD reports whether any MD disk was handled.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.backup.server.task.worker.RestoreDiskWorker;
import com.dalralin.backup.server.task.worker.PartitionRestoreWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PartRestoreTask extends Task implements Serializable {

    private static final long serialVersionUID = 1L;

    private static Logger logger = Logger.getLogger(PartRestoreTask.class
            .getName());

    private static final String[] messages = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("") };
    public final static String NAME = decode("");
    public final static String DESCRIPTION = decode("");
    public final static int TYPE = 2;
    public final static int[] REQUIRED_PERMISSIONS = { 4, 2 };

    /**
     * ID of the saved set, passed unchanged to every restore worker.
     */
    protected long setID;

    /**
     * Holds RestoreDevices objects; executeTask reads each one's source device through getFromDev.
     */
    protected Vector devices;

    /**
     * Passed to each worker's setRestoreTarget; it defaults to restoring on the same host.
     */
    private boolean toSameHost = true;

    /**
     * True once setAltHostID has received null; getAltHostID then returns null instead of a UUID.
     */
    private boolean toIPHostName = false;

    /**
     * The alternate host UUID is kept as its two long halves and rebuilt in getAltHostID.
     */
    private long altHostIDMost;

    private long altHostIDLeast;

    private String altHostName;

    /**
     * Transient, so on a deserialized copy this reads false until executeTask runs on that copy.
     */
    private transient boolean ranExecuteTask = false;

    /**
     * Set as soon as executeTask creates an MD worker and before that worker runs, so it stays
     * true even if the worker fails.
     */
    private transient boolean restoredMD;

    public PartRestoreTask(long setID, Vector devices) {
        this.setID = setID;
        this.devices = devices;
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        // Uses the same index mod 5 XOR as the other tasks but with this class's five values:
        // index 3 uses 10, and index 5 wraps back to 86.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 86;
                break;
            case 1:
                key = 103;
                break;
            case 2:
                key = 114;
                break;
            case 3:
                key = 10;
                break;
            default:
                key = 58;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Has no cleanup work and returns the run unchanged.
     */
    @Override
    protected TaskRun cleanupTask() throws ServerException, InterruptedException {
        return run;
    }

    /**
     * The first loop only sorts and validates, and no worker starts until every entry has been
     * looked up, so one bad entry ends the task before any device is restored. Every
     * ServerException reaches the single outer catch and fatalError, whether it comes from a
     * duplicate, a failed lookup or a worker, and any workers not yet run are skipped. An
     * InterruptedException escapes instead and leaves ranExecuteTask false.
     */
    @Override
    protected TaskRun executeTask() throws ServerException, InterruptedException {
        RestoreDevices toRestore = null;
        // One counter is shared by all three worker loops, so IDs continue across groups: two
        // plain disks and one MD disk get 1, 2 and 3.
        int restoreID = 1;

        // Keyed by Disk, so duplicate detection relies on Disk's equals and hashCode, and HashMap
        // gives no fixed order within a group.
        Map mdDiskMap = new HashMap();
        Map lvmDiskMap = new HashMap();
        Map diskMap = new HashMap();

        updateProgress(0);
        try {
            for (Iterator i = devices.iterator(); i.hasNext();) {
                Map target = null;
                signal.checkInterrupt();
                toRestore = (RestoreDevices) i.next();

                try {
                    Disk disk = PeerClientFactory.getPeerClientFactory()
                            .getDiskPeerClient().doGetByPK(
                                    toRestore.getFromDev(), run.getHost());

                    if (disk.isMD()) {
                        target = mdDiskMap;
                    } else if (disk.isLVM()) {
                        target = lvmDiskMap;
                    } else if (disk.isDisk()) {
                        target = diskMap;
                    } else {
                        target = null;
                        logger.warn(new TaskLog4JMsg(run.getTaskRunID(),
                                messages[6] + disk.getDeviceType()
                                        + messages[3]));
                        continue;
                    }

                    // A second entry for the same source disk aborts the task instead of replacing
                    // the first one.
                    if (!target.containsKey(disk)) {
                        target.put(disk, toRestore);
                    } else {
                        throw new ServerException(messages[0]
                                + toRestore.getFromDev() + messages[1]);
                    }

                } catch (OMException e) {
                    throw new ServerException(messages[2]
                            + toRestore.getFromDev() + messages[3], e);
                } catch (OMNotFoundException e) {
                    throw new ServerException(messages[5]
                            + toRestore.getFromDev() + messages[4], e);
                }

            }

            // Groups run in the fixed order plain disks, then MD, then LVM, and each disk is
            // paired with the RestoreDevices stored for it.
            for (Iterator i = diskMap.keySet().iterator(); i.hasNext();) {
                Disk disk = (Disk) i.next();

                PartitionRestoreWorker prw = new PartitionRestoreWorker(
                        getSignal(), run, setID, disk, restoreID++,
                        (RestoreDevices) diskMap.get(disk));

                // getAltHostID is read for each worker and returns null when toIPHostName is set;
                // altHostName is passed along unchanged.
                prw.setRestoreTarget(toSameHost, getAltHostID(), altHostName);

                prw.doWork();
            }

            for (Iterator i = mdDiskMap.keySet().iterator(); i.hasNext();) {
                Disk disk = (Disk) i.next();

                restoredMD = true;
                RestoreDiskWorker drw = new RestoreDiskWorker(getSignal(), run,
                        setID, disk, restoreID++, (RestoreDevices) mdDiskMap
                                .get(disk));

                drw.setRestoreTarget(toSameHost, getAltHostID(), altHostName);
                drw.doWork();
            }

            for (Iterator i = lvmDiskMap.keySet().iterator(); i.hasNext();) {
                Disk disk = (Disk) i.next();

                RestoreDiskWorker drw = new RestoreDiskWorker(getSignal(), run,
                        setID, disk, restoreID++, (RestoreDevices) lvmDiskMap
                                .get(disk));

                drw.setRestoreTarget(toSameHost, getAltHostID(), altHostName);
                drw.doWork();
            }

            // Marks the run finished OK unless its state is already -1, in which case that state
            // is kept.
            if (run.getRunState() != -1) {
                setStateFinishedOK();
            }
        } catch (ServerException e) {
            fatalError(e);
        }

        // Reached whenever no InterruptedException escaped, including after fatalError has handled
        // a failure.
        ranExecuteTask = true;

        return run;
    }

    /**
     * The assert makes a call before executeTask fail only when assertions are enabled; otherwise
     * the method returns false.
     */
    public boolean restoreMD() {
        assert (ranExecuteTask);

        return restoredMD;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(NAME);
        return sb.toString();
    }

    @Override
    public String getTaskName() {
        return NAME;
    }

    @Override
    public String getTaskDescription() {
        return DESCRIPTION;
    }

    @Override
    public int getTaskType() {
        return TYPE;
    }

    @Override
    public boolean needsTaskLock() {
        return true;
    }

    @Override
    public String getClassName() {
        return PartRestoreTask.class.getName();
    }

    /**
     * While toIPHostName is false this builds a new UUID from the stored halves on each call;
     * before setAltHostID stores any bits, both halves hold the long default 0.
     */
    public UUID getAltHostID() {
        if (toIPHostName) {
            return null;
        }

        return new UUID(altHostIDMost, altHostIDLeast);
    }

    /**
     * Null switches to the host-name target and leaves the old halves in place; a non-null UUID
     * stores its bits and clears the host-name flag.
     */
    public void setAltHostID(UUID altHostID) {
        if (altHostID != null) {
            this.altHostIDMost = altHostID.getMostSignificantBits();
            this.altHostIDLeast = altHostID.getLeastSignificantBits();
            this.toIPHostName = false;
        } else {
            toIPHostName = true;
        }
    }

    public String getAltHostName() {
        return altHostName;
    }

    public void setAltHostName(String altHostName) {
        this.altHostName = altHostName;
    }

    public boolean isToSameHost() {
        return toSameHost;
    }

    public void setToSameHost(boolean toSameHost) {
        this.toSameHost = toSameHost;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Sets all three target fields in one call through the single setters, so a null altHostID
     * still selects the host-name target.
     */
    public void setToSameHost(boolean toSameHost, UUID altHostID,
            String altHostName) {
        setToSameHost(toSameHost);
        setAltHostID(altHostID);
        setAltHostName(altHostName);
    }

    @Override
    public int[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }
}

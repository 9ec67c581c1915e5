/*
 * Backs up each listed device on the run's host by choosing a worker for each disk type, then runs
 * a multi-device step during cleanup. executeTask looks up each device ID as a Disk through the
 * disk peer client. It gives MD and LVM disks to MdWorker and partition-table disks to
 * PartTableWorker, and both share the task's signal, run and incremental group. cleanupTask later
 * passes the same devices vector to MultiDeviceWorker. Both methods check the signal for
 * interrupts between steps and return the shared run.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.MysqlBackupTask.MultiDeviceWorker;
import com.dalralin.backup.server.task.worker.MdWorker;
import com.dalralin.backup.server.task.worker.PartTableWorker;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PartBackupTask extends Task implements Serializable {

    private static final long serialVersionUID = 1L;

    private static Logger logger = Logger.getLogger(PartBackupTask.class
            .getName());

    /**
     * Log and exception texts are picked by array index in the methods below, and each index from
     * 0 to 6 is used, so reordering entries changes which text appears where.
     */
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
    public final static int TYPE = 1;

    public static final int[] REQUIRED_PERMISSIONS = { 4, 8 };

    /**
     * Holds device IDs as Strings; executeTask casts each element to String, so any other element
     * type fails with ClassCastException.
     */
    protected Vector devices;

    /**
     * Transient, so a deserialized copy holds null here and hands null to the workers it creates.
     */
    protected transient IncrementalGroup incrementalGroup;

    public PartBackupTask(Vector devices, IncrementalGroup ig) {
        this.devices = devices;
        this.incrementalGroup = ig;
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        // Each char is XORed with the value its case picks by index mod 5, so index 7 uses the
        // case-2 value 45 and index 10 starts over at 90; intern returns the pooled instance, so
        // equal results share one object.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 90;
                break;
            case 1:
                key = 103;
                break;
            case 2:
                key = 45;
                break;
            case 3:
                key = 64;
                break;
            default:
                key = 2;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Runs MultiDeviceWorker over the devices vector. A ServerException from it is logged at fatal
     * level with the run ID, and its stack trace only at debug level. The task is then set to
     * error state and the run is returned at once, skipping the closing interrupt check. An
     * InterruptedException from checkInterrupt propagates to the caller.
     */
    @Override
    protected TaskRun cleanupTask() throws ServerException, InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug(messages[5]);
        }

        updateProgress(-99);

        signal.checkInterrupt();

        MultiDeviceWorker mw = new MultiDeviceWorker(getSignal(), run, this.devices);
        try {
            mw.doWork();
            logger.info(new TaskLog4JMsg(run.getTaskRunID(), messages[6]));
        } catch (ServerException e) {
            logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), messages[4]
                    + e.getMessage()));
            if (logger.isDebugEnabled()) {
                logger.debug(messages[4], e);
            }
            this.setStateError();
            return run;
        }

        signal.checkInterrupt();

        return run;
    }

    /**
     * Walks devices in Vector order and checks for an interrupt before each one. An OMException
     * from the lookup is rethrown as ServerException and stops the remaining devices.
     * OMNotFoundException only logs a warning and moves on to the next ID. A worker's
     * ServerException goes to fatalError inside the loop instead of escaping it.
     */
    @Override
    protected TaskRun executeTask() throws ServerException, InterruptedException {
        Disk disk;

        updateProgress(-99);

        for (Iterator i = devices.iterator(); i.hasNext();) {
            signal.checkInterrupt();
            String devID = (String) i.next();

            try {
                disk = PeerClientFactory.getPeerClientFactory()
                        .getDiskPeerClient().doGetByPK(devID, run.getHost());

                // Disks that are neither MD nor LVM nor of partition-table type leave worker null
                // and are skipped without a log entry.
                TaskWorker worker = null;
                if (disk.isMD() || disk.isLVM()) {
                    worker = new MdWorker(getSignal(), run, disk,
                            incrementalGroup);

                } else if (disk.isPartTableType()) {
                    worker = new PartTableWorker(getSignal(), run, disk,
                            incrementalGroup);
                }

                if (worker != null) {
                    try {
                        worker.doWork();
                    } catch (ServerException e) {
                        fatalError(e);
                    }
                }

            } catch (OMException e) {

                throw new ServerException(messages[1] + devID + messages[3], e);
            } catch (OMNotFoundException e) {

                logger.warn(new TaskLog4JMsg(run.getTaskRunID(), messages[2]
                        + devID + messages[0] + messages[3]));
            }

        }

        // Marks the run finished OK unless its state is already -1, in which case that state is
        // kept.
        if (run.getRunState() != -1) {
            setStateFinishedOK();
        }

        return run;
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
    public int getTaskType() {
        return TYPE;
    }

    @Override
    public boolean needsTaskLock() {
        return true;
    }

    @Override
    public String getTaskDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getClassName() {
        return PartBackupTask.class.getName();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

}

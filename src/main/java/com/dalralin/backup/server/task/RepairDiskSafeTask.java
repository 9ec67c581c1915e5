/*
 * Runs one SetPartitionWorker for a saved set, optionally limited to one device ID, as a task that
 * needs the task lock. executeTask builds the worker from the task's signal and run, checks for an
 * interrupt, runs the worker and sends any ServerException to fatalError. The name, the
 * description and the string form all come from DESCRIPTION.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.backup.server.task.worker.SetPartitionWorker;
import com.dalralin.util.ServerException;

import org.apache.log4j.Logger;

public class RepairDiskSafeTask extends Task {

    private static final long serialVersionUID = 1L;

    private static Logger logger = Logger.getLogger(RepairDiskSafeTask.class
            .getName());

    public static final String NAME = decode("");

    public static final String DESCRIPTION = decode("");

    private long setID;
    /**
     * Null when the one-argument constructor is used; it is passed to SetPartitionWorker as it is.
     */
    private String deviceID;

    public static final int[] REQUIRED_PERMISSIONS = { 4, 8 };

    public RepairDiskSafeTask(long setID) {
        this.setID = setID;
    }

    public RepairDiskSafeTask(long setID, String deviceID) {
        this.setID = setID;
        this.deviceID = deviceID;
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        // Uses the same index mod 5 XOR as the other tasks with this class's values; for example,
        // index 6 uses 100.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 77;
                break;
            case 1:
                key = 100;
                break;
            case 2:
                key = 88;
                break;
            case 3:
                key = 112;
                break;
            default:
                key = 31;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public long getSetID() {
        return setID;
    }

    /**
     * Has no cleanup step and returns null, not the run.
     */
    @Override
    protected TaskRun cleanupTask() throws ServerException, InterruptedException {
        return null;
    }

    @Override
    protected TaskRun executeTask() throws ServerException, InterruptedException {
        TaskWorker w = null;

        // The worker is built before the progress update and the interrupt check, so it already
        // exists if the task is interrupted before doWork.
        w = new SetPartitionWorker(getSignal(), run, setID, deviceID);

        updateProgress(-99);

        signal.checkInterrupt();

        try {
            w.doWork();
        } catch (ServerException e) {
            this.fatalError(e);
        }
        // Marks the run finished OK unless its state is already -1, in which case that state is
        // kept.
        if (run.getRunState() != -1) {
            setStateFinishedOK();
        }

        return run;
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public int[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    @Override
    public String getTaskDescription() {
        return DESCRIPTION;
    }

    /**
     * Returns DESCRIPTION as the name, so the name and the description read the same.
     */
    @Override
    public String getTaskName() {
        return DESCRIPTION;
    }

    /**
     * Type 0, while the partition backup and restore tasks use 1 and 2.
     */
    @Override
    public int getTaskType() {
        return 0;
    }

    @Override
    public boolean needsTaskLock() {
        return true;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(DESCRIPTION);
        return sb.toString();
    }
}

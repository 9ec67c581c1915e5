/*
 * Exposes disk-safe administration over RPC. Each public method first loads the host or disk safe
 * into inherited fields and checks that the calling user can administer that host. Where needed it
 * validates arguments, then reads or changes the loaded Set and persists it through storeDiskSafe.
 * IDs arrive and leave as doubles, so many lookups truncate them to long first. Deletion and
 * encryption setup hand work to tasks and return a task ID. Failures from storage, scheduling and
 * validation all surface as ServerException carrying one of the message constants built in the
 * static initializer.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.net.NetProtocol;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.DeleteSafeSetTask;
import com.dalralin.backup.server.task.EncryptionInitTask;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * host, user and diskSafe are not declared here, so they come from BaseApi. loadHost and
 * loadDiskSafe set them, and every later step of a call reads them, so the order of steps within
 * each method matters.
 */
public class DiskSafeApi extends BaseApi {
    private static Logger logger;
    private static final String COMPRESSION_LEVEL_INVALID_ERROR;
    private static final String ENCRYPTION_KEY_SIZE_INVALID_ERROR;
    private static final String ENCRYPTION_TYPE_INVALID_ERROR;
    private static final String MAX_FREE_SPACE_INVALID_ERROR;
    private static final String PASSPHRASE_INVALID_ERROR;
    private static final String CREATE_TASK_ERROR;
    private static final String FINISHED_ENCRYPTION_INIT_ERROR;
    private static final String MARK_DISK_SAFE_DELETED_ERROR;
    private static final String NO_ACTIVE_DISK_SAFE_ERROR;
    private static final String NO_DISK_SAFES_FOUND_ERROR;
    private static final String NO_STORAGE_DISK_ERROR;
    private static final String NOT_ADMIN_ERROR;
    private static final String NOT_INITIALIZED_ERROR;
    private static final String NOT_USING_ENCRYPTION_ERROR;
    private static final String NULL_DISK_SAFE_ERROR;
    private static final String SAVE_DISK_SAFE_ERROR;
    private static final String SET_ACTIVE_DISK_SAFE_ERROR;
    /**
     * Twelve decoded strings: slot 0 prefixes the save-failure message in storeDiskSafe, and slots
     * 1 to 11 are the keys of the map built by getDiskSafeAsMap.
     */
    private static final String[] mapKeys;

    static {
        // Local array filled slot by slot and assigned to mapKeys only after all twelve entries
        // are set.
        String[] strings = new String[12];
        NOT_ADMIN_ERROR = decode("");
        NOT_INITIALIZED_ERROR = decode("");
        FINISHED_ENCRYPTION_INIT_ERROR = decode("");
        NOT_USING_ENCRYPTION_ERROR = decode("");
        COMPRESSION_LEVEL_INVALID_ERROR = decode("");
        ENCRYPTION_TYPE_INVALID_ERROR = decode("");
        MARK_DISK_SAFE_DELETED_ERROR = decode("");
        NO_STORAGE_DISK_ERROR = decode("");
        NULL_DISK_SAFE_ERROR = decode("");
        ENCRYPTION_KEY_SIZE_INVALID_ERROR = decode("");
        NO_ACTIVE_DISK_SAFE_ERROR = decode("");
        CREATE_TASK_ERROR = decode("");
        SAVE_DISK_SAFE_ERROR = decode("");
        PASSPHRASE_INVALID_ERROR = decode("");
        NO_DISK_SAFES_FOUND_ERROR = decode("");
        SET_ACTIVE_DISK_SAFE_ERROR = decode("");
        MAX_FREE_SPACE_INVALID_ERROR = decode("");
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        mapKeys = strings;
        logger = Logger.getLogger(DiskSafeApi.class.getName());
    }

    // Reverses the string encoding: each character is XORed with a five-value rotating key.
    private static String decode(String encoded) {
        // toCharArray gives a copy, so the argument is untouched. The key is chosen by index mod
        // 5, so positions 0, 5 and 10 share one key, and position 7 uses the case-2 key.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share a single instance.
        return new String(chars).intern();
    }

    public double addDiskSafe(String hostID, int compressionLevel, double maxFreeSpace) throws ServerException {
        loadHost(hostID);
        requireAdmin();
        validateCompressionLevel(compressionLevel);
        validateMaxFreeSpace(maxFreeSpace);

        // Level 0 gives a compression flag of 0, and any positive level that passed validation
        // gives 1. The third constructor argument is 0 here, where the encrypted variant passes
        // the encryption type.
        boolean doCompression = compressionLevel > 0;
        diskSafe = new Set(host, compressionLevel, 0, doCompression ? 1 : 0, 0);
        diskSafe.setMaxFreeSpace(maxFreeSpace);
        storeDiskSafe(diskSafe);
        return diskSafe.getSetID();
    }

    /**
     * Same flow as addDiskSafe with more checks. The encryption type must be 0 or 1, the key size
     * is range-checked only for type 1, and the passphrase must be non-empty; all checks run
     * before the Set is built.
     */
    public double addDiskSafeWithEncryption(String hostID, int compressionLevel, double maxFreeSpace, int encryptionType, int encryptionKeySize, String passphrase) throws ServerException {
        loadHost(hostID);
        requireAdmin();
        validateCompressionLevel(compressionLevel);
        validateMaxFreeSpace(maxFreeSpace);
        validateEncryptionType(encryptionType);
        validateKeySize(encryptionType, encryptionKeySize);
        validatePassphrase(passphrase);

        boolean doCompression = compressionLevel > 0;
        diskSafe = new Set(host, compressionLevel, encryptionType, doCompression ? 1 : 0, 0);
        diskSafe.setEncryptionKeySize(encryptionKeySize);
        diskSafe.setMaxFreeSpace(maxFreeSpace);
        storeDiskSafe(diskSafe);
        return diskSafe.getSetID();
    }

    /**
     * The safe's deleted flag is saved first. If it was the active safe, the host's active-set
     * flag is then cleared and saved. Only after that is a DeleteSafeSetTask queued through the
     * crontab client under the caller's username. A failure at a later stage throws but leaves the
     * earlier saves in place. The new task ID is returned as a double.
     */
    public double deleteDiskSafe(String hostID, double diskSafeID) throws ServerException {
        loadDiskSafe(hostID, diskSafeID);
        requireAdmin();

        diskSafe.setDeleted(true);
        try {
            storeDiskSafe(diskSafe);
        } catch (OMException e3) {
            throw new ServerException(MARK_DISK_SAFE_DELETED_ERROR, e3);
        }
        if (diskSafe.isTheActiveSet()) {
            host.setHasActiveSet(false);
            try {
                host.save();
            } catch (OMException e) {
                throw new ServerException(SET_ACTIVE_DISK_SAFE_ERROR);
            }
        }

        DeleteSafeSetTask task = new DeleteSafeSetTask(diskSafe.getSetID());
        long newTaskID;
        try {
            String passphrase = null;
            // Only a TaskForSet supplies a passphrase; for any other task, null is passed to
            // newTask.
            if (task instanceof TaskForSet) {
                passphrase = ((TaskForSet) task).getPassphrase();
            }
            newTaskID = CrontabClientFactory.getCrontabClient().newTask(diskSafe.getHost(), task, null, this.user.getUsername(), passphrase);
        } catch (CronException e2) {
            throw new ServerException(CREATE_TASK_ERROR, e2);
        }
        return newTaskID;
    }

    /**
     * Asks the peer client for the host's sets over the range 0 to Integer.MAX_VALUE and collects
     * each set's ID. An OMNotFoundException from the lookup becomes a ServerException instead of
     * an empty array.
     */
    public Object[] getDiskSafeIDs(String hostID) throws ServerException {
        loadHost(hostID);
        requireAdmin();
        try {
            Records diskSafes = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
            ArrayList<Long> ids = new ArrayList<>();
            Iterator it = diskSafes.iterator();
            while (it.hasNext()) {
                ids.add(((Set) it.next()).getSetID());
            }
            // The IDs leave as boxed Long values inside an Object array.
            return ids.toArray();
        } catch (OMNotFoundException e) {
            throw new ServerException(NO_DISK_SAFES_FOUND_ERROR);
        }
    }

    public Object[] getDiskSafe(String hostID, double diskSafeID) throws ServerException {
        // The double ID is truncated to long, so 42.0 becomes 42.
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();
        return diskSafe.toArray();
    }

    /**
     * Builds a keyed view of the loaded safe from mapKeys slots 1 to 11. The storage disk ID falls
     * back to an empty string when no disk is assigned. The creation time is formatted with the
     * shared date format rather than returned raw.
     */
    public Hashtable getDiskSafeAsMap(String hostID, double diskSafeID) throws ServerException {
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();
        if (diskSafe == null) {
            throw new ServerException(NULL_DISK_SAFE_ERROR);
        }
        String storageDiskID = "";
        if (diskSafe.getStorageDisk() != null) {
            storageDiskID = diskSafe.getStorageDisk().getStorageDiskID().toString();
        }
        Hashtable t = new Hashtable();
        t.put(mapKeys[9], diskSafe.getHost().getHostID().toString());
        t.put(mapKeys[10], diskSafe.getSetID());
        t.put(mapKeys[4], storageDiskID);
        t.put(mapKeys[7], diskSafe.getCompressionLevel());
        t.put(mapKeys[11], diskSafe.getDiskUsage());
        t.put(mapKeys[8], diskSafe.getEncryptionKeySize());
        t.put(mapKeys[2], diskSafe.getEncryptionType());
        t.put(mapKeys[5], diskSafe.getEncryptionTypeString());
        t.put(mapKeys[3], diskSafe.getIncrementalCount());
        t.put(mapKeys[6], diskSafe.getMaxFreeSpace());
        t.put(mapKeys[1], DateFormats.getDateFormat().format(diskSafe.getTimeSetCreated()));
        return t;
    }

    /**
     * getActiveSetID returns -1 when the host has no active safe. That value is rejected here, so
     * callers never receive it as an ID.
     */
    public double getActiveDiskSafeID(String hostID) throws ServerException {
        loadHost(hostID);
        requireAdmin();
        if (host.getActiveSetID() == -1L) {
            throw new ServerException(NO_ACTIVE_DISK_SAFE_ERROR);
        }
        return host.getActiveSetID();
    }

    public Object[] getActiveDiskSafe(String hostID) throws ServerException {
        loadHost(hostID);
        requireAdmin();
        if (host.getActiveSetID() == -1L) {
            throw new ServerException(NO_ACTIVE_DISK_SAFE_ERROR);
        }
        // Delegates with the host's own ID string, so getDiskSafe reloads, repeats the admin check
        // and then reads the active safe.
        return getDiskSafe(host.getHostID().toString(), host.getActiveSetID());
    }

    public Hashtable getActiveDiskSafeAsMap(String hostID) throws ServerException {
        loadHost(hostID);
        requireAdmin();
        if (host.getActiveSetID() == -1L) {
            throw new ServerException(NO_ACTIVE_DISK_SAFE_ERROR);
        }
        // Same delegation as getActiveDiskSafe, producing the map form instead of the array form.
        return getDiskSafeAsMap(host.getHostID().toString(), host.getActiveSetID());
    }

    public int getCompressionLevel(String hostID, double diskSafeID) throws ServerException {
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();
        return diskSafe.getCompressionLevel();
    }

    /**
     * The new level is validated before anything changes. The level in effect before the change is
     * returned, so a caller can restore it.
     */
    public int setCompressionLevel(String hostID, double diskSafeID, int compressionLevel) throws ServerException {
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();
        validateCompressionLevel(compressionLevel);
        int oldCompressionLevel = diskSafe.getCompressionLevel();
        diskSafe.setCompressionLevel(compressionLevel);
        storeDiskSafe(diskSafe);
        return oldCompressionLevel;
    }

    public double getMaxFreeSpace(String hostID, double diskSafeID) throws ServerException {
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();
        return diskSafe.getMaxFreeSpace();
    }

    /**
     * Mirrors setCompressionLevel: it validates first, then saves and returns the previous value.
     */
    public double setMaxFreeSpace(String hostID, double diskSafeID, double maxFreeSpace) throws ServerException {
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();
        validateMaxFreeSpace(maxFreeSpace);
        double oldMaxFreeSpace = diskSafe.getMaxFreeSpace();
        diskSafe.setMaxFreeSpace(maxFreeSpace);
        storeDiskSafe(diskSafe);
        return oldMaxFreeSpace;
    }

    /**
     * The new passphrase is checked before the encryption state, so an empty one is rejected even
     * on an unencrypted safe. A change is allowed only for a nonzero encryption type with finished
     * initialisation. The change itself and the int result come from the worker server client.
     */
    public int setPassphrase(String hostID, double diskSafeID, String oldPassphrase, String newPassphrase) throws ServerException {
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();
        validatePassphrase(newPassphrase);

        if (diskSafe.getEncryptionType() == 0) {
            throw new ServerException(NOT_USING_ENCRYPTION_ERROR);
        } else if (!diskSafe.isEncryptInitDoneFinished()) {
            throw new ServerException(NOT_INITIALIZED_ERROR);
        }
        return getWorkerServerClient().changeEncryptionPassphrase(oldPassphrase, newPassphrase, diskSafe);
    }

    /**
     * getDiskSafeAsMap substitutes an empty string when no storage disk is assigned, but here the
     * same case is an error.
     */
    public String getStorageDiskID(String hostID, double diskSafeID) throws ServerException {
        loadDiskSafe(hostID, diskSafeID);
        requireAdmin();
        if (diskSafe.getStorageDisk() == null) {
            throw new ServerException(NO_STORAGE_DISK_ERROR);
        }
        return diskSafe.getStorageDisk().getStorageDiskID().toString();
    }

    /**
     * The creation time is formatted with the same shared date format used by getDiskSafeAsMap.
     */
    public String getTimeCreated(String hostID, double diskSafeID) throws ServerException {
        loadDiskSafe(hostID, diskSafeID);
        requireAdmin();
        return DateFormats.getDateFormat().format(diskSafe.getTimeSetCreated());
    }

    /**
     * Allowed only for an encrypted safe whose initialisation has not finished, the opposite
     * finish-state check from setPassphrase. The passphrase is validated after the state checks,
     * so a state error is reported first. runFirstTime receives the loaded host, and the task's
     * run ID is returned as a double.
     */
    public double runEncryptionSetup(String hostID, double diskSafeID, String passphrase) throws ServerException {
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();

        if (diskSafe.getEncryptionType() == 0) {
            throw new ServerException(NOT_USING_ENCRYPTION_ERROR);
        } else if (diskSafe.isEncryptInitDoneFinished()) {
            throw new ServerException(FINISHED_ENCRYPTION_INIT_ERROR);
        }
        EncryptionInitTask task;
        validatePassphrase(passphrase);
        task = new EncryptionInitTask(diskSafe.getSetID(), passphrase);
        task.runFirstTime(host);
        return task.getTaskRunID();
    }

    public boolean isEncryptionInitDone(String hostID, double diskSafeID) throws ServerException {
        loadDiskSafe(hostID, Double.valueOf(diskSafeID).longValue());
        requireAdmin();
        return diskSafe.isEncryptInitDoneFinished();
    }

    /**
     * Compares the inherited user against the inherited host, so it must run after loadHost or
     * loadDiskSafe has set host.
     */
    protected void requireAdmin() throws ServerException {
        if (!user.canAdminHost(host)) {
            throw new ServerException(NOT_ADMIN_ERROR);
        }
    }

    protected void storeDiskSafe(Set diskSafe) throws ServerException {
        try {
            diskSafe.save();
        } catch (OMException e) {
            // mapKeys slot 0 is prepended to the message taken from the storage exception, and the
            // exception stays attached as the cause.
            throw new ServerException(new StringBuffer().append(mapKeys[0]).append(getMessage(e)).toString(), e);
        }
    }

    /**
     * Level 0, which yields compression flag 0 in the add methods, bypasses
     * NetProtocol.checkLevel. Any other level must pass that check, and a rejection is replaced by
     * a fixed message.
     */
    protected void validateCompressionLevel(int compressionLevel) throws ServerException {
        if (compressionLevel != 0) {
            try {
                NetProtocol.checkLevel(compressionLevel);
            } catch (InvalidArgumentException e) {
                throw new ServerException(COMPRESSION_LEVEL_INVALID_ERROR);
            }
        }
    }

    protected void validateEncryptionType(int encryptionType) throws ServerException {
        if (encryptionType != 0 && encryptionType != 1) {
            throw new ServerException(ENCRYPTION_TYPE_INVALID_ERROR);
        }
    }

    /**
     * The bounds are inclusive: for type 1, 32 and 448 pass while 31 and 449 fail. Type 0 accepts
     * any size, including 0.
     */
    protected void validateKeySize(int encryptionType, int keySizeInBits) throws ServerException {
        if (encryptionType == 1 && (keySizeInBits < 32 || keySizeInBits > 448)) {
            throw new ServerException(ENCRYPTION_KEY_SIZE_INVALID_ERROR);
        }
    }

    /**
     * -1.0 is accepted even though it is below the minimum. Any other value must be at least
     * Set.getMinMaxFreeSpace(), and the minimum itself passes.
     */
    protected void validateMaxFreeSpace(double maxFreeSpace) throws ServerException {
        if (maxFreeSpace < Set.getMinMaxFreeSpace() && maxFreeSpace != -1.0) {
            throw new ServerException(MAX_FREE_SPACE_INVALID_ERROR);
        }
    }

    /**
     * Only a zero-length passphrase is rejected; a passphrase of spaces passes.
     */
    protected void validatePassphrase(String passphrase) throws ServerException {
        if (passphrase.length() == 0) {
            throw new ServerException(PASSPHRASE_INVALID_ERROR);
        }
    }
}

/*
 * Adds to TaskUtil the state for tasks on chosen files of one partition backup. The methods run in
 * order. validatePartitionDevicePath, validateIncremental and validateSet read the keys, and
 * validateCheckedFileList fetches or rebuilds the session list for those keys. validateStateLists
 * reads the raw checked and unchecked strings, then loadSet, loadPartition and loadIncremental
 * resolve the objects. loadStateIDs splits the strings, loadStateDirs parses them into directory
 * IDs and loadCheckedFileList applies them. Each step reads fields set by earlier ones, so a step
 * run too early sees -1, null or empty arrays.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.browser.BrowserRequest;
import com.dalralin.backup.server.web.context.BackupContext;
import com.dalralin.backup.server.web.support.BackupScreenOps;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import org.apache.commons.lang.StringUtils;

/**
 * A task form over files chosen in the file browser of one partition backup: the directories
 * checked and unchecked in the browser (lists of tree keys) are applied to the user's checked-file list.
 */
public abstract class CheckedFileListTaskUtil extends TaskUtil {
	/** Request parameters with the keys of the directories checked and unchecked (split as ArchiveDownloadPage splits them). */
	public static final String CHECKED_DIRS = "checkedDirs", UNCHECKED_DIRS = "uncheckedDirs";
	/** The session parameter holding the user's checked-file list: the (blank) key ArchiveDownloadPage keeps it under. */
	public static final String CHECKED_FILE_LIST = "";

	protected String partitionDevicePath;
	/**
	 * -1 means not read yet, absent, or not a number, as readLong returns.
	 */
	protected long incrementalID = -1L;
	protected Partition partition;
	protected Incremental incremental;
	protected CheckedFileList checkedFileList;
	protected String checkedList, uncheckedList;
	protected String[] checkedIDs, uncheckedIDs;
	protected Long[] checkedDirs, uncheckedDirs;
	protected final WebOM webOM = new WebOM();

	/** Takes the set from elsewhere than the request. */
	protected class WebOM {
		/**
		 * Lets a subclass fill in setID from elsewhere before validateCheckedFileList and
		 * loadIncremental use it.
		 */
		public void checkSetID(long id) {
			setID = id;
		}
	}

	protected CheckedFileListTaskUtil(String name, User user, Host host, BackupContext data, WebRequestContext requestContext) {
		super(name, user, host, data, requestContext);
	}

	protected void validatePartitionDevicePath(boolean required) {
		partitionDevicePath = BackupScreenOps.read(requestContext, BackupScreenOps.PARTITION, required);
	}

	protected void validateIncremental(boolean required) {
		incrementalID = BackupScreenOps.readLong(requestContext, BackupScreenOps.INCREMENTAL, required);
	}

	/** Takes the user's checked-file list, starting it anew when it was made for another backup. */
	protected void validateCheckedFileList() {
		// The list lives in the user's session parameters, so it carries over from one request to
		// the next.
		Parameters session = user.getSessionParams();
		checkedFileList = (CheckedFileList) session.getObject(CHECKED_FILE_LIST);
		if (checkedFileList == null) {
			checkedFileList = new CheckedFileList(setID, incrementalID, partitionDevicePath);
			session.setObject(CHECKED_FILE_LIST, checkedFileList);
		} else if (!checkedFileList.isSameList(setID, incrementalID, partitionDevicePath)) {
			checkedFileList.reset(setID, incrementalID, partitionDevicePath);
		}
	}

	protected void validateStateLists() {
		checkedList = data.getRequestData().getString(CHECKED_DIRS);
		uncheckedList = data.getRequestData().getString(UNCHECKED_DIRS);
		// Only both lists missing counts as an error; one list alone is accepted, and this method
		// does not end the step.
		if (checkedList == null && uncheckedList == null) {
			errors.addError(CHECKED_DIRS, "no files chosen");
		}
	}

	protected void loadPartition() throws WebException, WebDisplayErrorException {
		try {
			// Keyed by device path and host, so partitionDevicePath must be read first.
			partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionDevicePath, host);
		} catch (OMException e) {
			throw new WebException("cannot load partition " + partitionDevicePath, e);
		} catch (OMNotFoundException e) {
			// handleErrors then throws WebDisplayErrorException, so a missing partition ends the
			// step.
			errors.addError(BackupScreenOps.PARTITION, "partition not found: " + partitionDevicePath);
			handleErrors();
		}
	}

	protected void loadIncremental() throws WebException, WebDisplayErrorException {
		try {
			// Needs set and partition already loaded, since the incremental is looked up within
			// them.
			incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(incrementalID, set, partition);
		} catch (OMException e) {
			throw new WebException("cannot load incremental " + incrementalID, e);
		} catch (OMNotFoundException e) {
			errors.addError(BackupScreenOps.INCREMENTAL, "incremental not found: " + incrementalID);
			handleErrors();
		}
	}

	protected void loadStateIDs() {
		// StringUtils.split returns null for a null list, which parseDirIds treats as empty.
		checkedIDs = StringUtils.split(checkedList, "");
		uncheckedIDs = StringUtils.split(uncheckedList, "");
	}

	protected void loadStateDirs() throws WebException {
		checkedDirs = parseDirIds(checkedIDs);
		uncheckedDirs = parseDirIds(uncheckedIDs);
	}

	private static Long[] parseDirIds(String[] keys) throws WebException {
		// A null key array gives an empty ID array.
		Long[] ids = new Long[keys == null ? 0 : keys.length];
		try {
			for (int i = 0; i < ids.length; i++) {
				ids[i] = BrowserRequest.parseDirId(keys[i]);
			}
		} catch (IllegalArgumentException e) {
			throw new WebException("not a directory key", e);
		}
		return ids;
	}

	protected void loadCheckedFileList() {
		// Falls back to fetching the session list if validateCheckedFileList was not called, which
		// still needs the keys to have been read.
		if (checkedFileList == null) {
			validateCheckedFileList();
		}
		// Checked and unchecked directory IDs are applied together in one call.
		checkedFileList.addDirStates(checkedDirs, uncheckedDirs);
	}
}

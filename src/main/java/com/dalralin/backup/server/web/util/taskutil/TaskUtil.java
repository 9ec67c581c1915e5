/*
 * Base of the per-task-type forms. The constructor takes the user, host, backup context and
 * request context and keeps the request's parameters and error table. Subclasses implement the
 * abstract methods that validate input, build a task, fill the form from a task and name its
 * template. The shared helpers work in two phases: validateX reads a key from the request into an
 * ID field, and loadX turns that ID into an object-model object. A missing object goes through
 * notFound, which records an error and ends the step with WebDisplayErrorException.
 * loadMYSQLIncremental needs loadMYSQLInstance and validateSet to have run first.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.context.BackupContext;
import com.dalralin.backup.server.web.support.BackupScreenOps;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

/**
 * The form of one task type: reads and checks the request's options, builds the task from them and
 * fills the form back from a task. The objects it works on are read from the request by their keys.
 */
public abstract class TaskUtil {
	/** Read by the subclasses' loops; stays false. */
	public static boolean flowFlag;

	protected final User user;
	protected final Host host;
	protected final BackupContext data;
	protected final WebRequestContext requestContext;
	/**
	 * Fetched once here; errors is the table that handleErrors checks and that BackupScreenOps
	 * fills through the same request context.
	 */
	protected final Parameters params;
	protected final Errortable errors;
	protected Set set;
	/**
	 * -1 means not read yet, absent, or not a number; loadSet treats it as not found without a
	 * lookup.
	 */
	protected long setID = -1L;
	protected MYSQLInstance mysqlInstance;
	protected String mysqlInstanceID;
	protected MYSQLIncremental mysqlIncremental;
	protected long mysqlIncrementalID = -1L;

	protected TaskUtil(String name, User user, Host host, BackupContext data, WebRequestContext requestContext) {
		this.user = user;
		this.host = host;
		this.data = data;
		this.requestContext = requestContext;
		this.params = requestContext.getParameters();
		this.errors = requestContext.getErrors();
	}

	public abstract void validateTask(boolean flag) throws WebException, WebDisplayErrorException;

	public abstract Task getTask() throws WebException, WebDisplayErrorException;

	public abstract void setTask(Task task);

	public abstract void putTaskOptionsForTask(Task task) throws WebException;

	public abstract void initTemplateForTask() throws WebException;

	public abstract String getTaskOptionTemplateName();

	public abstract void validateTaskIsPossible() throws WebException;

	protected abstract int[] getRequiredPermissions();

	public void putDefaultTaskOptions() throws WebException {
	}

	/**
	 * These defaults (no forced save, save by default) apply unless a subclass overrides them.
	 */
	public boolean isMustSaveTask() {
		return false;
	}

	protected boolean isDefaultSave() {
		return true;
	}

	/** Reads the set ID; with required set, a missing one is an error of the form. */
	protected void validateSet(boolean required) {
		// -1 is stored when the key is absent or not a number. An error entry is added for a
		// non-number, or for an absent key when required is set.
		setID = BackupScreenOps.readLong(requestContext, BackupScreenOps.SET, required);
	}

	protected void validateMYSQLInstance(boolean required) {
		mysqlInstanceID = BackupScreenOps.read(requestContext, BackupScreenOps.MYSQL_INSTANCE, required);
	}

	protected void validateMYSQLIncremental(boolean required) {
		mysqlIncrementalID = BackupScreenOps.readLong(requestContext, BackupScreenOps.MYSQL_INCREMENTAL, required);
	}

	protected void loadSet() throws WebException, WebDisplayErrorException {
		try {
			// A lookup failure other than not-found is a hard WebException. Not-found, or a setID
			// of -1, falls through to notFound: for example, -1 gives "set not found: -1" and a
			// WebDisplayErrorException.
			if (setID != -1L) {
				set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
				return;
			}
		} catch (OMException e) {
			throw new WebException("cannot load set " + setID, e);
		} catch (OMNotFoundException e) {
		}
		notFound(BackupScreenOps.SET, String.valueOf(setID));
	}

	protected void loadMYSQLInstance() throws WebException, WebDisplayErrorException {
		try {
			if (mysqlInstanceID != null) {
				mysqlInstance = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetByPK(new UUID(mysqlInstanceID));
				return;
			}
		} catch (OMException e) {
			throw new WebException("cannot load MySQL instance " + mysqlInstanceID, e);
		} catch (OMNotFoundException | IllegalArgumentException e) {
		}
		// A null ID also reaches here and reports "mysqlInstance not found: null".
		notFound(BackupScreenOps.MYSQL_INSTANCE, mysqlInstanceID);
	}

	/** Loads the MySQL backup of the loaded instance in the set, by its incremental ID. */
	protected void loadMYSQLIncremental() throws WebException, WebDisplayErrorException {
		try {
			// With no loaded instance, or an ID of -1, no lookup is made and the key is reported
			// not found.
			if (mysqlInstance != null && mysqlIncrementalID != -1L) {
				UUID i = mysqlInstance.getMysqlInstanceID();
				// The key also uses setID, so validateSet must have run; the partition comes from
				// the loaded instance.
				mysqlIncremental = PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient().doGetByPK(i.getMostSignificantBits(),
						i.getLeastSignificantBits(), host.getHostID().getMostSignificantBits(), host.getHostID().getLeastSignificantBits(),
						mysqlInstance.getPartition().getDevicePath(), mysqlIncrementalID, setID);
				return;
			}
		} catch (OMException e) {
			throw new WebException("cannot load MySQL backup " + mysqlIncrementalID, e);
		} catch (OMNotFoundException e) {
		}
		notFound(BackupScreenOps.MYSQL_INCREMENTAL, String.valueOf(mysqlIncrementalID));
	}

	private void notFound(String field, String key) throws WebDisplayErrorException {
		// The message starts with the field name, for example "set not found: 5"; handleErrors
		// then throws because the table now holds an entry.
		errors.addError(field, field + " not found: " + key);
		handleErrors();
	}

	/** Ends the step when the form has errors, so that it is shown again with them. */
	protected void handleErrors() throws WebDisplayErrorException {
		// Errors left by any earlier step, not only the latest one, end the step here; the
		// exception message is the whole table as text.
		if (!errors.isEmpty()) {
			throw new WebDisplayErrorException(errors.toString());
		}
	}

	protected WorkerServerClient getWorkerServerClient() throws WebException {
		try {
			// Failures to set up the host client are rethrown as WebException.
			return WorkerServerClient.forHost(host);
		} catch (ServerException e) {
			throw new WebException(e);
		}
	}
}

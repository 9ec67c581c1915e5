/*
 * Builds a database restore task from a web request. It checks the chosen set, database instance
 * and incremental, then fetches an XML document from a worker server that describes that instance
 * down to its tables, and marks the databases and tables the user selected. The document is cached
 * in the session together with the instance, set and incremental it was loaded for, and it is
 * reused only while all three still match. getTask runs the loads in order, stamps restore options
 * onto the document root, serializes it into the task and then clears the session cache. Companion
 * methods fill the option template with encryption flags and the incremental's creation time.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.RestoreDBTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.context.BackupContext;
import com.dalralin.backup.server.web.treeview.NodeKey;
import com.dalralin.backup.server.web.treeview.TaskUtilHook;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.treeview.DocumentLoader;
import com.dalralin.backup.server.web.treeview.ScreenTreeBase;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RestoreDBTaskUtil extends TaskUtil implements TaskUtilHook
{
	/**
	 * Tree of the instance to restore. It is read from or stored in the session params under
	 * messages[0], and the state-setting methods edit it in place before it is serialized.
	 */
	protected Document doc = null;
	protected Parameters sessionParams;
	protected RestoreDBTask task;
	protected String docString;
	/**
	 * Raw request values holding the selected node IDs. Either may be null, but validateStateLists
	 * records an error when both are.
	 */
	protected String oneStateList, twoStateList;
	protected String mysqlInstanceDescription = null;
	boolean isEncrypted;
	protected String passphrase;
	protected String[] oneStateIDs, twoStateIDs;
	private boolean overwrite;
	private boolean keepbackup;
	private boolean useCurrentOnServer;
	private boolean useCurrentOnHost;
	public static final String RESTORE_XML_VERSON = "";
	/**
	 * Decoded once at class load; every session key, parameter name, error text and template name
	 * in this class is read from this table by index.
	 */
	private static final String[] messages = decode(new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "" });
	private static Logger logger = Logger.getLogger(RestoreDBTaskUtil.class.getName());

	/**
	 * reverses the XOR applied to the string table, cycling over a five
	 * character key.
	 */
	private static String[] decode(String[] encoded)
	{
		// Each character is XORed with the key value chosen by its index mod 5, so index 7 uses
		// the third value, 29. XOR is its own inverse, and the array passed in is overwritten and
		// returned.
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int key;
				switch (j % 5)
				{
					case 0:
						key = 89;
						break;
					case 1:
						key = 24;
						break;
					case 2:
						key = 29;
						break;
					case 3:
						key = 70;
						break;
					default:
						key = 74;
						break;
				}
				chars[j] = (char) (chars[j] ^ key);
			}
			// Interning makes each decoded string the shared canonical instance.
			encoded[i] = new String(chars).intern();
		}
		return encoded;
	}

	protected RestoreDBTaskUtil(String taskName, User user, Host host, BackupContext ctx, WebRequestContext rc)
	{
		super(taskName, user, host, ctx, rc);
		// The session params are captured once at construction; later methods read and clear the
		// cached document through this reference.
		this.sessionParams = rc.getSession().getSessionParams();
	}

	@Override
	public void validateTask(boolean confirmed) throws WebException, WebDisplayErrorException
	{
		// These three validators run on every call, while the document and state lists are only
		// read once the user has confirmed.
		validateSet(false);
		validateMYSQLInstance(false);
		validateMYSQLIncremental(false);
		/*
		 * Validates the stuff that only gets confirmed.
		 */
		if (confirmed)
		{
			validateDoc();
			validateStateLists();
		}
		try
		{
			// Display errors from loading the set are swallowed. An unloadable set therefore skips
			// the passphrase check instead of aborting validation, because validatePassphrase
			// returns early when set is null.
			loadSet();
			validatePassphrase();
		}
		// display errors from loading the set are not raised here
		catch (WebDisplayErrorException ignore)
		{
		}
		mysqlInstanceDescription = sessionParams.getString(messages[21], "");
	}

	protected void validateDoc()
	{
		// doc stays null when the session has no cached document; loadDoc fetches one later.
		if (sessionParams.containsKey(messages[0]))
		{
			doc = (Document) sessionParams.getObject(messages[0]);
		}
	}

	protected void validateStateLists() throws WebDisplayErrorException
	{
		oneStateList = data.getParameters().getString(messages[26]);
		twoStateList = data.getParameters().getString(messages[24]);
		// When both lists are null an error is recorded, but the method continues and logs
		// whichever list exists.
		if (oneStateList == null && twoStateList == null)
			errors.addError(messages[23], messages[28]);
		if (logger.isDebugEnabled())
		{
			if (oneStateList != null)
			{
				logger.debug(messages[22] + oneStateList + messages[27]);
			}
			if (twoStateList != null)
			{
				logger.debug(messages[25] + twoStateList + messages[27]);
			}
		}
	}

	/**
	 * validates that the user entered a passphrase if the set it was
	 * originally backed up into was encrypted.
	 */
	protected void validatePassphrase()
	{
		if (set == null)
			return;
		if (set.isUsingEncryption())
		{
			passphrase = params.getString(messages[15], null);
			// Whitespace-only input counts as missing, so a passphrase of spaces records the same
			// error as no parameter at all.
			if (passphrase == null || passphrase.trim().length() < 1)
			{
				errors.addError(messages[15], messages[16]);
			}
		}
	}

	protected RestoreDBTask newTask() throws WebException, WebDisplayErrorException
	{
		// Requires mysqlInstance, set and mysqlIncremental to be loaded first; the device path of
		// the instance's partition is passed into the task.
		RestoreDBTask task = new RestoreDBTask(
				mysqlInstance.getMysqlInstanceID().toString(), set.getSetID(), mysqlIncremental.getIncremental()
						.getIncrementalID(),  mysqlInstance.getPartition()
						.getDevicePath());
		return task;
	}

	@Override
	public Task getTask() throws WebException, WebDisplayErrorException
	{
		// The task is built only once. If setTask supplied one, loading and document building are
		// skipped, but the passphrase and the session cleanup below still run.
		if (task == null)
		{
			// Set, instance and incremental are loaded before loadDoc and newTask. loadDoc
			// compares the cached document's IDs against the current ones, and newTask reads these
			// objects.
			loadSet();
			loadMYSQLInstance();
			loadMYSQLIncremental();
			// split the state lists into their IDs
			loadStateIDs();
			// fills the doc field with a document that represent the instance
			// (down to the levels of tables.
			loadDoc();
			// prepDoc needs both the document and the state ID arrays from the two preceding
			// calls.
			prepDoc();
			try
			{
				docString = DocumentLoader.toXmlString(doc);
			}
			catch (TransformerException e)
			{
				throw new WebException(messages[19]);
			}
			task = newTask();
			task.setDocString(docString);
			task.setInstanceDescription(mysqlInstance.getDescription());
		}
		// Holds the value read by validatePassphrase, which stays null when the set is not
		// encrypted.
		task.setPassphrase(passphrase);
		// removing the items from the session
		sessionParams.remove(messages[0]);
		sessionParams.remove(messages[17]);
		sessionParams.remove(messages[18]);
		sessionParams.remove(messages[20]);
		return task;
	}

	/**
	 * splits the one state and two state lists into arrays of state IDs
	 */
	protected void loadStateIDs()
	{
		// defaultString turns a missing list into an empty string, which splits to an empty array,
		// so the matching loop in setCheckedStates does nothing.
		oneStateIDs = StringUtils.split(StringUtils.defaultString(oneStateList), "");
		twoStateIDs = StringUtils.split(StringUtils.defaultString(twoStateList), "");
	}

	protected void prepDoc() throws WebException, WebDisplayErrorException
	{
		setCheckedStates();
		setInstanceRestoreInfo();
	}

	protected void setInstanceRestoreInfo()
	{
		// Each restore option is copied from the request params onto the root element as the
		// string form of its Boolean value.
		Element documentElement = doc.getDocumentElement();
		documentElement
				.setAttribute(messages[9], params
						.getBool(messages[9])
						.toString());
		documentElement
				.setAttribute(
						messages[8],
						params.getBool(
								messages[8])
								.toString());
		documentElement.setAttribute(messages[11], params
				.getBool(messages[11])
				.toString());
		documentElement.setAttribute(messages[10], params
				.getBool(messages[10])
				.toString());
		documentElement.setAttribute(messages[7], "");

	}

	protected void setCheckedStates() throws WebException,
			WebDisplayErrorException
	{
		NodeKey nodeKey;
		// loop over onestates list marking db or table or instance as restore.
		for (int i = 0; i < oneStateIDs.length; i++)
		{
			// Node keys encode position. A database index of -1 selects the whole instance;
			// otherwise a table index of -1 selects the database, and any other value selects a
			// single table.
			nodeKey = ScreenTreeBase.parseNodeKey(oneStateIDs[i]);

			if (nodeKey.getDatabaseIndex() == -1)
			{
				setInstanceState("");
			}
			else
			{
				if (nodeKey.getTableIndex() == -1)
				{
					setDBState((int) nodeKey.getDatabaseIndex(), "");
				}
				else
				{
					setTableState((int) nodeKey.getDatabaseIndex(), (int) nodeKey.getTableIndex(), "");
				}
				// Errors are checked after each database or table mark; instance marks record
				// none.
				handleErrors();
			}
		}

		// loop over twostates list marking db or table or instance as value
		// restore.

		for (int i = 0; i < twoStateIDs.length; i++)
		{
			// The second list goes through the same index dispatch.
			nodeKey = ScreenTreeBase.parseNodeKey(twoStateIDs[i]);

			if (nodeKey.getDatabaseIndex() == -1)
			{
				setInstanceState("");
			}
			else
			{
				if (nodeKey.getTableIndex() == -1)
				{
					setDBState((int) nodeKey.getDatabaseIndex(), "");
				}
				else
				{
					setTableState((int) nodeKey.getDatabaseIndex(), (int) nodeKey.getTableIndex(), "");
				}
				handleErrors();
			}
		}

	}

	protected void setInstanceState(String UUID)
	{
		Document document = doc;
		Element tmpNode = document.getDocumentElement();
		// An instance-level mark is an attribute on the root element.
		tmpNode.setAttribute(messages[2], UUID);
	}

	protected void setDBState(int dbIndex, String UUID)
	{
		Document document = doc;
		// getElementsByTagName lists matching elements in document order, and item returns null
		// past the end. So dbIndex 3 in a document with three databases finds nothing and records
		// an error instead of throwing.
		Node tmpNode = document.getElementsByTagName(
				messages[14]).item(
				dbIndex);
		if (tmpNode != null && tmpNode.getNodeType() == Node.ELEMENT_NODE)
		{
			((Element) tmpNode).setAttribute(
					messages[2],
					UUID);
		}
		else
		{
			errors.addError(messages[13],
					messages[12]);
		}
	}

	protected void setTableState(int dbIndex, int tableIndex, String UUID)
	{
		Document document = doc;
		Node tmpNode = document.getElementsByTagName(
				messages[14]).item(
				dbIndex);
		if (tmpNode != null && tmpNode.getNodeType() == Node.ELEMENT_NODE)
		{
			// The table index counts only table elements under the chosen database, so index 0 is
			// that database's first table, not the document's.
			Node tmpTable = ((Element) tmpNode).getElementsByTagName(
					messages[30]).item(
					tableIndex);
			if (tmpTable == null || tmpTable.getNodeType() != Node.ELEMENT_NODE)
			{
				errors.addError(messages[13],
						messages[29]);
			}
			else
			{
				((Element) tmpTable).setAttribute(
						messages[2],
						UUID);
			}
		}
		else
		{
			errors.addError(messages[13],
					messages[12]);
		}
	}

	protected void loadDoc() throws WebDisplayErrorException
	{
		Long tmpSetID = null;
		Long tmpMYSQLIncrementalID = null;
		String tmpMYSQLInstanceID = null;
		WorkerServerClient workerClient = null;
		if (sessionParams.containsKey(messages[17]))
		{
			tmpMYSQLInstanceID = sessionParams.getString(
					messages[17]);
		}
		if (sessionParams.containsKey(messages[18]))
		{
			tmpSetID = sessionParams.getLong(messages[18]);
		}
		if (sessionParams.containsKey(messages[20]))
		{
			tmpMYSQLIncrementalID = sessionParams.getLong(
					messages[20]);
		}
		// The cached document is reused only when it and all three identifying keys exist and
		// match. For example, a document cached for set 5 is discarded when setID is now 6.
		doc = (Document) sessionParams.getObject(messages[0]);
		// reload the doc if it is missing or was loaded for another
		// instance, set or incremental
		if (doc == null || tmpMYSQLInstanceID == null
				|| tmpMYSQLIncrementalID == null || tmpSetID == null
				|| !tmpMYSQLInstanceID.equals(this.mysqlInstanceID)
				|| tmpSetID.longValue() != this.setID
				|| tmpMYSQLIncrementalID.longValue() != this.mysqlIncrementalID)
		{
			if (sessionParams.containsKey(messages[0]))
				sessionParams.remove(messages[0]);
			workerClient = null;
			try
			{
				workerClient = getWorkerServerClient();
			}
			catch (WebException e)
			{
				// A failure to obtain the worker client is recorded as a display error carrying
				// the exception message.
				errors
						.addError(
								messages[35],
								e.getMessage());
				handleErrors();
			}
			try
			{
				doc = workerClient.loadDocument(user, host, mysqlInstanceID,
						setID, mysqlIncrementalID);
			}
			catch (ServerException e)
			{
				errors
						.addError(
								messages[34],
								e.getMessage());
				handleErrors();
			}
			// Caches the new document with the IDs it was loaded for, which is what the comparison
			// above checks on the next call.
			sessionParams.setObject(messages[0], doc);
			sessionParams.setString(messages[17], mysqlInstanceID);
			sessionParams.setLong(messages[18], setID);
			sessionParams.setLong(messages[20],
					mysqlIncrementalID);
		}
		handleErrors();
	}

	@Override
	public void putTaskOptionsForTask(Task t) throws WebException
	{
		RestoreDBTask rt = (RestoreDBTask) t;
		// Copies the saved task's instance description, instance, incremental and set IDs into the
		// request params as strings for the option template.
		params.setString(messages[21],
				rt.getInstanceDescription() + "");
		params.setString(messages[32],
				rt.getMysqlInstanceID() + "");
		params.setString(messages[33],
				rt.getMysqlIncrementalID() + "");
		params.setString(messages[1], rt.getSetID() + "");
		putTimeIncrementalCreated();
		putEncryption(rt.getSetID());
	}

	@Override
	public void initTemplateForTask() throws WebException
	{
		// -1 is the default when the params lack a set ID; in that case the encryption lookup is
		// skipped.
		long tmpSetID = params.getLong(messages[1], -1);
		if (tmpSetID != -1)
		{
			this.putEncryption(tmpSetID);
		}
		this.putTimeIncrementalCreated();
	}

	private void putEncryption(long tmpSetID) throws WebException
	{
		try
		{
			// Looks up the set by primary key on this host. When the set uses encryption, two
			// template values are set to the same flag value.
			if (PeerClientFactory.getPeerClientFactory()
					.getSetPeerClient().doGetByPK(tmpSetID, host).isUsingEncryption())
			{
				data.getValues().put(messages[3],
						messages[4]);
				data.getValues().put(messages[6],
						messages[4]);
			}
		}
		catch (OMException e)
		{
			// A lookup failure is rethrown with the host name appended, while a missing set is
			// ignored and leaves the flags unset.
			throw new WebException(messages[5]
					+ host.getHostName() + "");
		}
		catch (OMNotFoundException ignore)
		{
		}
	}

	protected void putTimeIncrementalCreated() throws WebException
	{
		// All three IDs (set, instance and incremental) must be in the params. Without any one of
		// them, or when loading fails with a display error, the creation time is silently left out
		// of the template.
		if (!params.containsKey(messages[1])
				|| !params.containsKey(messages[32])
				|| !params.containsKey(messages[33]))
		{
			return;
		}
		validateSet(false);
		validateMYSQLInstance(false);
		validateMYSQLIncremental(false);
		try
		{
			loadMYSQLInstance();
			loadMYSQLIncremental();
			data.getValues().put(
					messages[36],
					mysqlIncremental.getIncremental()
							.getTimeIncrementalCreated());
		}
		catch (WebDisplayErrorException e)
		{
			return;
		}

	}

	@Override
	public String getTaskOptionTemplateName()
	{
		return messages[31];
	}

	@Override
	public void validateTaskIsPossible()
	{
		// NOOP
	}

	@Override
	public void setTask(Task task)
	{
		// The cast accepts only a RestoreDBTask. A task set here makes getTask skip building and
		// reuse it.
		this.task = (RestoreDBTask) task;
	}

	@Override
	protected boolean isDefaultSave()
	{
		return false;
	}

	@Override
	protected int[] getRequiredPermissions()
	{
		return RestoreDBTask.REQUIRED_PERMISSIONS;
	}
}

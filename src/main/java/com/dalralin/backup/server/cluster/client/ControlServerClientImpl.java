/*
 * Carries out control-server requests for users, agents and cluster nodes. Synchronous host tasks
 * follow one pattern: check permissions and host readiness, save a TaskRun, bind it to the task,
 * then run the task in the calling thread. Asynchronous variants instead pass the task to the
 * crontab client and return its id. Other methods authenticate a panel user over an agent socket,
 * push allow lists, expose the server key, test shared disk access across worker nodes, and read
 * or update configuration through system properties and PropertyConfigurator. Every message and
 * property key comes by index from a static table filled once when the class loads.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerConfig;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.monitor.ClusterMonitor;
import com.dalralin.backup.server.cluster.monitor.ClusterNodeStatus;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.ProtocolStream;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;
import com.dalralin.backup.server.properties.PropertyConfigurator;
import com.dalralin.backup.server.task.AsyncGetPartitionsListTask;
import com.dalralin.backup.server.task.EchoTestTask;
import com.dalralin.backup.server.task.GetPartitionsListTask;
import com.dalralin.backup.server.task.MYSQLDiscovoeryTask;
import com.dalralin.backup.server.task.SendServerAllowListTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.devicediscovery2.GetDeviceListTask;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtil;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebException;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

public class ControlServerClientImpl implements ControlServerClient {
	private static Logger logger = Logger.getLogger(ControlServerClientImpl.class.getName());

	/**
	 * Checks run before anything is saved: the user needs some permission on the host, and host
	 * init must be done. Either failure throws ServerException and leaves no TaskRun behind. A
	 * failed save is wrapped as WebException. The returned TaskRun is the same object the task
	 * reported into while it ran.
	 */
	@Override
	public TaskRun echoTest(User user, Host host) throws ServerException {
		TaskRun taskRun = null;
		Task task = null;
		if (user.hasAnyPermissionsOnHost(host) == false) {
			throw new ServerException(ControlServerClientImpl.stringTable[0]);
		}
		if (host.isHostInitDone() == false) {
			throw new ServerException(ControlServerClientImpl.stringTable[25]);
		}
		task = new EchoTestTask();
		taskRun = new TaskRun(host, task, task.getTaskDescription(), 2,
				ControlServerClientImpl.stringTable[5]);
		taskRun.setRunBy(user.getUsername());
		try {
			taskRun.save();
		} catch (OMException e) {
			throw new WebException(ControlServerClientImpl.stringTable[6], e);
		}
		// The task gets its TaskRun only after the save succeeds, so it never runs against an
		// unsaved record.
		task.setTaskRun(taskRun);
		task.run();
		return taskRun;
	}

	/**
	 * Follows the same check, save, bind and run order as echoTest. Host init failure uses a
	 * different message index, and a failed save is wrapped with a different one.
	 */
	@Override
	public TaskRun GetPartitionsList(User user, Host host) throws ServerException {
		TaskRun taskRun = null;
		Task task = null;
		if (user.hasAnyPermissionsOnHost(host) == false) {
			throw new ServerException(ControlServerClientImpl.stringTable[0]);
		}
		if (host.isHostInitDone() == false) {
			throw new ServerException(ControlServerClientImpl.stringTable[10]);
		}

		task = new GetPartitionsListTask();
		taskRun = new TaskRun(host, task, task.getTaskDescription(), 2,
				ControlServerClientImpl.stringTable[5]);
		taskRun.setRunBy(user.getUsername());
		try {
			taskRun.save();
		} catch (OMException e) {
			throw new WebException(ControlServerClientImpl.stringTable[9], e);
		}
		task.setTaskRun(taskRun);
		task.run();

		return taskRun;
	}

	/**
	 * Same pattern as GetPartitionsList, with the device list task. It uses the same message
	 * indexes for init and save failures.
	 */
	@Override
	public TaskRun GetDeviceList(User user, Host host) throws ServerException {
		TaskRun taskRun = null;
		Task task = null;
		if (user.hasAnyPermissionsOnHost(host) == false) {
			throw new ServerException(ControlServerClientImpl.stringTable[0]);
		}
		if (host.isHostInitDone() == false) {
			throw new ServerException(ControlServerClientImpl.stringTable[10]);
		}

		task = new GetDeviceListTask();
		taskRun = new TaskRun(host, task, task.getTaskDescription(), 2,
				ControlServerClientImpl.stringTable[5]);
		taskRun.setRunBy(user.getUsername());
		try {
			taskRun.save();
		} catch (OMException e) {
			throw new WebException(ControlServerClientImpl.stringTable[9], e);
		}
		task.setTaskRun(taskRun);
		task.run();

		return taskRun;
	}

	/**
	 * Delegates with a null alternate hostname.
	 */
	@Override
	public long spawnAsyncGetDeviceList(User user, Host host) throws ServerException {
		return spawnAsyncGetDeviceList(user, host, null);
	}

	/**
	 * Unlike the synchronous version, this checks only permissions, not host init, and builds no
	 * TaskRun. Scheduling is left to the crontab client, which also gets the username, and its id
	 * is returned.
	 */
	@Override
	public long spawnAsyncGetDeviceList(User user, Host host, String altHostname) throws ServerException {
		Task task = null;
		if (user.hasAnyPermissionsOnHost(host) == false) {
			throw new ServerException(ControlServerClientImpl.stringTable[0]);
		}

		task = new GetDeviceListTask();
		((GetDeviceListTask) task).setAltHostname(altHostname);
		return CrontabClientFactory.getCrontabClient().newTask(host, task, null, user.getUsername(), null);
	}

	@Override
	public long spawnAsyncGetPartitionsList(User user, Host host) throws ServerException {
		return spawnAsyncGetPartitionsList(user, host, null);
	}

	/**
	 * Uses AsyncGetPartitionsListTask, not the GetPartitionsListTask of the synchronous call, and
	 * passes the same arguments to the crontab client as spawnAsyncGetDeviceList.
	 */
	@Override
	public long spawnAsyncGetPartitionsList(User user, Host host, String altHostname) throws ServerException {
		Task task = null;
		if (user.hasAnyPermissionsOnHost(host) == false) {
			throw new ServerException(ControlServerClientImpl.stringTable[0]);
		}
		task = new AsyncGetPartitionsListTask();
		((AsyncGetPartitionsListTask) task).setAltHostname(altHostname);
		return CrontabClientFactory.getCrontabClient().newTask(host, task, null, user.getUsername(), null);
	}

	/**
	 * Requires the specific permission value 4 through hasPermissionsOnHost rather than any
	 * permission. The connection options go to the task constructor; otherwise it follows the same
	 * save, bind and run order as echoTest.
	 */
	@Override
	public TaskRun MYSQLDiscovery(User user, Host host, MYSQLInstance connectionOptions) throws ServerException {
		TaskRun taskRun = null;
		Task task = null;
		if (user.hasPermissionsOnHost(host, 4) == false) {
			throw new ServerException(ControlServerClientImpl.stringTable[0]);
		}
		if (host.isHostInitDone() == false) {
			throw new ServerException(ControlServerClientImpl.stringTable[7]);
		}
		task = new MYSQLDiscovoeryTask(connectionOptions);
		taskRun = new TaskRun(host, task, task.getTaskDescription(), 2,
				ControlServerClientImpl.stringTable[5]);
		taskRun.setRunBy(user.getUsername());
		try {
			taskRun.save();
		} catch (OMException e) {
			throw new WebException(ControlServerClientImpl.stringTable[6], e);
		}
		task.setTaskRun(taskRun);
		task.run();
		return taskRun;
	}

	/**
	 * Performs one request/reply exchange with the agent on the user's host and copies the result
	 * onto the passed CPUser, which is also returned. The user is changed only if the whole reply
	 * was read. CryptoException becomes ServerException, and other exceptions propagate unchanged.
	 * In both cases the socket is still disconnected.
	 */
	@Override
	public CPUser authorizeCPUser(CPUser user, String password) throws ServerException {
		String username = user.getUsername();
		Host host = user.getHost();
		boolean authOk = false;
		long status = -1;
		long uid = -1;
		long gid = -1;
		int numUserDirs = 0;
		CPUserDir[] userDirs = null;
		AgentSocket agent = null;
		try {
			agent = new AgentSocket(host);
			agent.setMonitorTimeout(10000);
			agent.requireVersion(65540L);
			ProtocolStream stream = new ProtocolStream(agent);
			stream.clearBuffer();
			// Request layout, in order: a command int, then the username and the password, each as
			// a byte count followed by the bytes. Both counts come from the same getBytes() call
			// style as the bytes written, so they match under the platform default charset.
			stream.writeInt(3790074094L);
			stream.writeInt(username.getBytes().length);
			stream.write(username.getBytes());
			stream.writeInt(password.getBytes().length);
			stream.write(password.getBytes());
			stream.sendBuffered();
			// The reply must be read in exactly this order: status, auth flag, uid, gid, directory
			// count, then the directory records.
			stream.receive();
			// Handle reply...
			status = stream.readInt();
			authOk = stream.readBoolean();
			uid = stream.readInt();
			gid = stream.readInt();
			// A count of zero or less skips the loop and yields an empty array, not null.
			numUserDirs = (int) stream.readInt();
			List<CPUserDir> dirList = new ArrayList<CPUserDir>();
			// Each directory record is four strings in the order dirroot, username, groupname,
			// dirpath.
			for (int i = 0; i < numUserDirs; i++) {
				String dirroot = stream.readString();
				String username2 = stream.readString();
				String groupname = stream.readString();
				String dirpath = stream.readString();
				dirList.add(new CPUserDir(dirroot, username2, groupname, dirpath));
			}
			userDirs = dirList.toArray(new CPUserDir[dirList.size()]);
			// Only the username and host are logged at info level. Status, uid and gid appear only
			// when debug is enabled.
			if (authOk) {
				logger.info(ControlServerClientImpl.stringTable[35] + username + ControlServerClientImpl.stringTable[39]
						+ host + ControlServerClientImpl.stringTable[37]);
				if (logger.isDebugEnabled()) {
					logger.debug(ControlServerClientImpl.stringTable[36] + status);
					logger.debug(ControlServerClientImpl.stringTable[33] + uid);
					logger.debug(ControlServerClientImpl.stringTable[38] + gid);
				}
			} else {
				logger.info(ControlServerClientImpl.stringTable[35] + username + ControlServerClientImpl.stringTable[39]
						+ host + ControlServerClientImpl.stringTable[34]);
			}
		} catch (CryptoException e) {
			throw new ServerException(e);
		} finally {
			// Disconnecting in finally closes the socket whether the reply was parsed or an
			// exception escaped.
			if (agent != null)
				agent.disconnect();
		}
		// Reached only after a full reply, so the authOk, uid and gid defaults set above never
		// reach the user.
		user.setAuthOK(authOk);
		user.setUid(uid);
		user.setGid(gid);
		user.setUserDirs(userDirs);
		return user;
	}

	/**
	 * Returns 0 without doing anything when the allow list is disabled. Otherwise it runs the task
	 * synchronously with no user check and no runBy. It returns 0 only if the TaskRun reports
	 * finished afterwards and throws otherwise. A failed save is wrapped as ServerException here.
	 */
	@Override
	public int sendServerAllowListToAgent(Host host) throws ServerException {
		if (BUServer.isAllowListEnabled() == false)
			return 0;
		Task task = null;
		TaskRun taskRun = null;
		task = new SendServerAllowListTask();
		taskRun = new TaskRun(host, task, task.getTaskDescription(), 2,
				ControlServerClientImpl.stringTable[5]);
		try {
			taskRun.save();
		} catch (OMException e) {
			throw new ServerException(ControlServerClientImpl.stringTable[22], e);
		}
		task.setTaskRun(taskRun);
		task.run();
		if (taskRun.isFinished()) {
			return 0;
		}
		throw new ServerException(ControlServerClientImpl.stringTable[21]);
	}
	
	/**
	 * Same as the single-argument version, except that the UUID goes to the task constructor.
	 */
	@Override
	public int sendServerAllowListToAgent(Host host, UUID UUIDHostIDString) throws ServerException {
		if (BUServer.isAllowListEnabled() == false)
			return 0;
		Task task = null;
		TaskRun taskRun = null;
		task = new SendServerAllowListTask(UUIDHostIDString);
		taskRun = new TaskRun(host, task, task.getTaskDescription(), 2,
				ControlServerClientImpl.stringTable[5]);
		try {
			taskRun.save();
		} catch (OMException e) {
			throw new ServerException(ControlServerClientImpl.stringTable[22], e);
		}
		task.setTaskRun(taskRun);
		task.run();
		if (taskRun.isFinished()) {
			return 0;
		}
		throw new ServerException(ControlServerClientImpl.stringTable[21]);
	}
	
	
	
	/**
	 * Returns the public half of CryptoUtil's key pair. A null error message is replaced by an
	 * empty string, so that string concatenation does not append the text "null".
	 */
	@Override
	public PublicKey getControlServerPublicKey() throws ServerException {
		try {
			KeyPair kp = CryptoUtil.getKeyPair();
			return kp.getPublic();
		} catch (CryptoException e) {
			String errorMessage = e.getMessage();
			if(errorMessage == null){
				errorMessage = "";
			}
			throw new ServerException(ControlServerClientImpl.stringTable[31] +errorMessage , e);
		}
	}
	
	
	@Override
	public String getControlServerServerAllowIP() throws ServerException {
		return ServerConfig.getConfiguredValue();
	}

	/**
	 * A CryptoException from encoding is wrapped the same way as in getControlServerPublicKey. A
	 * ServerException from that call passes through unchanged.
	 */
	@Override
	public String getControlServerPublicKeyAsString() throws ServerException {
		try {
			PublicKey publicKey = getControlServerPublicKey();
			String str = CryptoUtil.encodePublicKey(publicKey);
			return str;
		} catch (CryptoException e) {
			String errorMessage = e.getMessage();
			if(errorMessage == null){
				errorMessage = "";
			}
			throw new ServerException(ControlServerClientImpl.stringTable[31] +errorMessage , e);
		} 
	}

	/**
	 * On a local worker, only this process's access to the path is checked. Otherwise every worker
	 * node is tested in two passes over one record set: the first pass lists nodes that cannot see
	 * the path; the second has one node write a random token file that the others must read back.
	 * Any collected text makes the call throw with all of it; otherwise it returns 0.
	 */
	@Override
	public int testNativeDiskAccess(String path) throws ServerException {
		if (BUServer.isLocalWorker()) {
			WorkerServerClientImpl impl = new WorkerServerClientImpl();
			if (impl.isNativeDiskAccessible(path)) {
				return 0;
			}
			throw new ServerException(ControlServerClientImpl.stringTable[26]);
		}
		StringBuffer sb = new StringBuffer();

		// The token is a random long in base 36; for example 46655 becomes "zzz". Math.abs of
		// Long.MIN_VALUE stays negative, which gives a leading minus sign, but the token is only
		// written and compared as text.
		String testString = Long.toString(Math.abs(new Random().nextLong()), 36);
		String testFile = path + ControlServerClientImpl.stringTable[29];

		if (logger.isDebugEnabled())
			logger.debug(ControlServerClientImpl.stringTable[30] + testString);

		// One fetch from offset 0 with Integer.MAX_VALUE as the count returns all worker nodes in
		// a single page, and both loops iterate this same set.
		Records records = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(
				ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE);

		// Collect the worker nodes that cannot access the path natively.
		for (ClusterNode cn : (Iterable<ClusterNode>) records) {
			// A ServerException here leaves the node out of this pass; the second pass calls the
			// same client again and records any exception.
			try {
				WorkerServerClient workerclient = cn.getWorkerServerClient();
				if (workerclient.isNativeDiskAccessible(path) == false) {
					// The separator goes only before the second and later entries.
					if (sb.length() > 0) {
						sb.append(ControlServerClientImpl.stringTable[28]);
					}
					sb.append(cn.getHostName() + ""
							+ ControlServerClientImpl.stringTable[27]);
				}
			} catch (ServerException e) {
			}
		}

		ClusterNode cnTestDisk = null;

		// The first accessible node writes the test file, every other accessible node checks it.
		for (ClusterNode cn : (Iterable<ClusterNode>) records) {
			try {
				WorkerServerClient workerclient = cn.getWorkerServerClient();
				if (workerclient.isNativeDiskAccessible(path)) {
					// The first accessible node becomes the writer only if its write succeeds. If
					// the write throws, cnTestDisk stays null and the next accessible node tries.
					// When no node is accessible, nothing is written or deleted.
					if (cnTestDisk == null) {
						workerclient.writeTestFile(testFile, testString);
						cnTestDisk = cn;
					} else {
						// A failed check surfaces as an exception and is caught below, which adds
						// the node's hostname and the exception message to the report.
						workerclient.checkTestFile(testFile, testString);
					}
				}
			} catch (Exception e) {
				sb.append(cn.getHostName() + "" + e.getMessage() + "\n");
			}
		}
		try {
			// Only the writer deletes the file, and only after every other node has checked it.
			if (cnTestDisk != null) {
				cnTestDisk.getWorkerServerClient().deleteTestFile(testFile);
			}
		} catch (Exception e) {
			sb.append(cnTestDisk.getHostName() + "" + e.getMessage() + "\n");
		}

		if (sb.length() > 0) {
			throw new ServerException(sb.toString());
		}
		return 0;
	}

	@Override
	public ClusterNodeStatus getClusterNodeStatus(ClusterNode node) throws ServerException {
		return ClusterMonitor.getInstance().getNodeStatus(node);
	}

	/**
	 * Integer.getInteger falls back to 1167 when the property is unset or not a valid integer.
	 */
	@Override
	public int getSystemDefaultRemotePort() throws ServerException {
		return Integer.getInteger(ControlServerClientImpl.stringTable[8],
				1167).intValue();
	}
	/**
	 * Same lookup as the port, with a default of 120.
	 */
	@Override
	public int getSystemDefaultTimeout() throws ServerException {
		return Integer.getInteger(ControlServerClientImpl.stringTable[23], 120).intValue();
	}

	/**
	 * Returns null unless at least one enabled flag is exactly "true", ignoring case. HTTPS wins
	 * when both flags are set. The port is appended only when it differs from the scheme default:
	 * HTTPS on 8443 adds 8443, while HTTPS on 443 adds nothing.
	 */
	@Override
	public String getWebServerURL() throws ServerException {
		boolean httpEnabled = Boolean.getBoolean(ControlServerClientImpl.stringTable[16]);
		boolean httpsEnabled = Boolean.getBoolean(ControlServerClientImpl.stringTable[20]);
		if (!(httpEnabled || httpsEnabled)) {
			return null;
		}
		String hostname = System.getProperty(ControlServerClientImpl.stringTable[2]);
		String scheme;
		int port;
		int defaultPort;
		if (httpsEnabled) {
			scheme = ControlServerClientImpl.stringTable[14];
			port = Integer.getInteger(ControlServerClientImpl.stringTable[19]).intValue();
			defaultPort = 443;
		} else {
			scheme = ControlServerClientImpl.stringTable[18];
			port = Integer.getInteger(ControlServerClientImpl.stringTable[17]).intValue();
			defaultPort = 80;
		}
		scheme = scheme + ControlServerClientImpl.stringTable[15] + hostname;
		if (port != defaultPort) {
			scheme = scheme + "" + port;
		}
		return scheme;
	}

	/**
	 * When the named config is found, updateConfigOption fills the table with any errors and the
	 * table is returned. When it is not found, the table holds one entry keyed by the option name.
	 * The option key is the same property that requiredPropertiesMustBeSet checks first.
	 */
	@Override
	public Hashtable updateControlServerServerAllowIP(String hostname) throws ServerException {
		Hashtable errorList = new Hashtable<>();
		PropertyConfig pc = PropertyConfigurator
				.getPropertyConfig(ControlServerClientImpl.stringTable[11]);
		if (pc != null) {
			pc.updateConfigOption(ControlServerClientImpl.stringTable[3], hostname, errorList);
			return errorList;
		}
		errorList.put(ControlServerClientImpl.stringTable[3],
				ControlServerClientImpl.stringTable[12]);
		return errorList;
	}

	/**
	 * Same pattern as updateControlServerServerAllowIP. The key updated here is the hostname
	 * property that getWebServerURL and requiredPropertiesMustBeSet read.
	 */
	@Override
	public Hashtable updateWebServerHostName(String hostname) throws ServerException {
		Hashtable errorList = new Hashtable<>();
		PropertyConfig pc = PropertyConfigurator
				.getPropertyConfig(ControlServerClientImpl.stringTable[13]);
		if (pc != null) {
			pc.updateConfigOption(ControlServerClientImpl.stringTable[2], hostname, errorList);
			return errorList;
		}
		errorList.put(ControlServerClientImpl.stringTable[2],
				ControlServerClientImpl.stringTable[12]);
		return errorList;
	}

	/**
	 * Same pattern again. This key is checked by requiredPropertiesMustBeSet only while the allow
	 * list is enabled.
	 */
	@Override
	public Hashtable updateControlServerClusterServerAllowIP(String hostname) throws ServerException {
		Hashtable errorList = new Hashtable<>();
		PropertyConfig pc = PropertyConfigurator
				.getPropertyConfig(ControlServerClientImpl.stringTable[24]);
		if (pc != null) {
			pc.updateConfigOption(ControlServerClientImpl.stringTable[1], hostname, errorList);
			return errorList;
		}
		errorList.put(ControlServerClientImpl.stringTable[1],
				ControlServerClientImpl.stringTable[12]);
		return errorList;
	}

	/**
	 * Returns true at the first required property that is missing or blank after trimming. The
	 * allow list and web host keys are always required; the cluster allow list is required only
	 * when the allow list is enabled.
	 */
	@Override
	public boolean requiredPropertiesMustBeSet() throws ServerException {
		String allowlist = System.getProperty(ControlServerClientImpl.stringTable[3], null);
		if (allowlist == null || allowlist.trim().length() == 0) {
			return true;
		}

		String webServerHost = System.getProperty(ControlServerClientImpl.stringTable[2], null);
		if (webServerHost == null || webServerHost.trim().length() == 0) {
			return true;
		}

		if (BUServer.isAllowListEnabled()) {
			String cacallowlist = System.getProperty(ControlServerClientImpl.stringTable[1], null);
			if (cacallowlist == null || cacallowlist.trim().length() == 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ConfigOption getConfigOption(String configOpName, String optionName) throws ServerException,
			OMNotFoundException {
		return PropertyConfigurator.getConfigOption(configOpName, optionName);
	}

	/**
	 * Converts a stored whole-number percentage to a fraction: 25 gives 0.25, and an unset
	 * property gives 0.0.
	 */
	@Override
	public double getMinMaxFreeSpace() throws ServerException {
		return Long.getLong(ControlServerClientImpl.stringTable[32], 0L).longValue() / 100.0;
	}

	@Override
	public double getDefaultMaxFreeSpace() {
		// Same conversion, with a default of 5, so an unset property gives 0.05.
		return Long.getLong(ControlServerClientImpl.stringTable[4], 5L).longValue() / 100.0D;
	}

	/**
	 * Filled once in the static block. Each message and property key in the class is an index into
	 * it, so every index used must stay below the 40 slots built here.
	 */
	private static final String[] stringTable;
	static {
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "" };
		String[] strings = new String[40];
		// The loop runs for the 40 slots of strings, so the encoded array must hold at least that
		// many entries.
		for (int n = 0; n < strings.length; n++) {
			strings[n] = decode(encoded[n]);
		}
		stringTable = strings;
	}

	// Each character is XORed with a key that repeats every five characters.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int key;
			// The key is chosen by position modulo 5. For example, index 7 gives 7 % 5 = 2 and
			// uses key 111.
			switch (n % 5) {
			case 0:
				key = 91;
				break;
			case 1:
				key = 44;
				break;
			case 2:
				key = 111;
				break;
			case 3:
				key = 2;
				break;
			default:
				key = 109;
				break;
			}
			chars[n] = (char) (chars[n] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}
}

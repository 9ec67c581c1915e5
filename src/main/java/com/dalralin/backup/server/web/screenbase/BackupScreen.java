/*
 * Base for the backup web screens. It holds the objects a request works on (hosts, disks,
 * partitions, volumes, storage pools, users, scheduled tasks, cluster nodes, backup sets, MySQL
 * instances and incrementals), exposes them through the BackupContext accessors, and hands reading
 * and loading them to static helpers along with the current request. initialize from BaseScreen
 * must run before any of these helpers, because it sets the webRequest they receive and the
 * velocityContext used by the worker-server code. recycle puts every instance field back to its
 * starting value. connectWorkerServer gets a worker-server client, choosing a cluster node from
 * the objects already loaded when the server is multi-node or clustered, and checks the link with
 * an echo before returning the client.
 */
package com.dalralin.backup.server.web.screenbase;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.screens.common.ScreenCounter;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

public abstract class BackupScreen extends BaseScreen implements
		BackupContext {

	public static final String workerServerName;


	protected long pageIndex = -1L;
	protected long pageSize = -1L;
	protected Incremental incremental = null;
	protected MYSQLIncremental mysqlIncremental = null;
	protected String serverAddress = null;
	protected String clientName = null;
	protected String clientVersion = null;
	protected long volumeSize = -1;
	protected Set backupSet = null;
	protected Partition partition = null;
	protected Disk disk = null;
	protected BaseDevice device = null;
	protected Host host = null;
	protected String hostName = null;
	protected String storageDiskName = null;
	protected StorageDisk storageDisk;
	protected String volumeName = null;
	protected Volume volume = null;
	protected String storagePoolName = null;
	protected StoragePool storagePool = null;
	protected String userName = null;
	protected User currentUser = null;
	protected String taskName = null;
	protected ScheduledTask scheduledTask = null;
	protected String clusterNodeName = null;
	protected ClusterNode clusterNode = null;
	protected String mysqlInstanceName = null;
	protected MYSQLInstance mysqlInstance = null;
	public static int counter;
	/**
	 * Texts used by the worker-server code, by index: 0 is the echo payload, 1 to 4 are pieces of
	 * the error messages, and 5 is the Velocity key under which the chosen cluster node is
	 * published.
	 */
	private static final String[] messages;

	static {
		// Runs once when the class loads, so every screen shares the same decoded values.
		workerServerName = decode("");
		messages = new String[] {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
		};
	}
	  
	public BackupScreen() {
		super();
		boolean _recycleFlag = recycleFlag;
		if (ScreenCounter.count != 0) {
			recycleFlag = !_recycleFlag;
		}
	}

	/**
	 * BackupScreen and BaseScreen both reset their own fields in recycle, which starts by calling
	 * super.recycle.
	 */
	@Override
	public void recycle() throws Exception {
		boolean _recycleFlag = recycleFlag;
		super.recycle();
		
		
		// Each instance field gets back its declared initial value: null for objects and names, -1
		// for pageIndex, pageSize and volumeSize. A recycled screen therefore reads the same as a
		// new one. A field added to the class must be reset here too, or its value carries over to
		// the next use.
		pageIndex = -1L;
		pageSize = -1L;
		this.incremental = null;
		mysqlIncremental = null;
		this.serverAddress = null;
		this.clientName = null;
		this.clientVersion = null;
		this.backupSet = null;
		volumeSize = -1;
		this.partition = null;
		this.disk = null;
		this.device = null;
		this.host = null;
		this.hostName = null;
		this.storageDisk = null;
		this.storageDiskName = null;
		this.volumeName = null;
		this.volume = null;
		this.storagePool = null;
		this.storagePoolName = null;
		this.userName = null;
		this.currentUser = null;
		this.taskName = null;
		this.scheduledTask = null;
		this.clusterNodeName = null;
		this.clusterNode = null;
		this.mysqlInstanceName = null;
		this.mysqlInstance = null;
		if (_recycleFlag) {
			ScreenCounter.count++; 
		}
	}

	/**
	 * BaseScreen.initialize throws InvalidUserException when the request has no user, or when a CP
	 * user reaches a screen whose isCpUserAllowed returns false. Otherwise it stores the request,
	 * errors, parameters and Velocity context, and then puts the date format into the context.
	 */
	@Override
	protected void initialize(WebRequestContext mainContext)
			throws WebException, InvalidUserException {
		super.initialize(mainContext);
	}

	/**
	 * The BackupContext accessors below read and write the fields directly, with no checks. Until
	 * a setter or loader runs, and after recycle, the object getters return null and the numeric
	 * getters return -1.
	 */
	@Override
	public String getServerAddress() {
		return this.serverAddress;
	}

	@Override
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	@Override
	public String getClientName() {
		return this.clientName;
	}

	@Override
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	@Override
	public String getClientVersion() {
		return this.clientVersion;
	}

	@Override
	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	@Override
	public BaseDevice getDevice() {
		return this.device;
	}

	@Override
	public void setDevice(BaseDevice device) {
		this.device = device;
	}

	@Override
	public Host getHost() {
		return host;
	}

	@Override
	public void setHost(Host host) {
		this.host = host;
	}

	@Override
	public String getHostName() {
		return this.hostName;
	}

	@Override
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	@Override
	public Incremental getIncremental() {
		return incremental;
	}

	@Override
	public void setIncremental(Incremental incremental) {
		this.incremental = incremental;
	}

	@Override
	public long getPageIndex() {
		return pageIndex;
	}

	@Override
	public void setPageIndex(long pageIndex) {
		this.pageIndex = pageIndex;
	}

	@Override
	public Partition getPartition() {
		return this.partition;
	}

	@Override
	public void setPartition(Partition partition) {
		this.partition = partition;
	}

	@Override
	public Disk getDisk() {
		return this.disk;
	}

	@Override
	public void setDisk(Disk disk) {
		this.disk = disk;
	}

	@Override
	public Set getBackupSet() {
		return this.backupSet;
	}

	@Override
	public void setBackupSet(Set backupSet) {
		this.backupSet = backupSet;
	}

	@Override
	public long getVolumeSize() {
		return volumeSize;
	}

	@Override
	public void setVolumeSize(long volumeSize) {
		this.volumeSize = volumeSize;
	}

	@Override
	public StorageDisk getStorageDisk() {
		return storageDisk;
	}

	@Override
	public String getStorageDiskName() {
		return storageDiskName;
	}

	@Override
	public void setStorageDisk(StorageDisk storageDisk) {
		this.storageDisk = storageDisk;
	}

	@Override
	public void setStorageDiskName(String storageDiskName) {
		this.storageDiskName = storageDiskName;
	}

	@Override
	public Volume getVolume() {
		return volume;
	}

	@Override
	public void setVolume(Volume volume) {
		this.volume = volume;
	}

	@Override
	public String getVolumeName() {
		return this.volumeName;
	}

	@Override
	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}

	@Override
	public StoragePool getStoragePool() {
		return storagePool;
	}

	@Override
	public void setStoragePool(StoragePool storagePool) {
		this.storagePool = storagePool;
	}

	@Override
	public String getStoragePoolName() {
		return this.storagePoolName;
	}

	@Override
	public void setStoragePoolName(String storagePoolName) {
		this.storagePoolName = storagePoolName;
	}

	@Override
	public User getCurrentUser() {
		return currentUser;
	}

	@Override
	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	@Override
	public String getUserName() {
		return this.userName;
	}

	@Override
	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public ScheduledTask getScheduledTask() {
		return scheduledTask;
	}

	@Override
	public void setScheduledTask(ScheduledTask scheduledTask) {
		this.scheduledTask = scheduledTask;
	}

	@Override
	public String getTaskName() {
		return taskName;
	}

	@Override
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	@Override
	public ClusterNode getClusterNode() {
		return clusterNode;
	}

	@Override
	public void setClusterNode(ClusterNode clusterNode) {
		this.clusterNode = clusterNode;
	}

	@Override
	public String getClusterNodeName() {
		return clusterNodeName;
	}

	@Override
	public void setClusterNodeName(String clusterNodeName) {
		this.clusterNodeName = clusterNodeName;
	}

	@Override
	public MYSQLIncremental getMysqlIncremental() {
		return this.mysqlIncremental;
	}

	@Override
	public void setMysqlIncremental(MYSQLIncremental mysqlIncremental) {
		this.mysqlIncremental = mysqlIncremental;
	}

	@Override
	public long getPageSize() {
		return pageSize;
	}

	@Override
	public void setPageSize(long p) {
		pageSize = p;
	}

	@Override
	public MYSQLInstance getMysqlInstance() {
		return this.mysqlInstance;
	}

	@Override
	public void setMysqlInstance(MYSQLInstance mysqlInstance) {
		this.mysqlInstance = mysqlInstance;
	}

	@Override
	public String getMysqlInstanceName() {
		return this.mysqlInstanceName;
	}

	@Override
	public void setMysqlInstanceName(String mysqlInstanceName) {
		this.mysqlInstanceName = mysqlInstanceName;
	}

	
	  /**
	   * Each read...Param method passes the current webRequest and this screen to BackupScreenOps.
	   * webRequest is null before initialize and after recycle, so call these only in between. The
	   * lock flag is passed through unchanged.
	   */
	  protected void readHostParam(boolean lock) {
		com.dalralin.backup.server.web.support.BackupScreenOps.readHostParam(webRequest, this, lock);
	  }
	  
	  protected void readIncrementalParam(boolean lock) {
		com.dalralin.backup.server.web.support.BackupScreenOps.readIncrementalParam(webRequest, this, lock);
	  }
	  
	  protected void readMysqlIncrementalParam(boolean lock) {
		com.dalralin.backup.server.web.support.BackupScreenOps.readMysqlIncrementalParam(webRequest, this, lock);
	  }
	  
	  protected void readMysqlInstanceParam(boolean lock) {
		com.dalralin.backup.server.web.support.BackupScreenOps.readMysqlInstanceParam(webRequest, this, lock);
	  }
	  
	  protected void readPartitionParam(boolean lock) {
		com.dalralin.backup.server.web.support.BackupScreenOps.readPartitionParam(webRequest, this, lock);
	  }
	  
	  protected void readDiskParam(boolean lock) {
		com.dalralin.backup.server.web.support.BackupScreenOps.readDiskParam(webRequest, this, lock);
	  }
	  
	  protected void readDeviceParam(boolean lock) {
		com.dalralin.backup.server.web.support.BackupScreenOps.readDeviceParam(webRequest, this, lock);
	  }
	  
	  protected void readStorageDiskParam(boolean lock) {
		com.dalralin.backup.server.web.support.BackupScreenOps.readStorageDiskParam(webRequest, this, lock);
	  }

	  protected void readVolumeParam(boolean lock) {
		com.dalralin.backup.server.web.support.BackupScreenOps.readVolumeParam(webRequest, this, lock);
	  }

	  protected void readStoragePoolParam(boolean lock) {
		com.dalralin.backup.server.web.support.BackupScreenOps.readStoragePoolParam(webRequest, this, lock);
	  }

	  protected void readUserParam(boolean lock) {
		com.dalralin.backup.server.web.support.BackupScreenOps.readUserParam(webRequest, this, lock);
	  }
	 
	  protected void readScheduledTaskParam(boolean lock) {
		com.dalralin.backup.server.web.support.BackupScreenOps.readScheduledTaskParam(webRequest, this, lock);
	  }
		  
	  protected void readClusterNodeParam(boolean lock) {
		com.dalralin.backup.server.web.support.BackupScreenOps.readClusterNodeParam(webRequest, this, lock);
	  }
		  
	  protected void readSetParam(boolean lock) {
		com.dalralin.backup.server.web.support.BackupScreenOps.readSetParam(webRequest, this, lock);
	  }

	  /**
	   * Each load... method hands webRequest and this screen to BackupScreenActions. These helpers
	   * may throw WebDisplayErrorException, which callers can catch when a missing object is not
	   * fatal, as createWorkerServerClient does.
	   */
	  protected void loadHost() throws WebException, WebDisplayErrorException {
		com.dalralin.backup.server.web.support.BackupScreenActions.loadHost(webRequest, this);
	  }
	  

	  
	  protected void loadIncremental() throws WebException, WebDisplayErrorException {
		com.dalralin.backup.server.web.support.BackupScreenActions.loadIncremental(webRequest, this);
	  }
	  

	  
	  protected void loadMysqlIncremental() throws WebException, WebDisplayErrorException {
		com.dalralin.backup.server.web.support.BackupScreenActions.loadMysqlIncremental(webRequest, this);
	  }
	  

	  
	  protected void loadMysqlInstance() throws WebException, WebDisplayErrorException {
		com.dalralin.backup.server.web.support.BackupScreenActions.loadMysqlInstance(webRequest, this);
	  }
	  

	  
	  protected void loadPartition() throws WebException, WebDisplayErrorException {
		com.dalralin.backup.server.web.support.BackupScreenActions.loadPartition(webRequest, this);
	  }
	  

	  
	  protected void loadDisk() throws WebException, WebDisplayErrorException {
		com.dalralin.backup.server.web.support.BackupScreenActions.loadDisk(webRequest, this);
	  }
	  

	  
	  protected void loadDevice() throws WebException, WebDisplayErrorException {
		com.dalralin.backup.server.web.support.BackupScreenActions.loadDevice(webRequest, this);
	  }
	  

	  
	  protected void loadStorageDisk() throws WebException, WebDisplayErrorException {
		com.dalralin.backup.server.web.support.BackupScreenActions.loadStorageDisk(webRequest, this);
	  }

	  protected void loadVolume() throws WebException, WebDisplayErrorException {
		com.dalralin.backup.server.web.support.BackupScreenActions.loadVolume(webRequest, this);
	  }

	  protected void loadStoragePool() throws WebException, WebDisplayErrorException {
		com.dalralin.backup.server.web.support.BackupScreenActions.loadStoragePool(webRequest, this);
	  }
	 
	  protected void loadUser() throws WebException, WebDisplayErrorException {
		com.dalralin.backup.server.web.support.BackupScreenActions.loadUser(webRequest, this);
	  }
	  
	  
	  protected void loadScheduledTask() throws WebException, WebDisplayErrorException {
		com.dalralin.backup.server.web.support.BackupScreenActions.loadScheduledTask(webRequest, this);
	  }
	  
	  
	  protected void loadClusterNode() throws WebException, WebDisplayErrorException {
		com.dalralin.backup.server.web.support.BackupScreenActions.loadClusterNode(webRequest, this);
	  }

	  protected void loadSet() throws WebException, WebDisplayErrorException {
		com.dalralin.backup.server.web.support.BackupScreenActions.loadSet(webRequest, this);
	  }

	
	/**
	 * The client is returned only after the echo round trip succeeds, so callers get a worker
	 * server that has already answered once.
	 */
	protected WorkerServerClient connectWorkerServer() throws WebException {
		WorkerServerClient workerServer = null;
		workerServer = createWorkerServerClient();
		try { 
			// If an error occures at this point, we know its a server error.
			workerServer.echoTest(messages[0]);
		} catch (ServerException e) {
			// The error text is messages[1], then the WORKER_SERVER type, then messages[2]. The
			// ServerException is kept as the cause.
			throw new WebException(messages[1]
					+ ServerType.WORKER_SERVER + 
					messages[2], e);
		}
		return workerServer;
	}
	
	/**
	 * Two cases. On a multi-node or cluster server, the client comes from the resolved
	 * ClusterNode. Otherwise a WorkerServerClientImpl is built directly, without looking up a
	 * cluster node.
	 */
	private WorkerServerClient createWorkerServerClient() throws WebException{
		WorkerServerClient c = null;
		if (BUServer.isMultiNodeServer() || BUServer.isClusterServer()) {
			// A clusterNode set earlier, for example by the subclass, wins and skips the whole
			// search below.
			if (clusterNode == null) {
				
				// Sources are tried in a fixed order: the host's volume's storage pool, then the
				// storage disk, then the storage pool, then the request parameter. Each is used
				// only if its object is loaded and has a node. For example, with a loaded host
				// whose pool has no node and a storage disk that has one, the disk's node is
				// chosen.
				if ((host != null && host.getVolume().getStoragePool().getClusterNode() != null)) {
					clusterNode = host.getVolume().getStoragePool().getClusterNode();
				}
				else {
					if ((storageDisk != null && storageDisk.getClusterNode() != null)) {
						clusterNode = storageDisk.getClusterNode();
					}
					else {
						if ((storagePool != null && storagePool.getClusterNode() != null)) {
							clusterNode = storagePool.getClusterNode();
						}
						else {
							// Reading with lock set to false. The check on the next line reads the
							// clusterNodeName field, so it depends on this call having filled that
							// field.
							readClusterNodeParam(false);
							if (clusterNodeName != null) {
								try {
									// A WebDisplayErrorException from the load is dropped on
									// purpose, so that the null check below reports the missing
									// node as a WebException.
									loadClusterNode();
								}
								catch (WebDisplayErrorException e) { }
							}
						}


					}
				}
			}
			// Reached whenever no source gave a node. The message is messages[1] plus
			// WORKER_SERVER plus messages[3].
			if (clusterNode == null) {
				throw new WebException(messages[1]
					+ ServerType.WORKER_SERVER + 
					messages[3]);
			}
			// The chosen node is put into the Velocity context so templates can show which node
			// served the request. This happens before the client is fetched, so it is set even
			// when getWorkerServerClient fails.
			velocityContext.put(messages[5], clusterNode);
			try {
				c = clusterNode.getWorkerServerClient();
			} catch (ServerException e) {
				String msg = e.getMessage();
				// A null message from the exception is replaced by "" so the concatenation below
				// does not add the text "null".
				if (msg == null) {
					msg= "";
				}
				throw new WebException(messages[1]
					+ ServerType.WORKER_SERVER + messages[4] + msg, e);
			}
		}
		else {
			// Single-node mode. The new client is not checked here; connectWorkerServer's echo
			// does that.
			c = new WorkerServerClientImpl();
		}
		return c;
	}

	// XORs each character with a repeating five-character key
	static private String decode(String input) {
		char[] chars = input.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// The key character depends on the position modulo 5. Index 7 gives 7 % 5 = 2, for
			// instance, and uses the third key character. Since XOR undoes itself, decoding twice
			// gives back the input.
			switch (i % 5) {
				case 0: {
					chars[i] ^= 'C';
					break;
				}
				case 1: {
					chars[i] ^= '\u0019';
					break;
				}
				case 2: {
					chars[i] ^= 'I';
					break;
				}
				case 3: {
					chars[i] ^= 'D';
					break;
				}
				default: {
					chars[i] ^= 'B';
				}
			}
		}
		// intern returns the pooled String instance, so equal decoded texts share one object.
		return new String(chars).intern();
	}
}

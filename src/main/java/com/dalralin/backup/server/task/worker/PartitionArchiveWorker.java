package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.archive.FileArchiveOutputStreamWrapper;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodeRef;
import com.dalralin.backup.server.fs.FileTypeResolver;
import com.dalralin.backup.server.fs.SnapshotReader;
import com.dalralin.backup.server.fs.FileSource.FileContentRef;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PartitionArchiveWorker extends TaskWorker {
	private static Logger log = Logger.getLogger(PartitionArchiveWorker.class
			.getName());
	protected Host host;
	protected Set backupSet;
	protected Incremental incremental;
	protected FileArchiveOutputStreamWrapper archiveStream;
	protected Boolean lastFinishedOnly;
	protected Boolean resumeFlag;
	protected String restorePath;
	protected List includedPaths = null;
	protected List excludedPaths = null;
	protected List forcedPaths = null;
	protected transient Map partitionPaths = new HashMap();
	protected transient Map partitionDepths = new HashMap();
	protected transient java.util.Set processedPartitions = new HashSet();
	protected transient Map partitionIncrementals = new HashMap();
	protected transient List visitedPaths = new ArrayList();
	private static final String[] strings;

	public PartitionArchiveWorker(TaskSignal paramTaskSignal,
			TaskRun paramTaskRun, Host paramHost, Set paramSet,
			Incremental paramIncremental) {
		this(paramTaskSignal, paramTaskRun, paramHost, paramSet,
				paramIncremental, null);
	}

	public PartitionArchiveWorker(TaskSignal paramTaskSignal,
			TaskRun paramTaskRun, Host paramHost, Set paramSet,
			Incremental paramIncremental,
			FileArchiveOutputStreamWrapper paramFileArchiveOutputStreamWrapper) {
		super(paramTaskSignal, paramTaskRun);
		this.host = paramHost;
		this.backupSet = paramSet;
		this.incremental = paramIncremental;
		this.archiveStream = paramFileArchiveOutputStreamWrapper;
	}

	public PartitionArchiveWorker(Host paramHost, Set paramSet,
			Incremental paramIncremental,
			FileArchiveOutputStreamWrapper paramFileArchiveOutputStreamWrapper) {
		this(null, null, paramHost, paramSet, paramIncremental,
				paramFileArchiveOutputStreamWrapper);
	}

	public Host getHost() {
		return this.host;
	}

	public void setHost(Host paramHost) {
		this.host = paramHost;
	}

	public String getRestorePath() {
		return this.restorePath;
	}

	public void setRestorePath(String paramString) {
		this.restorePath = paramString;
	}

	public Set getBackupSet() {
		return this.backupSet;
	}

	public void setBackupSet(Set paramSet) {
		this.backupSet = paramSet;
	}

	public Incremental getIncremental() {
		return this.incremental;
	}

	public void setIncremental(Incremental paramIncremental) {
		this.incremental = paramIncremental;
	}

	public Boolean getResumeFlag() {
		return this.resumeFlag;
	}

	public void setResumeFlag(Boolean paramBoolean) {
		this.resumeFlag = paramBoolean;
	}

	public List getIncludedPaths() {
		return this.includedPaths;
	}

	public List getExcludedPaths() {
		return this.excludedPaths;
	}

	public List getForcedPaths() {
		return this.forcedPaths;
	}

	public Boolean getLastFinishedOnly() {
		return this.lastFinishedOnly;
	}

	public void setLastFinishedOnly(Boolean paramBoolean) {
		this.lastFinishedOnly = paramBoolean;
	}

	public void setArchiveStream(
			FileArchiveOutputStreamWrapper paramFileArchiveOutputStreamWrapper) {
		this.archiveStream = paramFileArchiveOutputStreamWrapper;
	}

	public void setPaths(List paramList1, List paramList2, List paramList3)
			throws ServerException {
		this.includedPaths = paramList1;
		this.excludedPaths = paramList2;
		this.forcedPaths = paramList3;
	}

	public Date getLatestIncrementalTime() throws ServerException {
		int i = TaskWorker.flag;
		if ((this.includedPaths == null) || (this.excludedPaths == null)
				|| (this.forcedPaths == null))
			throw new ServerException(strings[0]);
		Date localDate = null;
		Iterator localIterator = this.partitionIncrementals.values().iterator();
		while (localIterator.hasNext()) {
			Incremental localIncremental = (Incremental) localIterator.next();
			if (localDate == null) {
				localDate = localIncremental.getTimeIncrementalCreated();
			} else if (localIncremental.getTimeIncrementalCreated().compareTo(
					localDate) == 1)
				localDate = localIncremental.getTimeIncrementalCreated();
			if (i != 0)
				break;
		}
		return localDate;
	}

	protected List nextPartitionBatch() {
		int i = TaskWorker.flag;
		ArrayList localArrayList = new ArrayList();
		HashMap localHashMap = new HashMap();
		Iterator localIterator1 = this.partitionDepths.keySet().iterator();
		while (localIterator1.hasNext()) {
			Partition localPartition = (Partition) localIterator1.next();
			if (this.processedPartitions.contains(localPartition))
				continue;
			Integer localInteger = Integer.valueOf(((String[]) this.partitionDepths
					.get(localPartition)).length);
			if (localHashMap.get(localInteger) == null)
				localHashMap.put(localInteger, new HashSet());
			((java.util.Set) localHashMap.get(localInteger))
					.add(localPartition);
			if (i != 0)
				break;
		}
		Iterator localIterator2 = localHashMap.keySet().iterator();
		while (localIterator2.hasNext()) {
			Integer localInteger = (Integer) localIterator2.next();
			localArrayList.addAll((Collection) localHashMap.get(localInteger));
			if (i != 0)
				break;
		}
		return localArrayList;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		int i = TaskWorker.flag;
		collectPaths();
		loadIncrementals();
		if (this.processedPartitions == null)
			this.processedPartitions = new HashSet();
		List localList = nextPartitionBatch();
		if (this.lastFinishedOnly.booleanValue())
			log(strings[12]);
		while (!localList.isEmpty()) {
			for (Partition localPartition : (List<Partition>) localList) {
				archivePartition(localPartition);
				this.processedPartitions.add(localPartition);
				if (i != 0)
					break;
			}
			localList = nextPartitionBatch();
			if (i != 0)
				return;
		}
	}

	protected void checkInterrupt() throws InterruptedException {
		if (this.signal != null)
			this.signal.checkInterrupt();
	}

	protected void log(String paramString) {
		if (this.run != null) {
			log.info(new TaskLog4JMsg(this.run.getTaskRunID(), paramString));
			if (TaskWorker.flag == 0)
				return;
		}
		log.info(paramString);
	}

	protected Incremental resolveIncremental(Partition paramPartition)
			throws ServerException {
		if (this.lastFinishedOnly.booleanValue()) {
			return getLastIncremental(paramPartition);
		}
		return findBaseIncremental(paramPartition, this.incremental);
	}

	protected void archivePartition(Partition paramPartition)
			throws ServerException, InterruptedException {
		int i = TaskWorker.flag;
		checkInterrupt();
		if ((this.partitionPaths.get(paramPartition) == null)
				|| (((List) this.partitionPaths.get(paramPartition)).isEmpty()))
			return;
		log(strings[6] + paramPartition.getDevicePath());

		Incremental localIncremental = (Incremental) this.partitionIncrementals
				.get(paramPartition);
		checkInterrupt();
		SnapshotReader localSnapshotReader;
		try {
			localSnapshotReader = new SnapshotReader(this.host, this.backupSet,
					paramPartition, localIncremental);
			if (this.restorePath != null)
				localSnapshotReader.setPassword(this.restorePath);
			localSnapshotReader.open();
		} catch (ServerException localServerException2) {
			log.error(strings[7], localServerException2);
			throw localServerException2;
		}
		for (String str2 : (List<String>) this.partitionPaths.get(paramPartition)) {
			checkInterrupt();
			log(strings[5] + str2);

			String str1 = null;

			if (!paramPartition.getDeviceMountPoint().equals(""))
				str1 = str2.replace(paramPartition.getDeviceMountPoint()
						.replaceAll(strings[2], ""), "");
			else {
				str1 = str2;
			}
			String str3 = trimPath(str2);
			String str4 = trimPath(str1);
			try {
				archivePath(str4, str3, localSnapshotReader);
			} catch (ServerException localServerException3) {
				log.error(localServerException3.getMessage(),
						localServerException3);
			}
			if (i != 0)
				break;
		}
		localSnapshotReader.close();
	}

	protected String trimPath(String paramString) {
		if (paramString.matches(strings[4]))
			paramString = paramString.substring(2, paramString.length());
		if (paramString.startsWith(""))
			paramString = paramString.substring(1, paramString.length());
		if (paramString.endsWith(""))
			paramString = paramString.substring(0, paramString.length() - 1);
		return paramString;
	}

	protected FsEntry createEntry(Inode paramInode,
			SnapshotReader paramSnapshotReader) throws ServerException {
		int i = FileTypeResolver.getFileType(paramInode);
		switch (i) {
		case 16384:
			return paramSnapshotReader.getDirectory(paramInode);
		case 32768:
			return paramSnapshotReader.getRegularFile(paramInode);
		case 40960:
			return paramSnapshotReader.getSpecialFile(paramInode);
		}
		return null;
	}

	protected void archivePath(String paramString1, String paramString2,
			SnapshotReader paramSnapshotReader) throws ServerException,
			InterruptedException {
		int j = TaskWorker.flag;
		if (paramString1.equals(""))
			paramString1 = "";
		InodeRef localInodeRef = paramSnapshotReader.resolvePath(paramString1);
		checkInterrupt();
		if (localInodeRef == null) {
			if (!paramString2.startsWith(""))
				paramString2 = "" + paramString2;
			Partition localPartition = findPartitionForPath(paramString2);
			if ((localPartition != null)
					&& (!(localPartition.equals(paramSnapshotReader
							.getPartition())))) {
				if (this.partitionPaths.get(localPartition) == null)
					this.partitionPaths.put(localPartition, new ArrayList());
				((List) this.partitionPaths.get(localPartition))
						.add(paramString2);
				return;
			}
			throw new ServerException(strings[16] + paramString2);
		}
		checkInterrupt();
		Inode localInode = paramSnapshotReader.getAttributes(localInodeRef);
		int i = FileTypeResolver.getFileType(localInode);
		boolean k = true;
		if ((i == 16384) && (this.visitedPaths.contains(paramString2))) {
			java.util.Map localMap = paramSnapshotReader.getDirectory(
					localInode).getEntries();
			java.util.Set localSet = localMap.keySet();
			Iterator localIterator = localSet.iterator();
			while (localIterator.hasNext()) {
				String str = (String) localIterator.next();
				if ((str.equals("")) || (str.equals(strings[17])))
					continue;
				String childPath = paramString1.equals("") ? str : paramString1
						+ "" + str;
				String childArchivePath = paramString2 + "" + str;
				this.visitedPaths.add(childArchivePath);
				archivePath(childPath, childArchivePath, paramSnapshotReader);
				this.visitedPaths.remove(childArchivePath);
				if (j != 0)
					break;
			}
		}
		checkInterrupt();
		if ((i != 16384) || (k)) {
			FileContentRef localFileContentRef = null;
			if (i == 32768)
				localFileContentRef = paramSnapshotReader
						.getContentRef(localInode);
			FsEntry localFsEntry = createEntry(localInode, paramSnapshotReader);
			this.archiveStream.write(paramString2, localInode, localFsEntry,
					localFileContentRef);
		}
	}

	protected void loadPartitions() throws ServerException {
		int i = TaskWorker.flag;
		if (this.partitionDepths == null)
			this.partitionDepths = new HashMap();
		Records localRecords = null;
		try {
			localRecords = PeerClientFactory.getPeerClientFactory()
					.getPartitionPeerClient()
					.doGetAllHost(this.host, 0, Integer.MAX_VALUE);
		} catch (OMException localOMException) {
			throw new ServerException(strings[3], localOMException);
		}
		catch(OMNotFoundException localException){
			throw new ServerException(strings[1]);
		}
		this.partitionDepths = new HashMap();
		Iterator localIterator = ((Iterable<Partition>) localRecords).iterator();
		while (localIterator.hasNext()) {
			Partition localPartition = (Partition) localIterator.next();
			String str = localPartition.getDeviceMountPoint().replaceAll(
					strings[2], "");
			if (str.equals(""))
				continue;
			if (str.endsWith(""))
				str = str.substring(0, str.length() - 1);
			this.partitionDepths.put(localPartition, str.split(""));
			if (i != 0)
				break;
		}
	}

	protected Partition findPartitionForPath(String paramString) {
		int i = TaskWorker.flag;
		Partition localPartition = null;
		int j = 0;
		Iterator localIterator = this.partitionDepths.keySet().iterator();
		while (localIterator.hasNext()) {
			Partition localPartition2 = (Partition) localIterator.next();
			String[] arrayOfString = (String[]) this.partitionDepths
					.get(localPartition2);
			String str = localPartition2.getDeviceMountPoint().replaceAll(
					strings[2], "");
			if ((paramString.startsWith(str))
					&& (arrayOfString.length > j)) {
				j = arrayOfString.length;
				localPartition = localPartition2;
			}
			if (i != 0) {
				return localPartition;
			}
		}
		return localPartition;
	}

	protected void assignPath(String paramString) throws ServerException {
		Partition localPartition = findPartitionForPath(paramString);
		if (localPartition == null) {
			throw new ServerException(strings[8] + paramString);
		}
		if (this.partitionPaths.get(localPartition) == null)
			this.partitionPaths.put(localPartition, new ArrayList());
		((List) this.partitionPaths.get(localPartition)).add(paramString);
	}

	protected void collectPaths() throws ServerException {
		int i = TaskWorker.flag;
		loadPartitions();
		if (this.partitionPaths == null)
			this.partitionPaths = new HashMap();
		if (this.visitedPaths == null)
			this.visitedPaths = new ArrayList();
		String str2;
		Iterator localIterator = this.includedPaths.iterator();
		while (localIterator.hasNext()) {
			str2 = (String) localIterator.next();

			assignPath(str2);
			this.visitedPaths.add(trimPath(str2));
			if (i != 0)
				break;
		}
		localIterator = this.excludedPaths.iterator();
		while (localIterator.hasNext()) {
			str2 = (String) localIterator.next();

			assignPath(str2);
			if (i != 0)
				break;
		}
		localIterator = this.forcedPaths.iterator();
		while (localIterator.hasNext()) {
			str2 = (String) localIterator.next();

			assignPath(str2);
			if (i != 0)
				break;
		}
	}

	protected void loadIncrementals() throws ServerException {
		int i = TaskWorker.flag;
		Iterator localIterator = this.partitionPaths.keySet().iterator();
		while (localIterator.hasNext()) {
			Partition localPartition = (Partition) localIterator.next();
			Incremental localIncremental = resolveIncremental(localPartition);
			this.partitionIncrementals.put(localPartition, localIncremental);
			if (i != 0)
				break;
		}
	}

	protected Incremental getLastIncremental(Partition paramPartition)
			throws ServerException {
		Incremental localIncremental = null;
		try {
            localIncremental = PeerClientFactory.getPeerClientFactory()
				.getIncrementalPeerClient()
				.doGetLastFinishedSetPartition(this.backupSet, paramPartition);
        } catch (OMException localOMException) {
            throw new ServerException(strings[13] + paramPartition.getDevicePath() + "", localOMException);
        } catch (OMNotFoundException e) {
            throw new ServerException(strings[15] + paramPartition.getDevicePath() + strings[14]);
        }
		return localIncremental;
	}

	protected Incremental findBaseIncremental(Partition paramPartition,
			Incremental paramIncremental) throws ServerException {
		if (paramIncremental.getDevice().equals(paramPartition)) {
			return paramIncremental;
		}
		Incremental localIncremental = null;
		try {
			localIncremental = PeerClientFactory
					.getPeerClientFactory()
					.getIncrementalPeerClient()
					.doGetBySetBaseDeviceIncrementalID(this.backupSet,
							paramPartition, paramIncremental.getIncrementalID());
		} catch (OMException localOMException) {
			throw new ServerException(strings[10], localOMException);
		} catch (OMNotFoundException e){
		    throw new ServerException(strings[9]+paramIncremental.getIncrementalID()+strings[11]+paramPartition.getDevicePath()+"");
		}
		return localIncremental;
	}

	// Decodes the message table: each character is XORed with a five-value key.
	static
	{
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[18];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 36;
					break;
				case 1:
					key = 89;
					break;
				case 2:
					key = 109;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 60;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
	}
}

/*
 * Archives selected paths from a host's backup snapshots into an archive stream, one partition at
 * a time. collectPaths loads the host's partitions and assigns each included, excluded and forced
 * path to the partition whose mount point is the deepest matching prefix. loadIncrementals then
 * picks one incremental per partition. doWork repeatedly takes the unprocessed partitions, opens a
 * SnapshotReader on each and walks its queued paths, writing resolved entries to archiveStream; a
 * path that does not resolve is queued under the other partition that owns it. setPaths,
 * setLastFinishedOnly and an archive stream must all be supplied before doWork, since the shared
 * maps are filled from them in that order.
 */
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
	/**
	 * Host whose partitions are listed and read; also passed to each SnapshotReader.
	 */
	protected Host host;
	protected Set backupSet;
	protected Incremental incremental;
	protected FileArchiveOutputStreamWrapper archiveStream;
	/**
	 * Unboxed without a null check in doWork and resolveIncremental, so it must be set before work
	 * starts; true selects each partition's last finished incremental instead of one derived from
	 * the selected incremental.
	 */
	protected Boolean lastFinishedOnly;
	protected Boolean resumeFlag;
	/**
	 * When non-null, handed to SnapshotReader.setPassword before the reader is opened.
	 */
	protected String restorePath;
	protected List includedPaths = null;
	protected List excludedPaths = null;
	protected List forcedPaths = null;
	/**
	 * Partition to the List of full paths to archive from it; filled by assignPath and extended
	 * during traversal when a path crosses into another partition. Being transient, it is
	 * re-created in collectPaths if null.
	 */
	protected transient Map partitionPaths = new HashMap();
	/**
	 * Partition to its normalized mount point split into segments; the segment count is the depth
	 * used for longest-prefix matching and batching.
	 */
	protected transient Map partitionDepths = new HashMap();
	/**
	 * Partitions already passed to archivePartition, so nextPartitionBatch does not return them
	 * again.
	 */
	protected transient java.util.Set processedPartitions = new HashSet();
	/**
	 * Partition to the incremental whose snapshot is read for it.
	 */
	protected transient Map partitionIncrementals = new HashMap();
	/**
	 * Full paths whose directories are descended into; included paths are added trimmed, and child
	 * paths are pushed before recursing and removed afterwards.
	 */
	protected transient List visitedPaths = new ArrayList();
	/**
	 * Message texts indexed by number, filled by the static initializer at the end of the class.
	 */
	private static final String[] strings;

	public PartitionArchiveWorker(TaskSignal taskSignal,
			TaskRun taskRun, Host sourceHost, Set set,
			Incremental selectedIncremental) {
		this(taskSignal, taskRun, sourceHost, set,
				selectedIncremental, null);
	}

	public PartitionArchiveWorker(TaskSignal taskSignal,
			TaskRun taskRun, Host sourceHost, Set set,
			Incremental selectedIncremental,
			FileArchiveOutputStreamWrapper stream) {
		super(taskSignal, taskRun);
		this.host = sourceHost;
		this.backupSet = set;
		this.incremental = selectedIncremental;
		this.archiveStream = stream;
	}

	/**
	 * Builds a worker with no signal or task run; checkInterrupt then does nothing and log falls
	 * back to plain logging.
	 */
	public PartitionArchiveWorker(Host sourceHost, Set set,
			Incremental selectedIncremental,
			FileArchiveOutputStreamWrapper stream) {
		this(null, null, sourceHost, set, selectedIncremental,
				stream);
	}

	public Host getHost() {
		return this.host;
	}

	public void setHost(Host sourceHost) {
		this.host = sourceHost;
	}

	public String getRestorePath() {
		return this.restorePath;
	}

	public void setRestorePath(String path) {
		this.restorePath = path;
	}

	public Set getBackupSet() {
		return this.backupSet;
	}

	public void setBackupSet(Set set) {
		this.backupSet = set;
	}

	public Incremental getIncremental() {
		return this.incremental;
	}

	public void setIncremental(Incremental selectedIncremental) {
		this.incremental = selectedIncremental;
	}

	public Boolean getResumeFlag() {
		return this.resumeFlag;
	}

	public void setResumeFlag(Boolean resume) {
		this.resumeFlag = resume;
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

	public void setLastFinishedOnly(Boolean finishedOnly) {
		this.lastFinishedOnly = finishedOnly;
	}

	public void setArchiveStream(
			FileArchiveOutputStreamWrapper stream) {
		this.archiveStream = stream;
	}

	public void setPaths(List included, List excluded, List forced)
			throws ServerException {
		this.includedPaths = included;
		this.excludedPaths = excluded;
		this.forcedPaths = forced;
	}

	/**
	 * Returns the newest creation time among the incrementals loaded per partition, or null when
	 * none are loaded; throws if any of the three path lists was never set.
	 */
	public Date getLatestIncrementalTime() throws ServerException {
		int i = TaskWorker.flag;
		if ((this.includedPaths == null) || (this.excludedPaths == null)
				|| (this.forcedPaths == null))
			throw new ServerException(strings[0]);
		Date latest = null;
		Iterator it = this.partitionIncrementals.values().iterator();
		while (it.hasNext()) {
			Incremental candidate = (Incremental) it.next();
			if (latest == null) {
				latest = candidate.getTimeIncrementalCreated();
			} else if (candidate.getTimeIncrementalCreated().compareTo(
					latest) == 1)
				latest = candidate.getTimeIncrementalCreated();
			if (i != 0)
				break;
		}
		return latest;
	}

	/**
	 * Groups every unprocessed partition in partitionDepths by mount-point depth, then
	 * concatenates all groups into one list, so the batch holds all remaining partitions. The list
	 * is empty once every known partition has been processed, which ends the loop in doWork.
	 */
	protected List nextPartitionBatch() {
		int i = TaskWorker.flag;
		ArrayList batch = new ArrayList();
		HashMap partitionsByDepth = new HashMap();
		Iterator partitions = this.partitionDepths.keySet().iterator();
		while (partitions.hasNext()) {
			Partition partition = (Partition) partitions.next();
			if (this.processedPartitions.contains(partition))
				continue;
			Integer depth = Integer.valueOf(((String[]) this.partitionDepths
					.get(partition)).length);
			if (partitionsByDepth.get(depth) == null)
				partitionsByDepth.put(depth, new HashSet());
			((java.util.Set) partitionsByDepth.get(depth))
					.add(partition);
			if (i != 0)
				break;
		}
		Iterator depths = partitionsByDepth.keySet().iterator();
		while (depths.hasNext()) {
			Integer depth = (Integer) depths.next();
			batch.addAll((Collection) partitionsByDepth.get(depth));
			if (i != 0)
				break;
		}
		return batch;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		int i = TaskWorker.flag;
		// Paths must be assigned to partitions before incrementals are loaded, because
		// loadIncrementals only visits partitions that have paths.
		collectPaths();
		loadIncrementals();
		if (this.processedPartitions == null)
			this.processedPartitions = new HashSet();
		List batch = nextPartitionBatch();
		if (this.lastFinishedOnly.booleanValue())
			log(strings[12]);
		// archivePath can queue paths for other partitions, so a fresh batch is fetched after each
		// pass until nothing unprocessed remains.
		while (!batch.isEmpty()) {
			for (Partition partition : (List<Partition>) batch) {
				archivePartition(partition);
				// Marked after archiving, including partitions that had no paths and returned
				// early.
				this.processedPartitions.add(partition);
				if (i != 0)
					break;
			}
			batch = nextPartitionBatch();
			if (i != 0)
				return;
		}
	}

	protected void checkInterrupt() throws InterruptedException {
		if (this.signal != null)
			this.signal.checkInterrupt();
	}

	protected void log(String message) {
		// With a task run, the message is tagged with its run ID so it can be tied to that run.
		if (this.run != null) {
			log.info(new TaskLog4JMsg(this.run.getTaskRunID(), message));
			if (TaskWorker.flag == 0)
				return;
		}
		log.info(message);
	}

	/**
	 * In last-finished mode the newest finished incremental of the partition is used; otherwise
	 * the incremental is derived from the selected one.
	 */
	protected Incremental resolveIncremental(Partition partition)
			throws ServerException {
		if (this.lastFinishedOnly.booleanValue()) {
			return getLastIncremental(partition);
		}
		return findBaseIncremental(partition, this.incremental);
	}

	protected void archivePartition(Partition partition)
			throws ServerException, InterruptedException {
		int i = TaskWorker.flag;
		checkInterrupt();
		// Partitions known from the host listing but holding no queued paths are skipped without
		// opening a reader.
		if ((this.partitionPaths.get(partition) == null)
				|| (((List) this.partitionPaths.get(partition)).isEmpty()))
			return;
		log(strings[6] + partition.getDevicePath());

		Incremental partitionIncremental = (Incremental) this.partitionIncrementals
				.get(partition);
		// Partitions reached only through traversal have no incremental loaded yet, so one is
		// resolved and cached here.
		if (partitionIncremental == null) {
			// a path crossed into this partition after the incrementals were loaded
			partitionIncremental = resolveIncremental(partition);
			this.partitionIncrementals.put(partition, partitionIncremental);
		}
		checkInterrupt();
		SnapshotReader reader;
		try {
			reader = new SnapshotReader(this.host, this.backupSet,
					partition, partitionIncremental);
			if (this.restorePath != null)
				reader.setPassword(this.restorePath);
			// Open failures are logged and rethrown, stopping doWork for all remaining partitions.
			reader.open();
		} catch (ServerException e) {
			log.error(strings[7], e);
			throw e;
		}
		for (String fullPath : (List<String>) this.partitionPaths.get(partition)) {
			checkInterrupt();
			log(strings[5] + fullPath);

			String relativePath = null;

			// For a mounted partition the normalized mount point is removed from the full path,
			// giving a path relative to the partition root that the reader can resolve; with an
			// empty mount point the full path is used as is.
			if (!partition.getDeviceMountPoint().equals(""))
				relativePath = fullPath.replace(partition.getDeviceMountPoint()
						.replaceAll(strings[2], ""), "");
			else {
				relativePath = fullPath;
			}
			String trimmedFullPath = trimPath(fullPath);
			String trimmedRelativePath = trimPath(relativePath);
			// Errors for a single path are logged and the loop continues, so one unreadable path
			// does not abort the rest of the partition.
			try {
				archivePath(trimmedRelativePath, trimmedFullPath, reader);
			} catch (ServerException e) {
				log.error(e.getMessage(),
						e);
			}
			if (i != 0)
				break;
		}
		reader.close();
	}

	/**
	 * Normalizes a path by dropping a two-character prefix when it matches the pattern in the
	 * message table, then trimming a leading and a trailing character under the checks below.
	 */
	protected String trimPath(String path) {
		if (path.matches(strings[4]))
			path = path.substring(2, path.length());
		if (path.startsWith(""))
			path = path.substring(1, path.length());
		if (path.endsWith(""))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	/**
	 * Maps the resolver's type code to the reader call for that kind of entry: 16384 for
	 * directories, 32768 for regular files, 40960 for special files. Any other code yields null,
	 * and the null entry is still written by archivePath.
	 */
	protected FsEntry createEntry(Inode inode,
			SnapshotReader reader) throws ServerException {
		int i = FileTypeResolver.getFileType(inode);
		switch (i) {
		case 16384:
			return reader.getDirectory(inode);
		case 32768:
			return reader.getRegularFile(inode);
		case 40960:
			return reader.getSpecialFile(inode);
		}
		return null;
	}

	protected void archivePath(String relativePath, String fullPath,
			SnapshotReader reader) throws ServerException,
			InterruptedException {
		int j = TaskWorker.flag;
		if (relativePath.equals(""))
			relativePath = "";
		// A null InodeRef means the path does not exist inside this partition's snapshot.
		InodeRef inodeRef = reader.resolvePath(relativePath);
		checkInterrupt();
		if (inodeRef == null) {
			if (!fullPath.startsWith(""))
				fullPath = "" + fullPath;
			// The path may lie under another mount point; if a different partition owns it, the
			// path is queued there and archived when that partition's batch runs. Only when no
			// other partition matches is an error thrown.
			Partition partition = findPartitionForPath(fullPath);
			if ((partition != null)
					&& (!(partition.equals(reader
							.getPartition())))) {
				if (this.partitionPaths.get(partition) == null)
					this.partitionPaths.put(partition, new ArrayList());
				((List) this.partitionPaths.get(partition))
						.add(fullPath);
				return;
			}
			throw new ServerException(strings[16] + fullPath);
		}
		checkInterrupt();
		Inode inode = reader.getAttributes(inodeRef);
		int i = FileTypeResolver.getFileType(inode);
		boolean k = true;
		// Only directories whose full path is in visitedPaths are expanded. Each child is added
		// before the recursive call, so a whole subtree under an included path is walked
		// depth-first, and removed afterwards, keeping the list limited to the current branch.
		if ((i == 16384) && (this.visitedPaths.contains(fullPath))) {
			java.util.Map entries = reader.getDirectory(
					inode).getEntries();
			java.util.Set names = entries.keySet();
			Iterator it = names.iterator();
			while (it.hasNext()) {
				String str = (String) it.next();
				// Skips the entry names that refer to the directory itself or its parent, which
				// would otherwise make the walk loop forever.
				if ((str.equals("")) || (str.equals(strings[17])))
					continue;
				String childPath = relativePath.equals("") ? str : relativePath
						+ "" + str;
				String childArchivePath = fullPath + "" + str;
				this.visitedPaths.add(childArchivePath);
				archivePath(childPath, childArchivePath, reader);
				this.visitedPaths.remove(childArchivePath);
				if (j != 0)
					break;
			}
		}
		checkInterrupt();
		// Because k is always true, every resolved path is written, directories included, after
		// their children.
		if ((i != 16384) || (k)) {
			FileContentRef contentRef = null;
			// Only regular files carry a content reference; other entries are written with null
			// content.
			if (i == 32768)
				contentRef = reader
						.getContentRef(inode);
			FsEntry entry = createEntry(inode, reader);
			this.archiveStream.write(fullPath, inode, entry,
					contentRef);
		}
	}

	/**
	 * Fetches every partition of the host in one page from 0 to Integer.MAX_VALUE and stores its
	 * normalized mount point split into segments. Partitions whose normalized mount point is empty
	 * are left out, so they never match in findPartitionForPath.
	 */
	protected void loadPartitions() throws ServerException {
		int i = TaskWorker.flag;
		if (this.partitionDepths == null)
			this.partitionDepths = new HashMap();
		Records records = null;
		try {
			records = PeerClientFactory.getPeerClientFactory()
					.getPartitionPeerClient()
					.doGetAllHost(this.host, 0, Integer.MAX_VALUE);
		} catch (OMException e) {
			throw new ServerException(strings[3], e);
		}
		catch(OMNotFoundException e){
			throw new ServerException(strings[1]);
		}
		this.partitionDepths = new HashMap();
		Iterator it = ((Iterable<Partition>) records).iterator();
		while (it.hasNext()) {
			Partition partition = (Partition) it.next();
			String str = partition.getDeviceMountPoint().replaceAll(
					strings[2], "");
			if (str.equals(""))
				continue;
			if (str.endsWith(""))
				str = str.substring(0, str.length() - 1);
			this.partitionDepths.put(partition, str.split(""));
			if (i != 0)
				break;
		}
	}

	/**
	 * Returns the partition with the most mount-point segments whose normalized mount point is a
	 * prefix of the path, or null when none matches. Because the comparison is strict, ties keep
	 * the first match in HashMap order; for example, with mount points of 1 and 2 segments both
	 * prefixing a path, the 2-segment one wins.
	 */
	protected Partition findPartitionForPath(String path) {
		int i = TaskWorker.flag;
		Partition bestMatch = null;
		int j = 0;
		Iterator it = this.partitionDepths.keySet().iterator();
		while (it.hasNext()) {
			Partition partition = (Partition) it.next();
			String[] segments = (String[]) this.partitionDepths
					.get(partition);
			String str = partition.getDeviceMountPoint().replaceAll(
					strings[2], "");
			if ((path.startsWith(str))
					&& (segments.length > j)) {
				j = segments.length;
				bestMatch = partition;
			}
			if (i != 0) {
				return bestMatch;
			}
		}
		return bestMatch;
	}

	/**
	 * Throws when no partition's mount point prefixes the path, so every configured path must sit
	 * under some known mount point.
	 */
	protected void assignPath(String path) throws ServerException {
		Partition partition = findPartitionForPath(path);
		if (partition == null) {
			throw new ServerException(strings[8] + path);
		}
		if (this.partitionPaths.get(partition) == null)
			this.partitionPaths.put(partition, new ArrayList());
		((List) this.partitionPaths.get(partition)).add(path);
	}

	/**
	 * Excluded and forced paths are queued for archiving exactly like included ones, but only
	 * included paths go into visitedPaths, so only they have their directories expanded.
	 */
	protected void collectPaths() throws ServerException {
		int i = TaskWorker.flag;
		loadPartitions();
		if (this.partitionPaths == null)
			this.partitionPaths = new HashMap();
		if (this.visitedPaths == null)
			this.visitedPaths = new ArrayList();
		String path;
		Iterator it = this.includedPaths.iterator();
		while (it.hasNext()) {
			path = (String) it.next();

			assignPath(path);
			this.visitedPaths.add(trimPath(path));
			if (i != 0)
				break;
		}
		it = this.excludedPaths.iterator();
		while (it.hasNext()) {
			path = (String) it.next();

			assignPath(path);
			if (i != 0)
				break;
		}
		it = this.forcedPaths.iterator();
		while (it.hasNext()) {
			path = (String) it.next();

			assignPath(path);
			if (i != 0)
				break;
		}
	}

	protected void loadIncrementals() throws ServerException {
		int i = TaskWorker.flag;
		Iterator it = this.partitionPaths.keySet().iterator();
		while (it.hasNext()) {
			Partition partition = (Partition) it.next();
			Incremental partitionIncremental = resolveIncremental(partition);
			this.partitionIncrementals.put(partition, partitionIncremental);
			if (i != 0)
				break;
		}
	}

	/**
	 * Asks the incremental peer client for the last finished incremental of this set and
	 * partition; lookup failures become ServerExceptions naming the partition's device path.
	 */
	protected Incremental getLastIncremental(Partition partition)
			throws ServerException {
		Incremental lastIncremental = null;
		try {
            lastIncremental = PeerClientFactory.getPeerClientFactory()
				.getIncrementalPeerClient()
				.doGetLastFinishedSetPartition(this.backupSet, partition);
        } catch (OMException e) {
            throw new ServerException(strings[13] + partition.getDevicePath() + "", e);
        } catch (OMNotFoundException e) {
            throw new ServerException(strings[15] + partition.getDevicePath() + strings[14]);
        }
		return lastIncremental;
	}

	/**
	 * The selected incremental is used directly when it belongs to this partition. Otherwise the
	 * incremental of this partition in the same set that has the selected incremental as its base
	 * is looked up by ID; for example, selecting an incremental of one partition and reaching a
	 * second partition yields that second partition's matching incremental.
	 */
	protected Incremental findBaseIncremental(Partition partition,
			Incremental selectedIncremental) throws ServerException {
		if (selectedIncremental.getDevice().equals(partition)) {
			return selectedIncremental;
		}
		Incremental partitionIncremental = null;
		try {
			partitionIncremental = PeerClientFactory
					.getPeerClientFactory()
					.getIncrementalPeerClient()
					.doGetBySetBaseDeviceIncrementalID(this.backupSet,
							partition, selectedIncremental.getIncrementalID());
		} catch (OMException e) {
			throw new ServerException(strings[10], e);
		} catch (OMNotFoundException e){
		    throw new ServerException(strings[9]+selectedIncremental.getIncrementalID()+strings[11]+partition.getDevicePath()+"");
		}
		return partitionIncremental;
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
				// The key repeats every five characters, so position 7 uses the same key as
				// position 2.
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

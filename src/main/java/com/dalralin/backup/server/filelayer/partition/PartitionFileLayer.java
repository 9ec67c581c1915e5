package com.dalralin.backup.server.filelayer.partition;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileIdentity;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.IncrementalCache;
import com.dalralin.backup.server.filelayer.bitmap.RecordHandler;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.chain.BlockEntry;
import com.dalralin.backup.server.filelayer.chain.ChainedRecordFile;
import com.dalralin.backup.server.filelayer.chain.FreeList;
import com.dalralin.backup.server.filelayer.chain.FreeSpaceLayer;
import com.dalralin.backup.server.filelayer.chain.IndexFile;
import com.dalralin.backup.server.filelayer.chain.PageAddress;
import com.dalralin.backup.server.filelayer.journal.JournalFileLayer;
import com.dalralin.backup.server.filelayer.journal.JournaledFileLayer;
import com.dalralin.backup.server.filelayer.journal.PageLink;
import com.dalralin.backup.server.filelayer.journal.PagedFileLayer;
import com.dalralin.backup.server.filelayer.journal.SlotCodec;
import com.dalralin.backup.server.filelayer.journal.SlotIndex;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.web.screens.ScreenState;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class PartitionFileLayer {

	/** The size of the incremental header in bytes. */
	public static final int HEADER_SIZE = 56;

	/** The suffix assigned to incremental header files. */
	public static final String FILE_SUFFIX;

	/** The owning host. */
	private Host host;
	/** The owning set. */
	private Set set;
	/** The owning partition. */
	private Partition partition;

	/** The key for this layer. */
	private PartitionLayerKey partitionKey;

	/** If true, this layer has been opened. */
	private boolean open;
	private AtomicBoolean dirty = new AtomicBoolean(false);

	/** The data files of the layer. */
	private List dataFiles;

	/** The state file of the layer. */
	private IndexFile stateFile;

	/** The index layer cache. */
	private BlockCache indexCache;

	private BlockCache dataCache;

	private IncrementalCache writer;

	protected AtomicInteger operationCount = new AtomicInteger(0);

	static {
		FILE_SUFFIX = decode("");
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		STRINGS = decoded;
		log = Logger.getLogger(PartitionFileLayer.class.getName());
	}

	/**
	 * Reverses the XOR applied to the string constants of this class.
	 * @param s the encoded string.
	 * @return the decoded, interned string.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 74;
					break;
				case 1:
					key = 99;
					break;
				case 2:
					key = 99;
					break;
				case 3:
					key = 113;
					break;
				default:
					key = 57;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	protected PartitionFileLayer(Host host, Set set, Partition partition) {
		this.set = set;
		this.host = host;
		this.partition = partition;
		this.partitionKey = new PartitionLayerKey(this.host.getHostID(),
		        this.set.getSetID(), this.partition.getDevicePath());
		this.open = false;
		this.dirty.set(false);
	}

	public synchronized void open()
	        throws FileLayerException, DirtyException {
		if (isOpen()) return;
		if (isDirty()) {
			throw new FileLayerException(getPartitionKey() + STRINGS[12]);
		}
		try {
			loadFromDatabase();
			verifyState();
			createCaches();
			createWriter();

		} catch (FileLayerException ex) {
			closeQuietly();
			throw ex;
		} catch (DirtyException ex) {
			closeQuietly();
			throw ex;
		} catch (Throwable thr) {
			closeQuietly();
			throw new FileLayerException(STRINGS[11], thr);
		}

		this.open = true;
	}

	/**
	 * Creates the first data file and the state file of a new layer and opens it.
	 * @param data the data handed to the first data file.
	 * @param quota the quota to check against.
	 * @throws FileLayerException
	 * @throws InvalidArgumentException
	 * @throws DirtyException
	 */
	protected synchronized void writeBlock(int maxLength, int pageBlockSize,
	                                       byte[] data, int length, boolean allowExpansion,
	                                       QuotaTracker quota)
	        throws FileLayerException, DirtyException, InvalidArgumentException {
		boolean ssm = singleStepMode;
		dataFiles = new Vector();
		PagedFileLayer current = null;
		OMDataFile owner = null;

		checkNotOpen();
		int fileID = 0;
		current = new PagedFileLayer(this);
		owner = createDataFile(fileID);
		File dataFileLoc = getDataFileLocation(owner);
		try {
			current.initFromDataFile(partitionKey.getKeyName(), owner,
			        dataFileLoc, maxLength, pageBlockSize, data, length,
			        allowExpansion, quota);
		} finally {
			if (current != null && !current.isReady()) current.close();
		}
		dataFiles.add(0, current);
		this.stateFile = new IndexFile(this);
		File stateFileLoc = getStateFileLocation();
		try {
			stateFile.create(stateFileLoc, quota);
		} finally {
			if (stateFile != null && !stateFile.isReady()) stateFile.close();
		}
		createCaches();
		createWriter();
		open = true;
		if (ssm) ++ScreenState.probeCount;
	}

	/**
	 * Creates a new data file and appends it to this layer.
	 * @param quota the quota to check against.
	 * @return the new data file layer.
	 * @throws FileLayerException
	 * @throws InvalidArgumentException
	 */
	public synchronized PagedFileLayer appendBlock(
	        int maxLength, boolean allowExpansion,
	        QuotaTracker quota)
	        throws FileLayerException, InvalidArgumentException {
		int fileID = dataFiles.size();
		PagedFileLayer current = null;
		OMDataFile owner = null;

		PageAddress.checkLevel(fileID);
		current = new PagedFileLayer(this);
		owner = createDataFile(fileID);
		File dataFileLoc = getDataFileLocation(owner);
		try {
			current.initFromDataFile(set.getSetID(), owner, dataFileLoc,
			        set.getEncryptionType(), set.getCompressionType(), null,
			        maxLength, allowExpansion, quota);
		} finally {
			if (current != null && !current.isReady()) current.close();
		}

		dataFiles.add(current);
		return current;
	}

	/**
	 * Closes this layer.
	 * @throws FileLayerException
	 */
	public synchronized void close()
	        throws FileLayerException {
		open = false;
		boolean error = false;
		try {
			if (dataCache != null) dataCache.close();
		} catch (Throwable thr) {
			error = true;
			log.error(STRINGS[84], thr);
		}

		try {
			if (indexCache != null) indexCache.close();
		} catch (Throwable thr) {
			error = true;
			log.error(STRINGS[82], thr);
		}

		if (writer != null) writer.closeAll();

		try {
			if (stateFile != null) stateFile.close();
		} catch (Throwable thr) {
			error = true;
			log.error(STRINGS[83], thr);
		}
		if (closeAllBlocks()) error = true;
		if (error) throw new FileLayerException(STRINGS[81] +
		                                                partitionKey.getKeyName() + STRINGS[78] +
		                                                host.getHostName() + STRINGS[80]);
		if (log.isDebugEnabled()) log.debug(STRINGS[79] + this);
	}

	private void closeQuietly() {
		try {
			close();
		} catch (FileLayerException fle) {
			log.error(fle.getMessage());
		}
	}

	public Set getSet() {
		return set;
	}

	public Host getHost() {
		return host;
	}

	public Partition getPartition() {
		return partition;
	}

	public boolean isOpen() {
		return open;
	}

	public PartitionLayerKey getPartitionKey() {
		return partitionKey;
	}

	protected List getDataFiles() {
		return dataFiles;
	}

	public IndexFile getStateFile() {
		return stateFile;
	}

	/**
	 * Returns the index cache owned by this layer.
	 * @return the index cache owned by this layer.
	 */
	public BlockCache getIndexCache() {
		return indexCache;
	}

	/**
	 * Returns the data cache owned by this layer.
	 * @return the data cache owned by this layer.
	 */
	public BlockCache getDataCache() {
		return dataCache;
	}

	public IncrementalCache getWriter() {
		return writer;
	}

	private void createCaches()
	        throws FileLayerException {
		indexCache = new BlockCache(partitionKey, FreeList.getEntries(),
		        stateFile.getEntryCount(),
		        Integer.getInteger(STRINGS[70], 15));
		int maxBlockSize = 15;
		if (set.isUsingCompression()) {
			try {
				maxBlockSize = SlotCodec.computeSlots(
				        ((PagedFileLayer) dataFiles.get(0)).getBlockSize(),
				        set.getEncryptionType()).length;
			} catch (InvalidArgumentException ex) {
				throw new FileLayerException(ex);
			}
		}
		int maxProducers =
		        maxBlockSize * Integer.getInteger(STRINGS[72], 1).intValue();
		int totalProducers = maxProducers + 1;
		if (log.isDebugEnabled()) {
			log.debug(STRINGS[73] + totalProducers + STRINGS[71]);
		}
		dataCache = new BlockCache(partitionKey, SlotIndex.getEntries(),
		        ((PagedFileLayer) dataFiles.get(0)).getPageLength(),
		        totalProducers);
	}

	private void createWriter() {
		writer = new IncrementalCache(this);
	}

	private void checkNotOpen()
	        throws FileLayerException {
		if (open) throw new FileLayerException(STRINGS[19]);
	}

	private File getStateFileLocation()
	        throws FileLayerException {
		File directory = null;
		directory = getDirectory();
		try {
			return new File(directory, partition.getStorageDevName() + STRINGS[10]);
		} catch (NullPointerException npe) {
			throw new FileLayerException(STRINGS[9], npe);
		}
	}

	private void verifyState()
	        throws FileLayerException, DirtyException, InvalidArgumentException {

		stateFile = new IndexFile(this);
		stateFile.open(getStateFileLocation());
		if (!stateFile.isReady()) throw new FileLayerException(STRINGS[86] +
		                                                               host.getHostName() + STRINGS[24] + set.getSetID() + STRINGS[30] +
		                                                               partition.getDevicePath() + STRINGS[31]);
		if (stateFile.getOwner() != null && !stateFile.getOwner().isFinished()) {
			throw new FileLayerException(STRINGS[87] +
			                                     host.getHostName() + STRINGS[24] + set.getSetID() + STRINGS[30] +
			                                     partition.getDevicePath() + STRINGS[31]);
		}

	}

	private void loadFromDatabase()
	        throws FileLayerException, DirtyException

	{
		loadDataFiles(false);

	}

	private void loadDataFiles(boolean recovery)
	        throws
	        FileLayerException, DirtyException {
		Records dataFileReader = null;

		try {
			dataFileReader = PeerClientFactory.getPeerClientFactory()
			        .getOmDataFilePeerClient()
			        .doGetBySetHostDevice(set.getSetID(), host.getHostID(),
			                partition.getDevicePath(), 0,
			                Integer.MAX_VALUE);
			if (log.isDebugEnabled()) {
				log.debug(STRINGS[54] + dataFileReader.size() + STRINGS[55]);
			}
		} catch (OMNotFoundException onf) {
			// no data files recorded
			return;
		} catch (OMException ex) {
			throw new FileLayerException(ex);
		}

		dataFiles = new Vector(dataFileReader.size());
		restoreDataFiles(dataFileReader, recovery);

	}

	/**
	 * Restores the list of data files.
	 * @param dataFiles the data file descriptors to open.
	 * @param recovery if true, dirty data files are allowed.
	 * @throws FileLayerException
	 */
	private void restoreDataFiles(Collection<OMDataFile> dataFiles,
	                              boolean recovery)
	        throws FileLayerException, DirtyException {
		boolean ssm = singleStepMode;
		Iterator<OMDataFile> dataFileIter = dataFiles.iterator();
		OMDataFile dataFile = null;
		PagedFileLayer current = null;
		try {
			while (dataFileIter.hasNext()) {
				dataFile = dataFileIter.next();
				if (log.isDebugEnabled()) {
					log.debug(STRINGS[56] +
					                  dataFile.getSet().getHost().getHostName() + STRINGS[67] +
					                  dataFile.getPartition().getDevicePath() + STRINGS[21] +
					                  dataFile.getSet().getSetID() + STRINGS[63] +
					                  dataFile.getDataFileID() + STRINGS[31]);
				}
				assert (dataFile.getPartition().getDevicePath().equals(
				        getPartition().getDevicePath()))
				        : STRINGS[64] +
				        getPartition().getDevicePath() + STRINGS[60] +
				        dataFile.getPartition().getDevicePath() + "";
				assert (dataFile.getSet().getSetID() == getSet().getSetID())
				        : STRINGS[68] +
				        getSet().getSetID() + STRINGS[62] +
				        dataFile.getSet().getSetID() + "";
				assert (dataFile.getSet().getHost().getHostID().equals(
				        getHost().getHostID()))
				        : STRINGS[36] +
				        getHost().getHostID() + STRINGS[57] +
				        dataFile.getSet().getHost().getHostID() + "";
				current = new PagedFileLayer(this);
				current.setAllowDirty(recovery);
				current.open(getDataFileLocation(dataFile));
				if (!current.isReady()) {
					throw new FileLayerException(STRINGS[66] +
					                                     current.getDataFileId() + STRINGS[58] + host.getHostName() + STRINGS[24] +
					                                     set.getSetID() + STRINGS[30] + partition.getDevicePath() + STRINGS[31]);
				}
				if (current.getOwner() != null &&
				        !current.getOwner().isFinished()) {
					throw new FileLayerException(STRINGS[69] +
					                                     current.getDataFileId() + STRINGS[58] + host.getHostName() + STRINGS[24] +
					                                     set.getSetID() + STRINGS[30] + partition.getDevicePath() + STRINGS[31]);
				}
				this.dataFiles.add((int) dataFile.getDataFileID(), current);
				if (log.isDebugEnabled()) {
					log.debug(STRINGS[65] +
					                  (int) dataFile.getDataFileID() + STRINGS[59] +
					                  current.getDataFileId() + STRINGS[31]);

					if (ssm) break;
				}
			}
		} catch (FileLayerException fle) {
			if (current != null) {
				try {
					current.close();
					if (log.isDebugEnabled()) {
						log.debug(STRINGS[20] + current.getDataFileId() +
						                  STRINGS[23] + partition.getDevicePath() + STRINGS[21] +
						                  set.getSetID() + "");
					}
				} catch (Throwable thr) {
					log.error(STRINGS[22] + current.getDataFileId() +
					                  STRINGS[23] + partition.getDevicePath() + STRINGS[21] +
					                  set.getSetID() + "", thr);
				}
			}
			closeAllBlocks();
			if (log.isDebugEnabled()) log.debug(STRINGS[61]);
			throw fle;
		} catch (DirtyException de) {
			if (current != null) {
				try {
					current.close();
					if (log.isDebugEnabled()) {
						log.debug(STRINGS[20] + current.getDataFileId() +
						                  STRINGS[23] + partition.getDevicePath() + STRINGS[21] +
						                  set.getSetID() + "");
					}
				} catch (Throwable thr) {
					log.error(STRINGS[22] + current.getDataFileId() +
					                  STRINGS[23] + partition.getDevicePath() + STRINGS[21] +
					                  set.getSetID() + "", thr);
				}
			}
			closeAllBlocks();
			if (log.isDebugEnabled()) log.debug(STRINGS[61]);
			throw de;
		}
	}

	/**
	 * Closes all data files.
	 * @return true if there was an error, false if no error.
	 */
	private boolean closeAllBlocks() {
		boolean ssm = singleStepMode;
		boolean error = false;
		if (dataFiles == null) return error;
		for (Iterator<PagedFileLayer> blocksIter = dataFiles.iterator();
		     blocksIter.hasNext();) {
			PagedFileLayer layer = blocksIter.next();
			if (layer != null) {
				try {
					layer.close();
					if (log.isDebugEnabled()) {
						log.debug(
						        STRINGS[20] + layer.getDataFileId() + STRINGS[23] +
						                partition.getDevicePath() + STRINGS[21] + set.getSetID() + "");
					}
				} catch (Throwable thr) {
					error = true;
					log.error(
					        STRINGS[22] + layer.getDataFileId() + STRINGS[23] +
					                partition.getDevicePath() + STRINGS[21] + set.getSetID() + "", thr);
				}
			}
			if (ssm) break;
		}
		return error;
	}

	/**
	 * This static convenience method returns the path to a data file,
	 * creating missing directories.
	 * @param dataFile data file descriptor we need a file/directory for
	 * @return the path to the file.
	 */
	protected static File getDataFileLocation(OMDataFile dataFile)
	        throws FileLayerException {
		return getDataFilePath(dataFile, true);
	}

	/**
	 * This static convenience method returns the path to a data file.
	 * @param dataFile data file descriptor we need a file/directory for
	 * @param createIt if true, then create directories that are missing
	 * @return the path to the file.
	 */
	public static File getDataFilePath(OMDataFile dataFile, boolean createIt)
	        throws FileLayerException {
		File setLoc = null;
		setLoc = getSetDirectory(dataFile.getSet().getHost(),
		        dataFile.getSet(), dataFile.getDisk(), createIt);
		try {
			return new File(setLoc,
			        dataFile.getPartition().getStorageDevName() + "" +
			                dataFile.getDataFileID() + STRINGS[85]);
		} catch (NullPointerException npe) {
			throw new FileLayerException(STRINGS[9], npe);
		}
	}

	/**
	 * This static convenience method returns the path to an incremental file.
	 * @param incremental which holds the incremental
	 * @param host the host whose directory holds the file.
	 * @return the path to the file.
	 */
	public static File getIncrementalFile(Incremental incremental, Host host)
	        throws FileLayerException {
		File setLoc =
		        getSetDirectory(host, incremental.getSet(),
		                incremental.getSet().getStorageDisk(), true);
		try {
			return new File(setLoc,
			        incremental.getFileName() + STRINGS[106]);
		} catch (NullPointerException npe) {
			throw new FileLayerException(STRINGS[9], npe);
		}
	}

	/**
	 * Creates a new data file for the partition.
	 * @param fileId the file ID to assign to the file.
	 * @return the data file to assign.
	 * @throws FileLayerException
	 */
	private OMDataFile createDataFile(
	        int fileId) throws FileLayerException {
		OMDataFile result = null;
		StorageDisk currentDisk = null;

		PageAddress.checkLevel(fileId);
		currentDisk = selectStorageDisk(host);
		result = new OMDataFile(fileId, set, currentDisk, partition);
		try {
			result.save();
		} catch (OMException ex) {
			throw new FileLayerException(ex);
		}
		return result;
	}

	/**
	 * Selects the storage disk with the most free space in the storage pool
	 * of the host.
	 * @param host the host to use.
	 * @return the selected storage disk.
	 * @throws FileLayerException
	 */
	protected static StorageDisk selectStorageDisk(Host host)
	        throws FileLayerException {
		boolean ssm = singleStepMode;
		StorageDisk current = null;
		StorageDisk currentSelection = null;
		long max = 0;
		StoragePool pool = null;
		Records diskReader = null;
		long space = 0;

		pool = host.getVolume().getStoragePool();
		try {
			diskReader = PeerClientFactory.getPeerClientFactory()
			        .getStorageDiskPeerClient()
			        .doGetByStoragePool(pool, 0, 999);
		} catch (OMNotFoundException onfe) {
			throw new FileLayerException(STRINGS[36] +
			                                     host.getHostName() + STRINGS[35]);
		} catch (OMException ex) {
			throw new FileLayerException(ex);
		}
		for (Iterator<StorageDisk> diskIter = diskReader.iterator();
		     diskIter.hasNext();) {
			current = diskIter.next();
			try {
				space = current.getFreeSpace();
			} catch (OMException ex) {
				throw new FileLayerException(ex);
			}
			if (space <= max) continue;
			max = space;
			currentSelection = current;
			if (ssm) break;
		}
		if (max == 0 || currentSelection == null) {
			throw new FileLayerException(STRINGS[36] +
			                                     host.getHostName() + STRINGS[37]);
		}
		return currentSelection;
	}

	/**
	 * Selects a disk to use for the set.
	 * @return the selected disk.
	 * @throws FileLayerException
	 */
	private StorageDisk selectDiskForSet()
	        throws FileLayerException {

		return assignStorageDisk(set);
	}

	/**
	 * Assigns a storage disk to the set.
	 * @param set the set to assign the disk to.
	 * @return the storage disk assigned.
	 * @throws FileLayerException
	 */
	private static StorageDisk assignStorageDisk(Set set)
	        throws FileLayerException {
		StorageDisk disk = selectStorageDisk(set.getHost());
		set.setStorageDisk(disk);
		try {
			set.save();
		} catch (OMException ex) {
			throw new FileLayerException(ex);
		}
		return disk;
	}

	/**
	 * Ensures that the named directory exists, and is a directory (creating if
	 * needed).
	 * @param dir the directory to test.
	 * @param name the name of it.
	 * @return the argument directory object.
	 * @throws FileLayerException if directory creation fails.
	 */
	private File ensureDirectory(File dir, String name)
	        throws FileLayerException {
		return ensureDirectory(dir, name, true);
	}

	/**
	 * Ensures that the named directory exists, and is a directory (creating if
	 * needed).
	 * @param dir the directory to test.
	 * @param name the name of it.
	 * @param create if true, then create it if missing.
	 * @return the argument directory object.
	 * @throws FileLayerException if directory creation fails.
	 */
	private static File ensureDirectory(File dir, String name, boolean create)
	        throws FileLayerException {
		try {
			if (!dir.exists()) {
				if (!create) {
					// return without doing anything.
				} else if (dir.mkdir() == false) {
					throw new FileLayerException(STRINGS[38] +
					                                     name + STRINGS[40] + dir.getAbsolutePath() +
					                                     STRINGS[31]);
				}
			} else if (!dir.isDirectory()) {
				throw new FileLayerException(name + STRINGS[40] +
				                                     dir.getAbsolutePath() + STRINGS[41]);
			}
		} catch (SecurityException se) {
			throw new FileLayerException(name + STRINGS[39] +
			                                     dir.getAbsolutePath() + STRINGS[31]);
		}
		return dir;
	}

	/**
	 * Returns directory location for the disk.
	 * @param disk the disk to return it for.
	 * @return the file for it.
	 * @throws FileLayerException
	 */
	private static File getDiskDirectory(StorageDisk disk)
	        throws FileLayerException {
		return getDiskDirectory(disk, true);
	}

	/**
	 * Returns directory location for the disk.
	 * @param disk the disk to return it for.
	 * @param create if true, then create it if missing.
	 * @return the file for it.
	 * @throws FileLayerException
	 */
	private static File getDiskDirectory(StorageDisk disk, boolean create)
	        throws FileLayerException {
		File result = null;
		try {
			result = new File(disk.getPath());
		} catch (NullPointerException npe) {
			throw new FileLayerException(STRINGS[42]);
		}
		return ensureDirectory(result, STRINGS[43], create);
	}

	/**
	 * Returns directory location for the volume.
	 * @param vol the volume to return it for.
	 * @param diskDirectory the directory for the disk that owns the volume.
	 * @return the file for it.
	 * @throws FileLayerException
	 */
	private static File getVolumeDirectory(Volume vol, File diskDirectory)
	        throws FileLayerException {
		return getVolumeDirectory(vol, diskDirectory, true);
	}

	/**
	 * Returns directory location for the volume.
	 * @param vol the volume to return it for.
	 * @param diskDirectory the directory for the disk that owns the volume.
	 * @param create if true, then create it if missing.
	 * @return the file for it.
	 * @throws FileLayerException
	 */
	private static File getVolumeDirectory(Volume vol, File diskDirectory,
	                                       boolean create)
	        throws FileLayerException {
		File result = null;
		try {
			result = new File(diskDirectory, vol.getVolumeID().toString());
		} catch (NullPointerException npe) {
			throw new FileLayerException(STRINGS[88]);
		}
		return ensureDirectory(result, STRINGS[89], create);
	}

	/**
	 * Returns directory location for the host.
	 * @param host the host to return it for.
	 * @param volumeDirectory the directory for the volume that owns the host.
	 * @return the file for it.
	 * @throws FileLayerException
	 */
	private static File getHostDirectory(Host host, File volumeDirectory)
	        throws FileLayerException {
		return getHostDirectory(host, volumeDirectory, true);
	}

	/**
	 * Returns directory location for the host.
	 * @param host the host to return it for.
	 * @param volumeDirectory the directory for the volume that owns the host.
	 * @param create if true, then create it if missing.
	 * @return the file for it.
	 * @throws FileLayerException
	 */
	private static File getHostDirectory(Host host, File volumeDirectory,
	                                     boolean create)
	        throws FileLayerException {
		File result = null;
		try {
			result = new File(volumeDirectory, host.getHostID().toString());
		} catch (NullPointerException npe) {
			throw new FileLayerException(STRINGS[76]);
		}
		return ensureDirectory(result, STRINGS[77], create);
	}

	/**
	 * Returns directory location for the set.
	 * @param disk the storage disk, or null to assign one to the set.
	 * @return the file for it.
	 * @throws FileLayerException
	 */
	private static File getSetDirectory(Host host, Set set, StorageDisk disk)
	        throws FileLayerException {
		return getSetDirectory(host, set, disk, true);
	}

	/**
	 * Returns directory location for the set.
	 * @param disk the storage disk, or null to assign one to the set.
	 * @param create if true, then create it if missing.
	 * @return the file for it.
	 * @throws FileLayerException
	 */
	public static File getSetDirectory(Host host, Set set, StorageDisk disk, boolean create)
	        throws FileLayerException {
		File result = null;
		File diskDirectory = null;
		File hostDirectory = null;
		// get the directory for the volume on which the host is
		File volumeDirectory = null;

		if (disk == null) disk = assignStorageDisk(set);
		diskDirectory = getDiskDirectory(disk, create);
		volumeDirectory =
		        getVolumeDirectory(host.getVolume(), diskDirectory, create);
		// now get the directory for the host on the volume
		hostDirectory = getHostDirectory(host, volumeDirectory, create);
		// get the directory for set in question
		try {
			result = new File(hostDirectory, Long.toString(set.getSetID()));
		} catch (NullPointerException npe) {
			throw new FileLayerException(STRINGS[108]);
		}
		return ensureDirectory(result, STRINGS[107], create);
	}

	private StorageDisk getOrAssignStorageDisk()
	        throws FileLayerException {
		StorageDisk currentDisk = null;

		currentDisk = set.getStorageDisk();
		if (currentDisk == null) {
			currentDisk = selectDiskForSet();
		}
		return currentDisk;
	}

	public File getDirectory()
	        throws FileLayerException {
		return getDirectory(true);
	}

	public File getDirectory(boolean create)
	        throws FileLayerException {
		StorageDisk currentDisk = getOrAssignStorageDisk();
		return getSetDirectory(host, set, currentDisk, create);
	}

	public static byte[] readIncrementalHeader(Incremental incremental)
	        throws FileLayerException {
		File directory = getSetDirectory(incremental.getHost(),
		        incremental.getSet(), incremental.getSet().getStorageDisk(),
		        true);
		FileInputStream fis = null;
		byte[] header = new byte[HEADER_SIZE];
		File incFile = null;
		try {
			incFile = new File(directory, incremental.getStorageDevName() + FILE_SUFFIX);
		} catch (NullPointerException npe) {
			throw new FileLayerException(STRINGS[46]);
		}
		try {
			if (!incFile.exists())
				throw new FileLayerException(STRINGS[47] +
				                                     incFile.getAbsolutePath() + STRINGS[53]);
			if (!incFile.isFile())
				throw new FileLayerException(STRINGS[47] +
				                                     incFile.getAbsolutePath() + STRINGS[44]);
		} catch (SecurityException se) {
			throw new FileLayerException(STRINGS[50] +
			                                     incFile.getAbsolutePath() + STRINGS[31]);
		}
		try {
			try {
				fis = new FileInputStream(incFile);
			} catch (FileNotFoundException fnfe) {
				throw new FileLayerException(STRINGS[49] +
				                                     incFile.getAbsolutePath() + STRINGS[31], fnfe);
			} catch (SecurityException se) {
				throw new FileLayerException(STRINGS[49] +
				                                     incFile.getAbsolutePath() + STRINGS[31], se);
			}
			try {
				if (fis.available() != HEADER_SIZE)
					throw new FileLayerException(STRINGS[51] +
					                                     (fis.available()) + STRINGS[52] +
					                                     incFile.getAbsolutePath() + STRINGS[45] +
					                                     HEADER_SIZE + STRINGS[31]);
				fis.read(header);
			} catch (IOException ioe) {
				throw new FileLayerException(STRINGS[48] +
				                                     incFile.getAbsolutePath() + STRINGS[31], ioe);
			}
		} finally {
			BinaryIO.closeQuietly(fis);
		}
		return header;
	}

	public static void writeIncrementalHeader(Incremental incremental, byte[] data)
	        throws FileLayerException {
		File directory = getSetDirectory(incremental.getHost(),
		        incremental.getSet(), incremental.getSet().getStorageDisk(),
		        true);
		FileOutputStream incOuts = null;
		File incFile = null;
		try {
			incFile = new File(directory, incremental.getStorageDevName() + FILE_SUFFIX);
		} catch (NullPointerException npe) {
			throw new FileLayerException(STRINGS[46]);
		}
		try {
			if (incFile.exists()) {
				if (incFile.delete() == false)
					throw new FileLayerException(STRINGS[50] +
					                                     incFile.getAbsolutePath() + STRINGS[31]);
			}
			if (incFile.createNewFile() == false)
				throw new FileLayerException(STRINGS[50] +
				                                     incFile.getAbsolutePath() + STRINGS[31]);
			if (!incFile.canWrite())
				throw new FileLayerException(STRINGS[50] +
				                                     incFile.getAbsolutePath() + STRINGS[31]);
		} catch (SecurityException se) {
			throw new FileLayerException(STRINGS[50] +
			                                     incFile.getAbsolutePath() + STRINGS[31]);
		} catch (IOException ioe) {
			throw new FileLayerException(STRINGS[75] +
			                                     incFile.getAbsolutePath() + STRINGS[31], ioe);
		}
		try {
			try {
				incOuts = new FileOutputStream(incFile);
			} catch (FileNotFoundException fnfe) {
				throw new FileLayerException(STRINGS[49] +
				                                     incFile.getAbsolutePath() + STRINGS[31], fnfe);
			} catch (SecurityException se) {
				throw new FileLayerException(STRINGS[49] +
				                                     incFile.getAbsolutePath() + STRINGS[31], se);
			}
			try {
				incOuts.write(data);
			} catch (IOException ioe) {
				throw new FileLayerException(STRINGS[74] +
				                                     incFile.getAbsolutePath() + STRINGS[31], ioe);
			}
		} finally {
			BinaryIO.closeQuietly(incOuts);
		}
	}

	public boolean hasIncremental(Incremental incremental) throws ServerException {
		File location = getDirectory(false);
		boolean result = false;
		File f = null;
		try {
			f = new File(location, incremental.getStorageDevName() + STRINGS[10]);
		} catch (NullPointerException npe) {
			throw new ServerException(STRINGS[9], npe);
		}
		if (f.exists()) result = true;
		return result;
	}

	public void purgeFiles(TaskRun taskRun, QuotaTracker quotaTracker) throws ServerException {

		boolean ssm = singleStepMode;
		File f = null;
		if (stateFile != null) {
			try {
				stateFile.close();
			} catch (Throwable t) {
				log.error(STRINGS[96], t);
			}
		}
		f = getStateFileLocation();
		purgeState: {
			if (!f.exists()) {
				log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
				        STRINGS[91] + f.getAbsolutePath() + STRINGS[53]).toString());
				if (!ssm) break purgeState;
			}

			long len = f.length();

			if (f.delete() == false)
				throw new ServerException(STRINGS[93] +
				                                  f.getAbsolutePath() + STRINGS[31]);
			quotaTracker.release(len);
			log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
			        STRINGS[95] + partition.getDevicePath() + STRINGS[31]).toString());
		}

		File oFile = new File(f.getAbsolutePath() + STRINGS[94]);

		if (!oFile.exists()) {
			log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
			        STRINGS[97] + oFile.getAbsolutePath() + STRINGS[53]).toString());
			if (!ssm) return;
		}
		long len = oFile.length();

		if (oFile.delete() == false)
			throw new ServerException(STRINGS[92] +
			                                  oFile.getAbsolutePath() + STRINGS[31]);
		quotaTracker.release(len);
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
		        STRINGS[90] + partition.getDevicePath() + STRINGS[31]).toString());
	}

	public void deleteDataFiles(TaskRun taskRun, QuotaTracker quotaTracker) throws FileLayerException {
		boolean ssm = singleStepMode;
		Vector<File> dataFiles = new Vector<File>();
		PagedFileLayer current = null;
		File f = null;

		collect: {
			if (this.dataFiles != null && !this.dataFiles.isEmpty()) {
				for (Iterator<PagedFileLayer> blocksIter = this.dataFiles.iterator();
				     blocksIter.hasNext();) {
					current = blocksIter.next();
					dataFiles.add(current.getOwner().getFile());
					try {
						current.close();
					} catch (Throwable thr) {
						log.error(STRINGS[103], thr);
					}
					if (ssm) break;
				}
				if (!ssm) break collect;
			}
			// try to recover dataFiles that are no longer in memory
			Records dataFileReader = null;
			try {
				dataFileReader = PeerClientFactory.getPeerClientFactory()
				        .getOmDataFilePeerClient()
				        .doGetBySetHostDevice(set.getSetID(), host.getHostID(),
				                partition.getDevicePath(), 0,
				                Integer.MAX_VALUE);
				if (log.isDebugEnabled()) {
					log.debug(STRINGS[54] + dataFileReader.size() + STRINGS[55]);
				}
				for (Iterator<OMDataFile> dataFileIter = dataFileReader.iterator();
				     dataFileIter.hasNext();) {
					OMDataFile owner = dataFileIter.next();
					dataFiles.add(PartitionFileLayer.getDataFilePath(owner, false));
					if (ssm) break;
				}
			} catch (OMNotFoundException onf) {
				// no data files recorded
			} catch (OMException ex) {
				throw new FileLayerException(ex);
			}
		}
		for (Iterator<File> dataFileIter = dataFiles.iterator(); dataFileIter.hasNext();) {
			f = dataFileIter.next();
			purgeData: {
				if (!f.exists()) {
					log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(),
					        STRINGS[105] + f.getAbsolutePath() + STRINGS[53]).toString());
					if (!ssm) break purgeData;
				}

				long len = f.length();

				if (f.delete() == false) {
					log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(),
					        STRINGS[98] + f.getAbsolutePath() + STRINGS[31]));
					if (!ssm) break purgeData;
				}
				quotaTracker.release(len);
				log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
				        (STRINGS[101] + f.getName() + STRINGS[23] + partition.getDevicePath() + STRINGS[31])).toString());
			}

			File odFile = new File(f.getAbsolutePath() + STRINGS[100]);

			purgeCompanion: {
				if (!odFile.exists()) {
					log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(),
					        STRINGS[99] + odFile.getAbsolutePath() + STRINGS[53]).toString());
					if (!ssm) break purgeCompanion;
				}
				long len = odFile.length();

				if (odFile.delete() == false) {
					log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(),
					        STRINGS[104] + odFile.getAbsolutePath() + STRINGS[31]));
					if (!ssm) break purgeCompanion;
				}
				quotaTracker.release(len);
				log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
				        (STRINGS[102] + odFile.getName() + STRINGS[23] + partition.getDevicePath() + STRINGS[31])).toString());
			}

			if (ssm) break;
		}
	}

	public Cursor createCursor() {
		return new Cursor(this);
	}

	public void setDirty(boolean dirty) {
		this.dirty.set(dirty);
	}

	public boolean isDirty() {
		return this.dirty.get();
	}

	/**
	 * Opens the files in a less strict mode, allowing dirty files, and
	 * rebuilds the state and data files.
	 */
	public synchronized void recover()
	        throws
	        FileLayerException {
		boolean stateAvailable = false;
		if (!stateAvailable && isOpen()) {
			return;
		}

		if (isDirty())
			throw new FileLayerException(getPartitionKey() + STRINGS[12]);
		try {
			loadDataFiles(true);
			if (dataFiles == null) return;
			stateFile = new IndexFile(this);
			stateFile.setDirtyAllowed(true);
			File location = getStateFileLocation();
			if (location.exists() && location.length() != 0) {
				stateFile.open(getStateFileLocation());
			} else return;
		} catch (DirtyException de) {
			// not expected, dirty files are allowed here
			assert false;
		}
		try {
			finalizeBlocks();
			rebuildDataBlocks(stateAvailable);
			rebuildIndexBlocks(stateAvailable);
		} finally {
			stateFile.close();
			closeAllBlocks();
		}
	}

	/**
	 * Refreshes the page counts of the state file and the data files.
	 * @throws FileLayerException
	 */
	private void finalizeBlocks()
	        throws FileLayerException {
		boolean ssm = singleStepMode;
		// finalize state layer

		if (!stateFile.isReady()) {
			throw new FileLayerException(STRINGS[27] +
			                                     host.getHostName() + STRINGS[24] + set.getSetID() + STRINGS[30] +
			                                     partition.getDevicePath() + STRINGS[31]);
		}
		stateFile.refreshPageCount();
		// finalize data layers

		for (PagedFileLayer layer : (List<PagedFileLayer>) dataFiles) {
			layer.updatePageCountFromFile();
			if (ssm) break;
		}
	}

	/**
	 * Rebuilds the pages of the state file, releasing records that are newer
	 * than the last incremental, deleted, or not matched by the data files.
	 * @throws FileLayerException
	 */
	private void rebuildDataBlocks(boolean allowDirty)
	        throws FileLayerException {

		boolean ssm = singleStepMode;
		try {
			Incremental lastIncremental = partition.getLastIncrementalForSet(set);
			long maxSeq = lastIncremental.getIncrementalID();

			if (!stateFile.isReady()) {
				throw new FileLayerException(STRINGS[27] +
				                                     host.getHostName() + STRINGS[24] + set.getSetID() + STRINGS[30] +
				                                     partition.getDevicePath() + STRINGS[31]);
			}

			stateFile.initCache();
			FreeSpaceLayer cache = stateFile.getCache();
			cache.clear();
			int pageCount = stateFile.getRecordCount();
			for (long i = 0; i < pageCount; ++i) {

				ChainedRecordFile fileChain = new ChainedRecordFile();
				fileChain.setWritable(true);
				try {

					FileIdentity ident = stateFile.lookupIdentity(partitionKey,
					        i);
					fileChain.setCapacity(stateFile.getPageSize());
					fileChain.attach(stateFile, ident);
					boolean needsUpdate =
					        allowDirty || fileChain.needsSave();
					if (needsUpdate) {
						if (log.isDebugEnabled()) {
							log.debug(STRINGS[33] +
							                  fileChain.getHeader().getIndex());
						}
						rebuild: {
							if (!fileChain.isHeaderValid() ||
							        !fileChain.isVersionMatch()) {
								if (log.isDebugEnabled()) {
									log.debug(STRINGS[34] +
									                  fileChain.getHeader().getIndex());
								}

								fileChain.create(ident, stateFile,
								        stateFile.pageOffset(ident.getIndex()));

								if (!ssm) break rebuild;

							}
							fileChain.clear();
							int maxID = stateFile.getPageSize();
							if (log.isDebugEnabled()) {
								log.debug(STRINGS[4] +
								                  maxID + STRINGS[26]);
							}
							for (int j = 0; j < maxID; ++j) {
								RecordHandler recordID = new RecordHandler(i, j);
								boolean valid = false;
								check: {
									try {

										BlockEntry stateEntry = new BlockEntry();
										PageAddress address = new PageAddress();
										try {

											fileChain.readRecord(recordID, stateEntry,
											        address);
										} catch (CorruptBlockException cbe) {
										}
										if (stateEntry.getIncrementalId() > maxSeq ||
										        stateEntry.getIncrementalId() < 0) {
											if (log.isDebugEnabled()) {
												log.debug(STRINGS[25] +
												                  j + STRINGS[29]);
											}
											valid = false;
											if (!ssm) break check;
										}
										if (stateEntry.isDeleted()) {
											if (log.isDebugEnabled()) {
												log.debug(STRINGS[25] +
												                  j + STRINGS[28]);
											}
											valid = false;
											if (!ssm) break check;
										}
										PagedFileLayer layerFile =
										        (PagedFileLayer) dataFiles.get(
										                address.level);
										JournaledFileLayer layer = new JournaledFileLayer();
										layer.configure(layerFile.getPageLength(),
										        layerFile.getPageCapacity());
										layer.setWritable(true);
										layer.open(layerFile, layerFile.identityAt(partitionKey, address.pageNumber));
										PageLink link = new PageLink();
										layer.readEntry(address, link);
										if (link.target.matches(recordID)) {
											valid = true;
										}
									} catch (IndexOutOfBoundsException ce) {
										// the state file may not line up with the data files
										valid = false;
									} catch (FileLayerException ckse) {
										// the state file may not line up with the data files
										valid = false;
									}
								}
								release: {
									if (valid) {
										if (!log.isDebugEnabled()) break release;
										log.debug(STRINGS[32] +
										                  j + STRINGS[0]);
										if (!ssm) break release;
									}
									if (log.isDebugEnabled()) {
										log.debug(STRINGS[32] +
										                  j + STRINGS[6]);
									}
									fileChain.releaseRecord(recordID);
								}

								if (ssm) break;
							}
						}
						fileChain.save();
					}

					cache.addFreeSpace(i, fileChain.getFreeCount());
				} catch (DirtyException de) {
					assert false;
					log.fatal(STRINGS[2]);
				}
				if (ssm) break;
			}
			stateFile.markDiscard();
		} catch (OMNotFoundException onfe) {
		} catch (OMException ex) {
			throw new FileLayerException(ex);
		}
	}

	/**
	 * Rebuilds the pages of the data files, checking each block against the
	 * state file.
	 */
	private void rebuildIndexBlocks(boolean allowDirty)
	        throws FileLayerException {
		boolean ssm = singleStepMode;

		try {

			for (PagedFileLayer layerFile : (List<PagedFileLayer>) dataFiles) {
				layerFile.ensureStateAllocated();
				JournalFileLayer layer = layerFile.getLayerState();
				layer.reset();
				int pageEnd = layerFile.getRecordCount();
				for (int i = 0; i < pageEnd; ++i) {

					JournaledFileLayer pageLayer = new JournaledFileLayer();
					pageLayer.configure(layerFile.getPageLength(),
					        layerFile.getPageCapacity());
					pageLayer.setWritable(true);
					FileIdentity ident = layerFile.identityAt(partitionKey, i);
					pageLayer.open(layerFile, ident);

					if (allowDirty || pageLayer.needsSave()) {
						if (log.isDebugEnabled()) {
							log.debug(STRINGS[8] +
							                  pageLayer.getHeader().getIndex());
						}
						rebuild: {
							if (!pageLayer.isMagicValid() ||
							        !pageLayer.isPageNumberValid()) {
								if (log.isDebugEnabled()) {
									log.debug(STRINGS[3] +
									                  pageLayer.getHeader().getIndex());
								}

								int[] slots =
								        SlotCodec.computeSlots(layerFile.getBlockSize(),
								                layerFile.getPageBlockSize());
								int slotSize = slots[0];

								Integer slotBlockSize =
								        (Integer) SlotCodec.buildSlotTable(
								                layerFile.getBlockSize(),
								                layerFile.getPageBlockSize(),
								                slots).get(slotSize);
								pageLayer.initialize(ident, layerFile,
								        layerFile.getPageOffset(ident.getIndex()),
								        slotSize, slotBlockSize.intValue());

								if (!ssm) break rebuild;
							}
							pageLayer.reset();
							int maxID = pageLayer.getBlockCount();
							if (log.isDebugEnabled()) {
								log.debug(STRINGS[4] +
								                  maxID + STRINGS[1]);
							}
							for (int j = 0; j < maxID; ++j) {
								PageAddress address =
								        new PageAddress(layerFile.getDataFileId(), i,
								                j);
								PageLink link = new PageLink();
								pageLayer.readEntry(address, link);
								boolean valid = false;
								try {
									ChainedRecordFile fileChain = new ChainedRecordFile();
									fileChain.setCapacity(stateFile.getPageSize());
									fileChain.setWritable(true);
									FileIdentity stateIdent = stateFile.lookupIdentity(partitionKey, link.target.pageNumber);
									fileChain.attach(stateFile, stateIdent);
									BlockEntry stateEntry = new BlockEntry();
									PageAddress checkAddress = new PageAddress();
									try {

										fileChain.readRecord(link.target,
										        stateEntry, checkAddress);
									} catch (CorruptBlockException cbe) {
									}
									if (address.isSameAs(checkAddress)) {
										valid = true;
									}
								} catch (FileLayerException ckse) {
									// the state file may not line up with the
									// data file; this failure is not fatal.
									valid = false;
								}
								update: {
									if (valid) {
										if (log.isDebugEnabled()) {
											log.debug(STRINGS[7] +
											                  j + STRINGS[0]);
										}

										if (link.isRemoved()) {
											break update;
										}
										if (log.isDebugEnabled()) {
											log.debug(STRINGS[7] +
											                  j + STRINGS[5]);
										}
										link.markRemoved();
										pageLayer.writeEntry(address, link);
										if (!ssm) break update;
									}
									if (log.isDebugEnabled()) {
										log.debug(STRINGS[7] +
										                  j + STRINGS[6]);
									}
									pageLayer.free(address, null, pageLayer.getBlockSize());
								}

								if (ssm) break;

							}
						}
						pageLayer.save();
					}
					layer.applyUpdate(pageLayer);

					if (ssm) break;
				}
				layerFile.markForceFlush();
				if (ssm) break;
			}
		} catch (InvalidArgumentException iae) {
			throw new FileLayerException(iae);
		} catch (DirtyException de) {
			assert false;
			log.fatal(STRINGS[2]);
		}
	}

	/**
	 * Returns a string representation of this layer.
	 * @return a string representation of this layer.
	 */
	@Override
	public String toString() {
		boolean ssm = singleStepMode;
		StringBuffer result = new StringBuffer(STRINGS[18]);
		result.append(STRINGS[14] + host.getHostID());
		result.append(STRINGS[13]);
		result.append(STRINGS[16] + partition.getDevicePath());
		result.append(STRINGS[13]);
		result.append(STRINGS[17] + set.getSetID());
		result.append(STRINGS[13]);
		result.append(STRINGS[15] + operationCount.get());
		result.append("");
		String str = result.toString();
		if (ScreenState.probeCount != 0) singleStepMode = !ssm;

		return str;
	}

	/**
	 * Returns true if an object is equivalent to this one.
	 * @param other the object to compare to.
	 * @return true if the other object is a layer with an equal partition key.
	 */
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other == null || !PartitionFileLayer.class.isAssignableFrom(
		        other.getClass())) return result;
		result = partitionKey.equals(
		        ((PartitionFileLayer) other).getPartitionKey());
		return result;
	}

	@Override
	public int hashCode() {
		return partitionKey.hashCode();
	}

	public static boolean singleStepMode = false;

	private static final Logger log;
	private static final String[] STRINGS;
}

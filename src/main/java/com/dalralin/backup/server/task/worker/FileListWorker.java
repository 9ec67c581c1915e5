/*
 * Builds the file list for one finished incremental backup of a set's partition. doWork loads the
 * set, partition and incremental through the peer clients, rejects an incremental that is
 * unfinished or partially deleted, and wraps writeFileList between clearing and setting the
 * incremental's file-list-created flag. writeFileList acquires the partition's file layer,
 * replaces the list file in the set directory, builds inode and block caches plus a reader (keyed
 * when the set uses encryption) for the partition's file system, and walks the tree from the root.
 * backupDirectoryContents and backupInode call each other recursively, writing one record per
 * entry into the FileList and, after each directory header, the offsets of its children's records.
 * The quota tracker stored in a field spans the whole run and is released when doWork exits.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.backup.server.filelayer.DebugDumper;
import com.dalralin.backup.server.filelayer.EncryptionKeys;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.BlockRecordLayer;
import com.dalralin.backup.server.filelayer.chain.InodeCache;
import com.dalralin.backup.server.filelayer.journal.BlockCache;
import com.dalralin.backup.server.filelayer.list.FileList;
import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.filelayer.list.ListSymLink;
import com.dalralin.backup.server.filelayer.partition.FileLayerManager;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FileTypeResolver;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodeRef;
import com.dalralin.backup.server.fs.SpecialFile;
import com.dalralin.backup.server.fs.block.CachedFileLayerReader;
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
import com.dalralin.backup.server.web.screens.BrowserScreens;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CipherKey;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class FileListWorker extends TaskWorker {

	private static Logger log=Logger.getLogger(FileListWorker.class.getName());
	
	private static final String[] MESSAGES;

	static {
		// Each entry goes through decode once at class load; callers throughout the class index
		// MESSAGES by fixed position, up to index 51, so the order and count of entries must stay
		// as they are.
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", ""
		};
		MESSAGES = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			MESSAGES[i] = decode(encoded[i]);
		}
	}

	/**
	 * XOR-decodes an obfuscated message string with a rotating five-value key.
	 */
	private static String decode(String s) {
		// The mask depends only on the character position modulo 5, so the same input always gives
		// the same output, and running decode twice on a string returns the original; the result
		// is interned.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 87;
				break;
			case 1:
				mask = 50;
				break;
			case 2:
				mask = 115;
				break;
			case 3:
				mask = 80;
				break;
			default:
				mask = 111;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Identifiers and password passed to the constructor; doWork resolves them into the om objects
	 * below before any file work starts.
	 */
	protected long incrementalId;
	protected long setId;
	protected String partitionId;
	protected String encryptionPassword;
	protected File fileLayerDir;
	
	/**
	 * Populated by doWork in order (host, set, partition, incremental) and read by writeFileList
	 * and the traversal methods, so those methods must only run after doWork has loaded them.
	 */
	protected Host host;
	protected Set set;
	protected Partition partition;
	protected Incremental incremental;
	/**
	 * Created in writeFileList and closed in its finally block; the fields keep pointing at the
	 * closed objects afterwards.
	 */
	protected InodeCache inodeCache;
	protected BlockCache blockCache;
	protected BlockRecordLayer fileStore;
	protected FileList fileList;
	protected FileSystem fileSystem;
	/**
	 * A single record object reused for every entry that is neither a directory nor a symlink;
	 * each use overwrites its contents before it is written.
	 */
	protected ListFile listFile;
	/**
	 * Counts records written by backupInode; the root directory header is written directly by
	 * backupDirectoryContents and is not counted, so a root holding two plain files ends with a
	 * count of 2.
	 */
	protected long entryCount;
	protected QuotaTracker quota;
	
	public FileListWorker(TaskSignal signal, TaskRun run, long incrementalId, long setId, String partitionId, String encryptionPassword){
		super(signal, run);
		this.incrementalId=incrementalId;
		this.setId=setId;
		this.partitionId=partitionId;
		this.encryptionPassword=encryptionPassword;
		
	}
	
	@Override
	public void doWork() throws ServerException, InterruptedException  {
		int passCount = TaskWorker.runCount;
		try{
			host=run.getHost();
			try {
				set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setId, host);
			} catch (OMException e) {
				ServerException serverError = new ServerException(MESSAGES[11], e);
				log.error(new TaskLog4JMsg(run.getTaskRunID(), serverError.getMessage()));
				throw serverError;

			} catch (OMNotFoundException e) {
				ServerException serverError = new ServerException(MESSAGES[25] + setId + MESSAGES[9], e);
				log.error(new TaskLog4JMsg(run.getTaskRunID(), serverError.getMessage()));
				throw serverError;
			}
			// The tracker is created before anything can fail later in the try, so the finally
			// block can always release it once it exists.
			quota=new QuotaTracker(signal, set);
			signal.checkInterrupt();
			try{
				fileLayerDir=PartitionFileLayer.getSetDirectory(host, set, set.getStorageDisk(), true);
			}catch (FileLayerException e) {
				log.error( new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[17] + setId	+ MESSAGES[0] ));
				log.error( new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
				throw e;
			}
			
			try {
				partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionId, host);
			} catch (OMException e) {
				throw new ServerException(MESSAGES[21] + partitionId + MESSAGES[0], e);
			} catch (OMNotFoundException e) {
				throw new ServerException(MESSAGES[24] + partitionId + MESSAGES[9], e);
			}
			
			try{
				incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(incrementalId, set, partition);
			}catch(OMException e){
				throw new ServerException(MESSAGES[12]+ incrementalId + MESSAGES[8] + setId + MESSAGES[0], e);
			}catch(OMNotFoundException e){
				throw new ServerException(MESSAGES[13]+ incrementalId + MESSAGES[8] + setId + MESSAGES[9], e);
			}
			// Only a finished incremental that has not been partly deleted is listed; either
			// failure stops the task before the list file is touched.
			if(!incremental.isIncrementalFinished()){
				throw new ServerException(MESSAGES[13]+ incrementalId + MESSAGES[18] + setId + MESSAGES[22] + partitionId + MESSAGES[19]);
			}
			if(incremental.isPartiallyDeleted()){
				throw new ServerException(MESSAGES[13]+ incrementalId + MESSAGES[18] + setId + MESSAGES[22] + partitionId + MESSAGES[15]);
			}
			log.info(new TaskLog4JMsg(run.getTaskRunID(),  MESSAGES[6]+setId+ MESSAGES[20] +partition.getDevicePath() +MESSAGES[16]+incrementalId+MESSAGES[0]));
			// The flag is cleared and saved before the list is rewritten, so if writeFileList
			// fails partway the incremental stays marked as having no file list.
			if(incremental.isFileListCreated()){
				try {
					incremental.setFileListCreated(false);
					incremental.save();
				} catch (OMException e) {
					throw new ServerException(MESSAGES[23]+ incrementalId + MESSAGES[8] + setId + MESSAGES[0], e);
				}
			}
			signal.checkInterrupt();
			writeFileList();
			signal.checkInterrupt();
			// The flag is set only after writeFileList returns normally, marking the newly written
			// list as complete.
			try {
				incremental.setFileListCreated(true);
				incremental.save();
			} catch (OMException e) {
				throw new ServerException(MESSAGES[23]+ incrementalId + MESSAGES[8] + setId + MESSAGES[0], e);
			}
			
			log.info(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[10]+entryCount+MESSAGES[14]+setId+ MESSAGES[20] +partition.getDevicePath() +MESSAGES[16]+incrementalId+MESSAGES[0]));
			log.info(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[26]+setId+ MESSAGES[20] +partition.getDevicePath() +MESSAGES[16]+incrementalId+MESSAGES[0]));
		}catch(ServerException e){
			if(log.isDebugEnabled()){
				log.debug(MESSAGES[7]);
			}
			throw e;
		}finally{
			if(quota!=null) quota.release();
		}
		if (BrowserScreens.Session.mode != 0) {
			passCount++;
			TaskWorker.runCount = passCount;
		}
	}
	
	private void writeFileList() throws ServerException, InterruptedException {
		ArchiveFile ctlFile = null;
		CachedFileLayerReader ctlB = null;
		PartitionFileLayer partitionFileLayer = null;
		// The file layer is acquired outside the try, so the finally block releases it only after
		// a successful acquire.
		partitionFileLayer=FileLayerManager.getInstance().acquire(host, set, partition, true);
		try {
			File file = null;
			try{
				file=new File(fileLayerDir, incremental.getFileName()+MESSAGES[32]);
			}catch(NullPointerException e){
				throw new ServerException(MESSAGES[39], e);
			}
			// Any existing list file is deleted first and its size is credited back to the set's
			// quota.
			replaceFile(file);
			ctlFile = new ArchiveFile(file, MESSAGES[29], false);
			inodeCache = new InodeCache(partitionFileLayer);
			blockCache = new BlockCache(partitionFileLayer);
			// The record layer is opened through the layer's writer and closed through it again in
			// the finally block.
			fileStore = partitionFileLayer.getWriter().openRecordLayer(incremental);
			fileList = new FileList(ctlFile);
			if (log.isDebugEnabled()) {
				/**
				 * dump summary information about the caches
				 */
				blockCache.logStats();
				inodeCache.logStats();
			}
			try {
				// Positions the archive at its start so the header written by create comes first
				// in the file.
				ctlFile.seek(0L);
			} catch (IOException e) {
				throw new FileLayerException(MESSAGES[33]);
			}
			signal.checkInterrupt();
			/**
			 * crank out the header
			 */
			try {
				fileList.create(set.getSetID(), incremental.getIncrementalID(), quota);
			} catch (UtilException e) {
				throw new ServerException(e);
			}

			signal.checkInterrupt();

			if (set.isUsingEncryption()) {
				try {
					// A null encryptionPassword throws here inside the try and is wrapped in a
					// ServerException by the catch below, as is any failure to build the key or
					// reader.
					CipherKey key = EncryptionKeys.EncryptionKeyWriter.createKey(set, encryptionPassword.toCharArray());
					ctlB=new CachedFileLayerReader(fileStore, inodeCache, blockCache,key);
					
				} catch (Exception e) {
					throw new ServerException( MESSAGES[34], e);
				}
			}else{
				try{
					ctlB=new CachedFileLayerReader(fileStore, inodeCache, blockCache);
				}catch(InvalidArgumentException e){
					throw new ServerException(e);
				}
			}
			
			
			
			try {
				fileSystem = partition.getFileSystem();
				// Every inode and directory read from here on goes through this reader and
				// therefore through the two caches.
				fileSystem.setReader(ctlB);
			} catch (Exception e) {
				throw new ServerException(MESSAGES[28]+ incrementalId + MESSAGES[37] + setId +MESSAGES[20]+partitionId+MESSAGES[0], e);
			}

			Directory root=null;
			InodeRef rootRef=null;
			Inode rootNode=null;
			try {
				rootRef = fileSystem.getRootRef();
				rootNode = fileSystem.getInode(rootRef);
				// The root inode is cast to Directory; a ClassCastException is not caught by the
				// IOException handler and propagates unwrapped.
				root = (Directory) fileSystem.openInode(rootNode);
			} catch (IOException e) {
				log.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
				throw new ServerException(MESSAGES[44]+ incrementalId + MESSAGES[18] + setId +MESSAGES[20]+partitionId+MESSAGES[0], e);
			}
			
			
			listFile = new ListFile();

			signal.checkInterrupt();
			entryCount = 0;
			// The root is passed with the partition id as its name and isRootDir set, which also
			// caches the root's entries in the file system.
			backupDirectoryContents(partitionId, root, rootNode, rootRef, true);
			if (log.isDebugEnabled()) {
				log.debug(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[41] + blockCache.getSummary() + MESSAGES[0]));
				DebugDumper.dump(blockCache.getBlocks(), log, 25);
				log.debug(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[36] + inodeCache.getSummary() + MESSAGES[0]));
				DebugDumper.dump(inodeCache.getNodes(), log, 25);
				log.debug(MESSAGES[31] + fileStore.getTotalIoBytes() + MESSAGES[0]);
			}
		} finally {
			// Each resource is closed in its own try so one failure is logged and does not stop
			// the rest; the reader and caches close before the record layer, the list and archive
			// after it, and the file layer is released last.
			if (ctlB != null) {
				try {
					ctlB.close();
				} catch (IOException e) {
					log.error(MESSAGES[42], e);
				}
				ctlB = null;
			}
			if (inodeCache != null) {
				try {
					inodeCache.close();
				} catch (Throwable t) {
					log.error(MESSAGES[43], t);
				}
			}
			if (blockCache != null) {
				try {
					blockCache.close();
				} catch (Throwable t) {
					log.error(MESSAGES[45], t);
				}
			}
			if (fileStore != null && partitionFileLayer!=null) {
				try {
					partitionFileLayer.getWriter().closeRecordLayer(fileStore);
				} catch (Throwable t) {
					log.error(MESSAGES[30], t);
				}
			}
			if (fileList != null) {
				try {
					fileList.close();
				} catch (Throwable t) {
					log.error(MESSAGES[40], t);
				}
			}
			try{
				if (ctlFile != null) {
					ctlFile.close();
				}
			} catch (Throwable t) {
				log.error(MESSAGES[38], t);
			}
			
			if( partitionFileLayer!=null){
				try{
					FileLayerManager.getInstance().release(partitionFileLayer);
				}catch(Throwable t){
					log.error(MESSAGES[35], t);
				}
			}
		}
	}
	/**
	 * Returns the offset of the record written for this entry, or -1 when a directory could not be
	 * opened because of an FsException.
	 */
	private long backupInode(String name, Inode inode, InodeRef inodeRef) throws ServerException, InterruptedException {
		signal.checkInterrupt();
		long fileOffset = -1L;
		ListFile lFile=null;
		 
        // The type values match the POSIX file-type bits S_IFDIR (directory) and S_IFLNK (symbolic
        // link); every other type is written as a plain list record.
        switch (FileTypeResolver.getFileType(inode)) {
        case 16384:
            try {
                if (log.isTraceEnabled()) {
                    log.trace( MESSAGES[1] + name + MESSAGES[0]);
                }
                Directory dir = (Directory) fileSystem.openInode(inode);
                fileOffset = backupDirectory(name, dir, inode, inodeRef);
            } catch (FsException fse) {
            	// An FsException on one directory is logged as a warning and the walk goes on,
            	// leaving the offset at -1; an IOException aborts the whole task.
            	log.warn( new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[4] + name + MESSAGES[3] + inodeRef.getInodeNumber() + MESSAGES[2]+ fse.getMessage()) );
            } catch (IOException ioe) {
                throw new ServerException(MESSAGES[4]+ name + MESSAGES[3] + inodeRef.getInodeNumber() + MESSAGES[2]+ ioe.getMessage(), ioe);
            }
            break;
		case 40960:
			ListSymLink lSymLink = new ListSymLink();
			SpecialFile specialFile;
			try {
				specialFile = (SpecialFile) fileSystem.openInode(inode);
			} catch (Exception e) {
				throw new ServerException(MESSAGES[5]+ name + MESSAGES[0], e);
			}
			if(specialFile==null){
				throw new ServerException(MESSAGES[5]+ name + MESSAGES[0], new NullPointerException());
			}
			// The symlink record carries the target read from the opened special file alongside
			// the inode data.
			lSymLink.copyFromInode(name, inode, inodeRef, specialFile.getTarget());
			lFile=lSymLink;
			
			fileOffset = fileList.writeFile(lFile);
			break;
		default:
			// The type is resolved again here and stored in the shared record together with the
			// name and inode data.
			listFile.copyFromInode(FileTypeResolver.getFileType(inode), name, inode, inodeRef);
			lFile=listFile;
			fileOffset = fileList.writeFile(lFile);
			break;	
				
		}
		// Incremented on every path that reaches here, including a directory skipped after an
		// FsException warning.
		entryCount++;
		return fileOffset;
	}
	private long backupDirectory(String dirName, Directory dir, Inode inode, InodeRef inodeRef) throws ServerException, InterruptedException {
		return backupDirectoryContents(dirName, dir, inode, inodeRef, false);
	}
	/**
	 * Writes a directory header that records the entry count, then one child offset per entry in
	 * key order, and returns the header's own offset so the caller can store it as this
	 * directory's offset.
	 */
	private long backupDirectoryContents(String dirName, Directory dir, Inode inode, InodeRef inodeRef, boolean isRootDir) throws ServerException, InterruptedException {
		
        int passCount = TaskWorker.runCount;

        signal.checkInterrupt();
        long dirOffset = -1;
        
        boolean errorOnDirectory;
        long nextInodeOffset = -1;

        Map entries;
        
        InodeRef ref=null;
        Inode refNode=null;
        String nodeName=null;
        
        // Only the root's entry map is cached in the file system; nested directories are read
        // without caching.
        entries = dir.getEntries();
        if (isRootDir) {
            fileSystem.cacheEntries(entries);
        }
        // The keys are copied into a list, so the same sequence drives both the count written in
        // the header and the iteration below.
        List keys = new Vector();

        keys.addAll(entries.keySet());
        /**
         * write the directory header
         */
        ListDirectory lDir=new ListDirectory();
        // The header records keys.size() entries before any child is written, so each iteration
        // below must append exactly one offset to keep the header and its offsets consistent.
        lDir.copyFromInode(dirName, inode, inodeRef, keys.size());
        dirOffset = fileList.writeFile(lDir);
        // Child entries are walked only when the directory name differs from the empty string and
        // from MESSAGES[51]; otherwise just the header is written.
        if (!dirName.equals("") && !dirName.equals(MESSAGES[51])) {
        	Iterator it = keys.iterator();
            while (it.hasNext()) {
                nextInodeOffset = 0xffffffffL;
                nodeName = (String) it.next();
                /**
                 * for each entry in the directory the offset of its record
                 * is written after the directory header.
                 */
                errorOnDirectory = false;
                try {
                    // The entry map returns an InodeRef per name; a missing ref or an unresolved
                    // inode raises a ServerException, which the handlers below do not catch.
                    ref = (InodeRef) entries.get(nodeName);
                    if (log.isTraceEnabled()) {
                        log.trace(MESSAGES[50] + nodeName + MESSAGES[46] + ref.getInodeNumber() + MESSAGES[0]);
                    }
                    if (ref != null) {
                    	refNode=fileSystem.getInode(ref);
                        if (refNode == null) {
                            throw new ServerException(MESSAGES[49] + nodeName + MESSAGES[48] + ref.getInodeNumber() + MESSAGES[0]);
                        }
                    } else {
                    	throw new ServerException(MESSAGES[49] + nodeName + MESSAGES[0]);
                    }
                } catch (FsException e) {
                    log.warn( new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[47] + dirName + MESSAGES[3] + inodeRef.getInodeNumber() + MESSAGES[2]+ e.getMessage()) );
                    errorOnDirectory = true;
                } catch (IOException e) {
                    throw new ServerException(MESSAGES[47]+ dirName + MESSAGES[48] + inodeRef.getInodeNumber() + MESSAGES[2]+ e.getMessage() + "", e);
                }
                // When the child's inode could not be read, the all-ones 32-bit value 0xffffffff
                // is written as its offset in place of a real record offset.
                if (errorOnDirectory) {
                    nextInodeOffset = 0xffffffffL;
                } else {
                    nextInodeOffset = backupInode(nodeName, refNode, ref);
                    if (passCount != 0) {
                        nextInodeOffset = 0xffffffffL;
                    }
                }
                // The offset for this child is appended to this directory's header, after the
                // child's own record and any of its descendants have been written.
                fileList.writeNextInodeOffset(lDir, nextInodeOffset);
                if (passCount != 0) {
                    break;
                }
            }
        }
        return dirOffset;
    
	}
	/**
	 * Does nothing when the file does not exist; otherwise the file must actually be deleted or a
	 * ServerException is thrown.
	 */
	public void replaceFile(File file) throws ServerException {
		QuotaTracker tracker = null;
		try {
			if (file.exists()) {
				// A second tracker on the same set is used only to hand the deleted file's bytes
				// back; it is released in the finally block whether or not the delete succeeds.
				tracker = new QuotaTracker(signal, set, true);
				long fileLen = file.length();
				boolean deleted = file.delete();
				if (!deleted) {
					throw new ServerException( MESSAGES[27]	+ file.getAbsolutePath());
				}
				// Bytes are credited only after a successful delete, for example a 4096-byte old
				// list frees 4096 bytes of quota.
				tracker.releaseBytes(fileLen);
			}
		} finally {
			if (tracker != null) {
				tracker.release();
			}
		}
	}
	
}

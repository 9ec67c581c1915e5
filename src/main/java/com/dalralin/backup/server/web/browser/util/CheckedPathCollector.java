/*
 * Builds three lists of absolute paths from a CheckedFileList for one snapshot: fully checked
 * directories, partially checked directories, and individually checked files. The constructor
 * stores the context and calls collectPaths at once, so getPaths returns the result afterwards.
 * collectPaths opens a SnapshotReader, attaches it to the checked list, and installs the root as
 * the current directory under id -1. It then walks getNextChecked in order, prefixing each entry's
 * path with the normalised mount point. The reader is closed in a finally block whether or not the
 * walk succeeds.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.list.checked.CheckedDirectory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFile;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodeRef;
import com.dalralin.backup.server.fs.SnapshotReader;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.ServerException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CheckedPathCollector {
	private static Logger logger = Logger.getLogger(CheckedPathCollector.class.getName());
	
	private Host host;
	private Set set;
	private Partition partition;
	private Incremental incremental;
	private String rootPath;
	private CheckedFileList checkedFiles;
	
	private CheckedFileListPaths paths;
	
	/**
	 * Regex applied to the mount point in collectPaths; every match is replaced by "/" before any
	 * path is joined to it.
	 */
	private static final String separatorPattern = decode("");
	
	/**
	 * All work runs eagerly here, so a reader or lookup failure surfaces from the constructor as
	 * ServerException rather than later from getPaths.
	 */
	public CheckedPathCollector(Host host,Set set,Partition partition,Incremental incremental,String rootPath,CheckedFileList checkedFiles) throws ServerException{

		this.host = host;
		this.set = set;
		this.partition = partition;
		this.incremental = incremental;
		this.rootPath = rootPath;
		this.checkedFiles = checkedFiles;
		
		collectPaths();
	}

	// XOR-decodes a stored string with a repeating five-value key
	private static String decode(String encoded){
		char[] chars = encoded.toCharArray();
		for(int i=0;i<chars.length;i++){
			int key;
			switch(i % 5){
				case 0:
					key = 48;
					break;
				case 1:
					key = 20;
					break;
				case 2:
					key = 9;
					break;
				case 3:
					key = 22;
					break;
				default:
					key = 21;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Assigned only at the end of a successful collectPaths, so any constructed instance already
	 * holds the result.
	 */
	public CheckedFileListPaths getPaths(){
		return paths;
	}

	private void collectPaths() throws ServerException {
		boolean loopBreak=OptionSet.loopBreak;
		SnapshotReader reader = null;
		List<String> fullDirList = new ArrayList<String>();
		List<String> partialDirList = new ArrayList<String>();
		List<String> partialFileList = new ArrayList<String>();
		String mountPoint = Partition.class.cast(incremental.getDevice())
			.getDeviceMountPoint();
		
		mountPoint = mountPoint.replaceAll(separatorPattern, "/");
			
		// Dropping a trailing slash keeps joins to a single separator: "/mnt/" becomes "/mnt", and
		// entry "data" then yields "/mnt/data".
		if(mountPoint.endsWith("/")){
			mountPoint = mountPoint.substring(0,mountPoint.length()-1);
		}
		
		try{
			reader = new SnapshotReader(host,set,partition,incremental,rootPath);
			reader.open();
			// The checked list gets the open reader before getNextChecked is first called; the
			// same reader is closed in the finally block.
			checkedFiles.setDiskSafeFileReader(reader);
			
			InodeRef rootNode = reader.getRootNode();
			Inode rootInode = reader.toKey(rootNode);
			reader.setRoot(reader.getDirectory(rootInode));
			
			// Id -1 is the root directory; an existing root entry is reused so its stored checked
			// state survives, otherwise a fresh one is created.
			int state = checkedFiles.getDirState(-1L);
			CheckedDirectory cDir;
			if(checkedFiles.getDirectory(-1L) != null)
				cDir = checkedFiles.getDirectory(-1L);
			else
				cDir = new CheckedDirectory(-1L);
			
			// The root's path is empty, so a fully checked root is stored as mountPoint + "/",
			// e.g. "/mnt/".
			cDir.setPath("");
			cDir.setInode(rootInode);
			cDir.setInodePtr(rootNode);
			if(state == 1){//All Checked
				cDir.setAllFilesChecked(true);
			}
			checkedFiles.setCurrentDirectory(cDir);
			
			CheckedFile entry = checkedFiles.getNextChecked();
			String lastPath = null;

			//Begin collect paths
			while(entry != null){
				// lastPath holds the prefix of the last fully checked directory, and entries under
				// it are skipped. Example: after "home/a" is added, lastPath is "home/a/", so
				// "home/a/x.txt" is skipped while "home/ab" is not. Skipping covers only entries
				// that arrive before a partial directory resets lastPath.
				if(lastPath == null || !entry.getPath().startsWith(lastPath) ){
						
					if(entry instanceof CheckedDirectory && checkedFiles.isDirCheckedFull(entry.getInodePtr().getPointer())){
						fullDirList.add(mountPoint + "/" + entry.getPath());
						// For a fully checked root, lastPath becomes "", which every later path
						// starts with, so nothing after it is collected.
						lastPath = entry.getPath().length() == 0 ? "" : entry.getPath() + "/";
					}else{
						if( entry instanceof CheckedDirectory){
						    partialDirList.add(mountPoint + "/" + entry.getPath());
						    // A partially checked directory ends any skip, because its own
						    // children must be listed individually.
						    lastPath = null;
						}else if(!(entry instanceof CheckedDirectory) && (lastPath == null || !entry.getPath().startsWith(lastPath))){
						    // Files are kept only when no enclosing fully checked directory
						    // already covers them.
						    partialFileList.add(mountPoint + "/" + entry.getPath());
						}
					}
				}
				entry = checkedFiles.getNextChecked();
			    if(loopBreak)break;
			}
			paths = new CheckedFileListPaths(fullDirList,partialDirList,partialFileList);
		}finally{
			 // Null when the SnapshotReader constructor threw, so there is nothing to close.
			 if(reader != null) reader.close();
		}    
	}
}

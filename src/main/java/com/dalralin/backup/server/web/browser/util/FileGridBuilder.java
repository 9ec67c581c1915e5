/*
 * Builds the browser grid for one directory of a snapshot, with one row per entry and the checkbox
 * state of each row. buildGrid opens the inherited reader and turns the checked-items string into
 * a sorted set. It looks up the CheckedDirectory for the requested inode and collects ListFile
 * entries, either the cPanel user's own directories at the top level or the requested directory's
 * listing. At the root, mount paths are added to that listing. The entries are sorted with
 * FileCompare, and addRow is called for each one in order, threading a running checked-child count
 * through the calls. The reader is closed in finally.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.list.FileCompare;
import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.filelayer.list.checked.CheckedDirectory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodeRef;
import com.dalralin.backup.server.fs.FileTypeResolver;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.backup.server.web.browser.BrowserRequest;
import com.dalralin.backup.server.web.screens.BrowserScreens;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ErrorFormatter;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Grid;
import com.dalralin.util.web.util.xml.GridRow;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FileGridBuilder extends BrowserBase{
	/**
	 * Message fragments, user-data keys, labels and a charset name, read by fixed index throughout
	 * the class, so the order of entries must not change.
	 */
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
	};
	private static Logger logger = Logger.getLogger(FileGridBuilder.class.getName());
	private Base64 base64Encoder = new Base64();

	private URLCodec urlCodec;
	
	public FileGridBuilder(User user,Host host,String webReportsDir){
		super(user,host,webReportsDir);
		// The charset named by strings[3] also encodes names to bytes in addRow, so both encoding
		// steps use the same charset.
		urlCodec = new URLCodec(strings[3]);
	}

	// XOR-decodes a stored string with a repeating five-value key
	private static String decode(String encoded){
		char[] chars = encoded.toCharArray();
		for(int i=0;i<chars.length;i++){
			int key;
			switch(i % 5){
				case 0:
					key = 83;
					break;
				case 1:
					key = 85;
					break;
				case 2:
					key = 37;
					break;
				case 3:
					key = 93;
					break;
				default:
					key = 36;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * checkMode selects the check behaviour (1 all, 2 selected, otherwise none); checkedItems
	 * feeds directory rows and checkedFileList feeds file rows in mode 2.
	 */
	public Grid buildGrid(Set set,Partition partition,Incremental incremental, String path,int checkMode,String checkedItems,CheckedFileList checkedFileList) throws WebException{
		boolean loopBreak=OptionSet.loopBreak;
		
		//BEGIN LOCAL VARS
		InodeRef inode = null;
		Inode inodeKey = null;
		FsEntry fileEntry = null;
		Directory parent = null;
		Map<ListFile,String> fileNameMap = new HashMap<ListFile,String>();
		int file_cnt=0;
		int entries=0;
		int checkedChildCount = 0;
		TreeSet<String> checkedItemList = null;
		boolean pathMount = false;
		
		//END LOCAL VARS
		Grid grid = new Grid();
		BrowserRequest request = BrowserRequest.parse(path);
		try{
			// Sets the inherited reader used by every lookup below; closeReader in finally
			// releases it on both success and failure.
			openReader(set,incremental);
			//Build TreeSet out of checked files passed in.
			if(checkedItems != null){
				String[] checkedItemsStringArray = StringUtils.split(checkedItems,"");
				// entries is the item count; addRow consults checkedItemList only when entries is
				// positive, and that happens only after the set has been built here.
				entries = checkedItemsStringArray.length;
				checkedItemList = new TreeSet<String>();
				
				for(String checkedItem:checkedItemsStringArray){
					checkedItemList.add(checkedItem);
					if(loopBreak)break;
				}
			}
			if(logger.isDebugEnabled()){
				logger.debug(strings[24] + path + strings[22] + request.getDirectoryId() + strings[21]);
			}
			
			
			// May be null; addRow then renders every file as unchecked in mode 2.
			CheckedDirectory checkedDirectory = checkedFileList.getDirectory(new Long(request.getInodeId()));
			if(logger.isDebugEnabled() && checkedDirectory==null){
				logger.debug(strings[15]); 
			}
			
			
			List<ListFile> listedFiles = new Vector<ListFile>();
			// IF TOP LEVEL, SHOW ALL SELECTED PATHS.
			if(user.isCPUser() && request.getDirectoryId() == -1){
				CPUserDir[] cpanelPaths = ((CPUser)user).getUserDirs();
				
				for(int x=0;x<cpanelPaths.length;x++){
					// Only user directories on this partition's device are listed, each resolved
					// by its path inside the device.
					if(partition.getDevicePath().equals(cpanelPaths[x].getDevice())){
						InodeRef curInode = reader.getRefForPath(cpanelPaths[x].getPathInDevice());
						inodeKey = null;
						fileEntry = null;
	
						// An unreadable inode or entry is logged and that user directory is left
						// out, so one bad entry does not abort the listing.
						try{
							inodeKey = reader.getInode(curInode);
							if(inodeKey !=null)
								fileEntry = reader.getEntry(inodeKey);
						}catch(FsException e){
							logger.warn(strings[23] + cpanelPaths[x].getName() + strings[28]+ curInode.getPointer() + strings[26] + e.getMessage()); 
							fileEntry = null;
						}
						if(fileEntry!=null){
							List pathList = reader.splitPath(cpanelPaths[x].getPathInDevice());
							String curFileName = (String)pathList.get(pathList.size()-1);
							ListFile f = null;
							// Entries whose last path component is empty or equals strings[25] are
							// not listed.
							if(!curFileName.equals("") && !curFileName.equals(strings[25])){
								// 16384 is the directory file type
								if(FileTypeResolver.getFileType(inodeKey) == 16384){
									f = new ListDirectory();
									((ListDirectory)f).copyFromInode(curFileName, inodeKey,curInode,((Directory)fileEntry).getEntries().size());
								}else{
									f = new ListFile();
									f.copyFromInode(inodeKey.getNumber(),curFileName, inodeKey, curInode);
									file_cnt+=1;
								}
								f.setFileLocatedAtOffet(0L);
								listedFiles.add(f);
								// Rows for these entries show the configured user-directory name
								// instead of the on-disk name.
								fileNameMap.put(f,cpanelPaths[x].getName());
							}
						}
					}
					if(loopBreak)break;
				}
			//ELSE list the requested directory.
			}else{
				Map<String,InodeRef> dirListing;
				FsEntry curEntry;
				InodeRef curInode; 
				// Directory id -1 lists the snapshot root; a failure to read it becomes a
				// WebException naming the incremental, set and device.
				if(request.getDirectoryId() == -1){
					try{
						inode = reader.getRootRef();
						inodeKey = reader.getInode(inode);
						parent = (Directory)reader.getEntry(inodeKey);
						pathMount = true;
					}catch(FsException e){
						throw new WebException(strings[17]+ incremental.getIncrementalID() + strings[19] + set.getSetID() +
								strings[18] + partition.getDevicePath() + strings[21],e);
					}
				}else{
					inode = reader.getRefForId(request.getInodeId());
					inodeKey = reader.getInode(inode);
					parent = (Directory)reader.getEntry(inodeKey);
					pathMount = false;
				}
				dirListing = parent.getEntries();
				
				//Mount paths if top level...
				if(pathMount){
					// Mount paths are merged into the root listing only, never into
					// subdirectories.
					reader.addMountPaths(dirListing);
				}
				
				for(String dirEntryName:dirListing.keySet()){ 
					curInode = dirListing.get(dirEntryName);
					inodeKey = null;
					try{
						// On FsException inodeKey stays null, so the entry is logged here and
						// skipped by the check below.
						inodeKey = reader.getInode(curInode);
					}catch(FsException e){
						logger.warn(strings[16] + dirEntryName + strings[28]+ curInode.getPointer() + strings[27]+ strings[14] + inode.getPointer() + strings[26] + e.getMessage()); 
					}
					ListFile f = null;
					if(inodeKey != null && !dirEntryName.equals("") && !dirEntryName.equals(strings[25])){
						// 16384 is the directory file type
						if(FileTypeResolver.getFileType(inodeKey) == 16384){
							try{
								if(inodeKey!=null)
									curEntry = reader.getEntry(inodeKey);
								else
									curEntry = null;
							}catch(FsException e){
								logger.warn(strings[23] + dirEntryName + strings[28]+ curInode.getPointer() + strings[26] + e.getMessage()); 
								curEntry = null;
							}
							// A directory whose entry cannot be read is still listed, with a child
							// count of 0.
							f = new ListDirectory();
							((ListDirectory)f).copyFromInode(dirEntryName, inodeKey,curInode,curEntry == null ? 0 : ((Directory)curEntry).getEntries().size());
						}else{
							f = new ListFile();
							f.copyFromInode(inodeKey.getNumber(),dirEntryName, inodeKey, curInode);
							// file_cnt counts only non-directories; rows are added after this loop
							// so that each row receives the final total.
							file_cnt+=1;
						}
						f.setFileLocatedAtOffet(0L);
						listedFiles.add(f);
					}
					if(loopBreak)break;
				}
			}
			
			
			//Sort the listed files
			
			Collections.sort(listedFiles,new FileCompare());
			
			// Rows follow FileCompare order, and the last flag is computed from the sorted
			// sequence.
			Iterator<ListFile> iter = listedFiles.iterator();
			while(iter.hasNext()){
				ListFile entry = iter.next();
				// The returned count is passed back in, so it accumulates across rows. In mode 1
				// with three files, it reaches 3 on the last row.
				checkedChildCount = addRow(set,partition,incremental, path, grid,
						fileNameMap.get(entry),entry,
						file_cnt,entries,checkedItemList,checkedDirectory,
						(!iter.hasNext()),checkedChildCount,checkMode);
			if(loopBreak)break;
			}
		}catch(IOException e){
			throw new WebException(strings[20] +ErrorFormatter.format(e),e);
		}finally{
			closeReader();
		}
		if(BrowserScreens.ScreenState.counter != 0) OptionSet.loopBreak= !loopBreak;
		return grid;
	}
	/**
	 * Convenience overload with no display-name override, so the row shows the entry's own name.
	 */
	protected int addRow(Set set,Partition partition,Incremental incremental, String path, Grid grid,ListFile entry,int fileCnt,int entries,TreeSet<String> checkedItemList,CheckedDirectory checkedDirectory,boolean last,int checkedChildCount,int checkMode){
		return addRow(set,partition,incremental,path,grid,null,entry,fileCnt,entries,checkedItemList,
				checkedDirectory,last,checkedChildCount,checkMode);
	}

	/**
	 * Returns the checked-child count, increased for each file this row counts as checked;
	 * directory rows never change it.
	 */
	protected int addRow(Set set,Partition partition,Incremental incremental, String path, Grid grid,String fileNameOverride,ListFile entry,int fileCnt,int entries,TreeSet<String> checkedItemList,CheckedDirectory checkedDirectory,boolean last,int checkedChildCount,int checkMode){
		// A null entry adds no row and leaves the count unchanged.
		if(entry == null)return checkedChildCount;
		String idStr = getRowId(entry,set,partition,incremental);			
		String type = null;
		String checkedText = null;
		String idClass = null;
		if(entry.isDirectory()){//Directory
			idClass = "";
			type = strings[6];
			if(checkMode == 1){//check all
				checkedText = "";
			}else if(checkMode == 2){//check selected
				// Directory rows in mode 2 depend on whether the row id is among the checked
				// items; with no items, the unchecked branch is taken.
				if(entries>0){
					if(checkedItemList.contains(idStr)){
						checkedText = "";
					}else{
						checkedText = "";
					}
				}else{
					checkedText = "";
				}
			}else{//check none
				checkedText = "";
			}
		}else{//File
			idClass = "";
			type = strings[1];
			if(checkMode == 1){//check all
				checkedText = "";
				checkedChildCount++;
			}else if(checkMode == 2){//check selected
				if(checkedDirectory!=null){
					// Files covered by an all-checked directory are shown checked but are not
					// added to checkedChildCount; only individually checked files increase it.
					if(checkedDirectory.isAllFilesChecked()){//Just check because the whole path is checked 
						checkedText = "";
					}else{
						try{
							if(checkedDirectory.isFileChecked(entry.getName())){
								checkedText = "";
								checkedChildCount++;
								if(logger.isDebugEnabled()) logger.debug(strings[10] + entry.getInodeNumber() + strings[2]);
							}else{
								checkedText = "";
							}
						}catch(Exception e){
							checkedText = "";
						}
					}
				}else{
					checkedText = "";
				}
			}else{//check none
				checkedText = "";
			}
		}
		GridRow row = new GridRow(idStr);
		row.addUserData(strings[7], idClass);
		row.addUserData(strings[12], path);
	    try {
	    	// The name is Base64-encoded and then URL-encoded, both using the strings[3] charset,
	    	// so any name becomes an ASCII user-data value.
	    	String fileNameEncoded = new String(base64Encoder.encode(entry.getName().getBytes(strings[3])));
			String fileName = new String(urlCodec.encode(fileNameEncoded.getBytes(strings[3])));
			row.addUserData(strings[9], fileName);
		} catch (UnsupportedEncodingException e1) {
			// If that charset is unsupported, Base64 of strings[11] in the platform default
			// charset is stored instead.
			row.addUserData(strings[9] , new String(base64Encoder.encode(strings[11].getBytes())));
		}
		row.addUserData(strings[8], entry.getSize());
		row.addUserData(strings[13], entry.getModifiedTime());
		row.addUserData(strings[5], fileCnt);
		row.addUserData(strings[4], checkedText);
		if(last){
			// Only the final row carries the accumulated checked-child count.
			row.addUserData(strings[0], checkedChildCount);
		}
		
		
		String filename = "";
		if(fileNameOverride == null)
			filename = entry.getName();
		else
			filename = fileNameOverride;
		// The display name is HTML-escaped and the result is then XML-escaped, since it is placed
		// in grid cell text.
		filename = StringEscapeUtils.escapeXml(StringEscapeUtils.escapeHtml(filename));
		// Cells are added in a fixed order: check state, type, name, friendly size, formatted
		// modification date, mode string, user id, group id and inode number.
		row.addCell(checkedText);
		row.addCell(type);
		row.addCell(filename);
		row.addCell(Quota.getFriendlyDiskString(entry.getSize()));
		row.addCell(DateFormats.getDateFormat().format(entry.getRealModifiedTime()));
		row.addCell(FileTypeResolver.formatMode((int)entry.getMode()));
		row.addCell(entry.getUserID());
		row.addCell(entry.getGroupID());
		row.addCell(entry.getInodeNumber());
		
		grid.addRow(row);
		return checkedChildCount;
	}
}

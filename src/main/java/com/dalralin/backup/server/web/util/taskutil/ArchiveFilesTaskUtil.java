/*
 * Builds, checks and redisplays an archive-files task for one host and user from web request
 * parameters. validateTask reads the request into fields (recovery-point flags, archive and
 * destination types with their option maps, passphrase) and records problems in errors; when
 * onTaskInit is true it also loads the set, partition and incremental and turns the checked file
 * list into full directories, partial directories and files. getTask builds the ArchiveFilesTask
 * once from those lists and copies the current option fields onto it on every call.
 * putTaskOptionsForTask goes the other way, writing a saved task back into request parameters and
 * template context so its form can be shown again.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.archive.DestinationType;
import com.dalralin.backup.server.archive.DestinationTypes;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.ArchiveFilesTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.backup.server.web.context.BackupContext;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.option.IntegerUIInputOption;
import com.dalralin.backup.server.web.option.IntegerUISelectOption;
import com.dalralin.backup.server.web.option.UIOption;
import com.dalralin.backup.server.web.option.UIInputValidationException;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchiveFilesTaskUtil extends CheckedFileListTaskUtil {
	/**
	 * Null until getTask builds it or setTask assigns it; once set, getTask reuses it and only
	 * refreshes the option fields.
	 */
	protected ArchiveFilesTask task;
	
	protected String localFSPath;
	protected Boolean isEncrypted;
	
	protected Boolean useLatestRecoveryPoint;
	protected Boolean useRecoveryPointDate;
	
	protected String passphrase;
	protected FileArchiveType archiveType;
	protected DestinationType destinationType;
	
	/**
	 * Filled only by convertCheckedFileList and handed to the task the first time getTask builds
	 * it.
	 */
	protected List archiveFullDirs;
	protected List archiveSomeDirs;
	protected List archiveFiles;
	
	/**
	 * Keyed by each UIOption's parameter name, holding the value returned by its validate call; a
	 * new map replaces the old one on every validation pass.
	 */
	protected Map archiveInputOptions;
	protected Map destinationInputOptions;
	
	public static final String OPTIONS_TEMPLATE_NAME;
	
	/**
	 * Filled by the static initializer; its entries serve as request parameter names, template
	 * context keys and error text.
	 */
	private static final String[] stringTable;
	
	private static final String examplePattern1;
	private static final String examplePattern2;
	private static final String examplePattern3;
	
	protected ArchiveFilesTaskUtil(String name, User user, Host host, BackupContext data, WebRequestContext params){
		super(name,user,host,data, params);
		
	}
	
	protected ArchiveFilesTask newTask(){
		return new ArchiveFilesTask();
	}
	
	/**
	 * The first call loads state and the set before building the task. Later calls skip that
	 * loading and only overwrite the option fields, so a cached task keeps its original file
	 * lists.
	 */
	public Task getTask() throws WebException, WebDisplayErrorException{
		if( task == null ){
			loadStateIDs();
			loadStateDirs();
			loadCheckedFileList();
			loadSet();
			task = new ArchiveFilesTask();
			task.setArchiveFiles(this.archiveFiles);
			task.setArchiveFullDirs(archiveFullDirs);
			task.setArchiveSomeDirs(archiveSomeDirs);
			
			// The set and incremental are pinned on the task only when a specific recovery point
			// was chosen.
			if( !useLatestRecoveryPoint ){
				task.setDiskSafe(this.set);
				task.setRecoveryPoint(this.incremental);
			}
		}

		task.setEncrypted(isEncrypted);
		task.setUseLatestRecoveryPoint(useLatestRecoveryPoint);
		task.setUseRecoveryPointDate(useRecoveryPointDate);
		task.setArchiveType(archiveType);
		task.setArchiveOptions(archiveInputOptions);
		task.setDestinationType(destinationType);
		task.setDestinationOptions(destinationInputOptions);
		
		// The passphrase is copied only for encrypted sets; otherwise the task's passphrase is
		// left untouched.
		if( isEncrypted ){
			task.setPassphrase(passphrase);
		}
		
		return task;
	}

	public String getTaskOptionTemplateName(){
		return OPTIONS_TEMPLATE_NAME;
	}
	
	public void initTemplateForTask() throws WebException {
		 putArchiveTypes();
		 putArchiveTypeSelectBox();
		 putDestinationTypes();
		 putDestinationTypeSelectBox();
		 putExamplePatterns();
		 
		 // A default of -1 means the request carried no set ID, and then no encryption flags go
		 // into the context.
		 long setId = params.getLong(stringTable[0], -1);
		 if (setId != -1) {
			 putEncryption(setId);
		 }
	}
	
	public void putTaskOptionsForTask(Task task) throws WebException{
		ArchiveFilesTask aftask = (ArchiveFilesTask)task;

		params.setString(stringTable[18], stringTable[4]);	
		params.setString(stringTable[19], aftask.getEncrypted() + "");

		// Types are stored as ordinals under the same keys that validateArchiveType and
		// validateDestinationType read.
		params.setInt(stringTable[17], aftask.getArchiveType().ordinal());
		params.setInt(stringTable[13], aftask.getDestinationType().ordinal());
		
		params.setObject(stringTable[20], aftask.getUseLatestRecoveryPoint());
		params.setObject(stringTable[2], aftask.getUseRecoveryPointDate());
		
		UIOption option;
		for (Object element : aftask.getArchiveType().getInputOptions()) {
			option = (UIOption) element;
			putUIOptionValue(option,aftask.getArchiveOptions());
		}
		
		for (Object element : aftask.getDestinationType().getInputOptions()) {
			option = (UIOption)element;
			putUIOptionValue(option, aftask.getDestinationOptions() );
		}
		
		// Must be assigned before getSet, which branches on this flag.
		this.useLatestRecoveryPoint = aftask.getUseLatestRecoveryPoint();
		
		getSet();
		
		long setID = -1L;
		
		// With no disk safe saved, the host's active set is used instead; both lookup failures
		// become a WebException naming the host.
		if( aftask.getDiskSafe() == null ){
			try {
				setID = host.getActiveSet().getSetID();
			} catch (OMException e) {
				throw new WebException(stringTable[5] + host.getHostName() + "",e);
			} catch (OMNotFoundException e) {
				throw new WebException(stringTable[5] + host.getHostName() + "",e);
			}
		}else{
			setID = aftask.getDiskSafe().getSetID();
		}
		
		putEncryption(setID);
	}
	
	/**
	 * Integer-typed options are written as Integer and all others as their toString form, matching
	 * how each option type reads its parameter.
	 */
	protected void putUIOptionValue(UIOption option, Map values){
		
		if( option instanceof IntegerUIInputOption || option instanceof IntegerUISelectOption ){
			params.setInteger( option.getParamName(), (Integer)values.get(option.getParamName()) );
		}else{
			params.setString( option.getParamName(), values.get(option.getParamName()).toString() );
		}
	}

	public void validateTask(boolean onTaskInit) throws WebException, WebDisplayErrorException{
		validateUseLatestRecoveryPoint();
		validateUseRecoveryPointDate();
		// The set, partition and incremental are validated on init or when a specific recovery
		// point is chosen; otherwise only the host's active set ID is checked.
		if( onTaskInit || !useLatestRecoveryPoint){
			validatePartitionDevicePath(false);
			validateIncremental(false);
			validateSet(false);
		}else{
			webOM.checkSetID( host.getActiveSetID() );
		}
		
		validateArchiveType();
		validateArchiveOptions();
		validateDestinationType();
		validateDestinationOptions();
	

		// Any error so far stops here, before loadSet, because validatePassphrase needs the loaded
		// set.
		if( errors.isEmpty() == false ){
			throw new WebDisplayErrorException(stringTable[8]);
		}else{
    	        loadSet();
    	        validatePassphrase();
		}
		
		// The file list is converted only on init. It needs the passphrase from validatePassphrase
		// so the worker can read an encrypted set.
		if( onTaskInit ){
			validateCheckedFileList();
			validateStateLists();
			try{
		        loadSet();
		        loadPartition();
		        loadIncremental();
		        
		        loadStateIDs();
				loadStateDirs();
				
		        loadCheckedFileList();
		        convertCheckedFileList();
			}catch(ServerException e){
				throw new WebException(e);
			}
			
		}
	}
	
	protected int[] getRequiredPermissions() {
		return ArchiveFilesTask.REQUIRED_PERMISSIONS;
	}

	public void validateTaskIsPossible() throws WebException{
		if( host.isArchivingModuleEnabled() == false ){
			// A disabled archiving module records one error and returns, so the user check below
			// is skipped.
			errors.addError( stringTable[23], stringTable[21] );
			return;
		}

		if( user.isCPUser() ){
			errors.addError(  stringTable[23],stringTable[22]);
		}

	}
	
	public void setTask(Task task){
		this.task = ArchiveFilesTask.class.cast(task);
	}
	
	protected boolean isDefaultSave(){
		return true;
	}
	
	protected void getSet() throws WebException{
		// With the latest recovery point, the host's active set is used and its ID is stored in
		// the context. If none is found, the method returns without an error and leaves set
		// unchanged.
		if(useLatestRecoveryPoint){
			try {
				set = host.getActiveSet();
				data.getContextMap().put(stringTable[0], set.getSetID());
				return;
			} catch (OMException e) {
				throw new WebException(stringTable[5] + host.getHostName() + "");
			} catch (OMNotFoundException e) {
				return;
			}
		}
		// Otherwise the set is looked up by the ID in the request. A missing set becomes a field
		// error rather than an exception.
		setID = params.getLong(stringTable[0]);
		
		try {
			set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
			data.getContextMap().put(stringTable[0], setID);
		} catch (OMException e) {
			throw new WebException(stringTable[5] + host.getHostName() + "");
		} catch (OMNotFoundException e) {
			errors.addError(stringTable[15], stringTable[14]);
		}
	}
	
	protected void putArchiveTypeSelectBox(){
		SelectBox box = DestinationTypes.fileArchiveSelectBox();
		data.getContextMap().put(box.getName(), box);
	}
	
	protected void putDestinationTypeSelectBox(){
		SelectBox box = DestinationTypes.destinationSelectBox(user);
		data.getContextMap().put(box.getName(), box);
	}
	
	protected void putArchiveTypes(){
		data.getContextMap().put(stringTable[1], FileArchiveType.values() );
	}
	
	/**
	 * LOCAL is offered only to super users. For example, with LOCAL and two other types, a
	 * non-super user sees two entries.
	 */
	protected void putDestinationTypes(){
		List types = new ArrayList();
		DestinationType[] values = DestinationType.values();
		for (DestinationType type : values) {
			if( type != DestinationType.LOCAL ){
				types.add(type);
			}else{
				if( user.isSuperUser() ){
					types.add(type);
				}
			}
		}
		data.getContextMap().put(stringTable[3], types.toArray() );
	}
	
	protected void putExamplePatterns(){
		// All three examples are formatted with this one Date, so they show the same moment.
		java.util.Date now = Calendar.getInstance().getTime();
		
		data.getContextMap().put(stringTable[29], examplePattern1);
		data.getContextMap().put(stringTable[25], FilenameTemplateUtil.format(examplePattern1, now) );
		data.getContextMap().put(stringTable[26], examplePattern2);
		data.getContextMap().put(stringTable[27], FilenameTemplateUtil.format(examplePattern2, now) );
		data.getContextMap().put(stringTable[28], examplePattern3);
		data.getContextMap().put(stringTable[24], FilenameTemplateUtil.format(examplePattern3, now) );
	}
	

	protected void validateUseLatestRecoveryPoint() throws WebException{
		this.useLatestRecoveryPoint = params.getBoolean(stringTable[20]);
	}
	
	protected void validateUseRecoveryPointDate() throws WebException{
		this.useRecoveryPointDate = params.getBoolean(stringTable[2]);
	}
	
	protected void validateArchiveType() throws WebException{
		// A missing parameter passes -1 to the lookup. A ServerException becomes a field error,
		// and archiveType keeps any earlier value.
		Integer type = params.getInt(stringTable[17], -1);
		try {
			this.archiveType = DestinationTypes.fileArchiveTypeOf(type);
		} catch (ServerException e) {
			errors.addError(stringTable[17], stringTable[16]);
		}
	}
	
	/**
	 * Options are checked only for a resolved type; otherwise the map stays empty and the type
	 * error already explains why.
	 */
	protected void validateArchiveOptions(){
		this.archiveInputOptions = new HashMap();
		if( archiveType != null )
			validateInputOptions( archiveType.getInputOptions(), this.archiveInputOptions );
	}
	
	protected void validateDestinationOptions(){
		this.destinationInputOptions = new HashMap();
		if( destinationType != null )
			validateInputOptions( destinationType.getInputOptions(), this.destinationInputOptions );
	}
	
	/**
	 * Each option validates its raw string, which is null when the parameter is absent. Failures
	 * are recorded under the option's name and skipped, so the map can end up partial.
	 */
	protected void validateInputOptions(List options, Map values){
		for (Object o1 : options) {
			UIOption opt = (UIOption) o1;
			try {
				Object value = opt.validate(params.getString(opt.getParamName(), null));
				values.put(opt.getParamName(), value);
			} catch (UIInputValidationException e) {
				this.errors.addError(opt.getParamName(), e.getLocalizedMessage());
			}
		}
	}
	
	protected void validateDestinationType() throws WebException{
		Integer type = params.getInt(stringTable[13], -1);
		try {
			this.destinationType = DestinationTypes.destinationTypeOf(type);
		} catch (ServerException e) {
			errors.addError(stringTable[13], stringTable[12]);
		}
	}
	
	protected void validatePassphrase(){
		if( set.isUsingEncryption() ){
			isEncrypted = true;
			passphrase = params.getString(stringTable[10], null);
			// A passphrase of only spaces trims to length zero and is rejected the same way as a
			// missing one.
			if( passphrase == null || passphrase.trim().length() < 1 ){
				errors.addError(stringTable[10], stringTable[9]);
			}
		}else{
			isEncrypted = false;
		}
	}
	
	protected void convertCheckedFileList() throws ServerException{
		// Needs set, partition, incremental and passphrase loaded first, as validateTask does in
		// its init branch.
		CheckedFileListPaths paths = this.getWorkerServerClient().getCheckedFileListPaths(host, set, partition, incremental, passphrase, checkedFileList);
		
		this.archiveFullDirs = paths.getArchiveFullDirs();
		this.archiveSomeDirs = paths.getArchiveSomeDirs();
		this.archiveFiles = paths.getArchiveFiles();
	}

	/**
	 * Puts two context flags only when the set uses encryption. A set that is not found is
	 * ignored, so no flags are set.
	 */
	private void putEncryption(long setId) throws WebException {
		try {
			if (PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setId, host).isUsingEncryption()) {
				data.getContextMap().put(stringTable[6], stringTable[4]);
				data.getContextMap().put(stringTable[7], stringTable[4]);
			}
		} catch (OMException e) {
			throw new WebException(stringTable[5] + host.getHostName() + "");
		} catch (OMNotFoundException e) {
		}
	}

	// Strings are stored XOR-encoded with a repeating five-value key
	private static String decode(String encoded) {
		// XOR is its own inverse, so applying the same key cycle again would restore the input.
		// The result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends only on the position modulo 5; for example, index 7 uses the key for
			// case 2.
			switch (i % 5) {
			case 0:
				key = 8;
				break;
			case 1:
				key = 124;
				break;
			case 2:
				key = 61;
				break;
			case 3:
				key = 108;
				break;
			default:
				key = 34;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

    static {
        // Runs once at class load, so every constant is ready before any instance method reads it.
        examplePattern3 = decode("");
        OPTIONS_TEMPLATE_NAME = decode("");
        examplePattern2 = decode("");
        examplePattern1 = decode("");
        // Decoded in order, so each stringTable index matches the position of its entry in this
        // array.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        stringTable = decoded;
    }
}

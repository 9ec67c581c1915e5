/*
 * Streams a chosen set of backed-up files to the browser as one archive, over a two-step
 * transaction. In process, step 0 sets a template and moves the transaction to step 1. Step 1
 * reads request and session parameters and resolves the host, set, partition and incremental. It
 * then turns the included and excluded path parameters into directory ids, records them on the
 * session's checked file list, and asks the worker server for the resulting directory and file
 * lists. Finally it picks an archive type, validates that type's options, builds the archive
 * stream by reflection, and has a PartitionArchiveWorker write into the response. The fields hold
 * per-request state filled in that order, so each step relies on the ones before it.
 */
package com.dalralin.backup.server.web.download;

import com.dalralin.backup.server.archive.DestinationTypes;
import com.dalralin.backup.server.archive.FileArchiveOutputStreamWrapper;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.task.worker.PartitionArchiveWorker;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.browser.BrowserRequest;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.screenbase.BackupScreen;
import com.dalralin.backup.server.web.option.UIInputOption;
import com.dalralin.backup.server.web.option.UIInputValidationException;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.ACLException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.WebScreen;
import com.dalralin.util.web.WebView;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.Transaction;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ArchiveDownloadPage extends BackupScreen{

	private static Logger logger = Logger.getLogger( ArchiveDownloadPage.class.getName() );
	
	public static final String pageName;
	private static final String strings[];

	/**
	 * Decodes the page name and the message table once, at class load; call sites refer to
	 * messages only by index into strings, so reordering the encoded array changes which message
	 * each call site uses.
	 */
	static
	{
		pageName = decode("");
		String encoded[] = {
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		strings = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++)
			strings[i] = decode(encoded[i]);
	}

	protected Boolean useCompression;
	protected Boolean useEncryption;
	
	protected String archiveName;
	protected String archiveDescription;
	protected FileArchiveType archiveType;
	
	/**
	 * Lists returned by the worker server in loadPathLists and handed unchanged to
	 * PartitionArchiveWorker.setPaths.
	 */
	protected List archiveFullDirs;
	protected List archiveSomeDirs;
	protected List archiveFiles;
	
	/**
	 * Validated option values keyed by parameter name; openArchiveStream uses each key as the name
	 * of a declared field of the archive class.
	 */
	protected Map inputOptionValues;
	
	protected CheckedFileList checkedFileList;
	
	protected String includedPaths;
	protected String excludedPaths;
	protected String includedPathArray[];
	protected String excludedPathArray[];
	
	/**
	 * Directory ids parsed in parseDirIds, index-aligned with includedPathArray and
	 * excludedPathArray.
	 */
	protected Long includedDirStates[];
	protected Long excludedDirStates[];
	
	protected FileArchiveOutputStreamWrapper archiveStream;
	protected OutputStream outputStream;
	protected String destination;
	
	// Reverses the XOR obfuscation applied to the string constants.
	private static String decode(String encoded)
	{
		char chars[] = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			int key;
			switch(i % 5)
			{
			case 0:
				key = 82;
				break;
			case 1:
				key = 80;
				break;
			case 2:
				key = 25;
				break;
			case 3:
				key = 86;
				break;
			default:
				key = 124;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// XOR with the same key sequence is its own inverse, and interning lets equal decoded
		// strings share one instance.
		return new String(chars).intern();
	}
	
	@Override
	public void process(WebRequestContext webContext)
		throws WebException , InvalidUserException
	{
		// A WebDisplayErrorException from either step is not rethrown; it only sets the
		// display-error flag on the context.
		try
		{
			initialize(webContext);
			transaction = Transaction.get(webContext , getPageName());
			// Any step value other than 0 or 1 is rejected with a WebException.
			switch(transaction.getStep())
			{
			case 0:
				beginTransaction();
				break;
			case 1:
				createWorkerServerClient();
				break;
			default:
				throw new WebException(strings[11]);
			}
		}catch(WebDisplayErrorException wdee){
			webContext.setDisplayError(true);
		}
	}
	protected void beginTransaction()
		throws WebException , WebDisplayErrorException
	{
		webRequest.setTemplate(strings[10]);
		// Moving the transaction to step 1 makes the next request in this transaction run
		// createWorkerServerClient.
		transaction.update(webRequest , 1);
	}

	protected void createWorkerServerClient()
		throws WebException , WebDisplayErrorException
	{
		// Rendering is turned off and view, screen and template are cleared because this step
		// writes archive bytes straight to the response instead of a page.
		webRequest.setRender(false);
		webRequest.setView(( WebView ) null);
		webRequest.setScreen(( WebScreen ) null);
		webRequest.setTemplate(( String ) null);
		readHostParam(true);
		readSetParam(false);
		readPartitionParam(false);
		readIncrementalParam(false);
		loadCheckedFileList();
		loadPathParams();
		// checkErrors is called after each group of steps that can record errors, before the next
		// group uses their results.
		checkErrors();
		try
		{
			// Order matters: splitPaths needs the strings from loadPathParams, parseDirIds needs
			// the split arrays, addDirStates needs the ids and the checked file list, and
			// loadPathLists needs the updated list plus host, set, partition and incremental.
			loadHost();
			loadSet();
			loadPartition();
			loadIncremental();
			splitPaths();
			parseDirIds();
			addDirStates();
			loadPathLists();
		}
		catch(ServerException se)
		{
			throw new WebException(se);
		}
		checkErrors();
		loadArchiveType();
		checkErrors();
		// loadInputOptions reads archiveType, which stays null when loadArchiveType records an
		// error, so it follows that check.
		loadInputOptions();
		validateDestination();
		try
		{
			try
			{
				// The response stream has to be fetched before openArchiveStream, which passes it
				// to the archive's open method.
				outputStream = webRequest.getResponse().getOutputStream();
			}
			catch(IOException ioe)
			{
				throw new WebException(strings[4]);
			}
			try{
				openArchiveStream();
			}catch(ServerException se){
				throw new WebException(se);
			}
			// Headers use the MIME type reported by the chosen archive stream, and the destination
			// has CR and LF removed before it goes into the header value.
			webRequest.getResponse().setContentType(archiveStream.getMIMEType());
			webRequest.getResponse().setHeader(strings[7], strings[6] + stripLineBreaks(destination));
			// The worker writes entries into archiveStream, which wraps the response stream, so
			// the download body is produced while doWork runs.
			PartitionArchiveWorker workerClient = new PartitionArchiveWorker(host , backupSet , incremental , archiveStream);
			workerClient.setResumeFlag(Boolean.valueOf(false));
			try
			{
				workerClient.setPaths(archiveFullDirs, archiveSomeDirs, archiveFiles);
				workerClient.doWork();
			}
			catch(ServerException se){
				throw new WebException(strings[5], se);
			} catch (InterruptedException e) {

			}
		}
		finally{
                    // The archive stream is closed in finally whether or not the worker succeeded;
                    // it is still null when construction failed, and a close failure becomes a
                    // WebException.
                    if(archiveStream != null)
                    {
			try {
                            archiveStream.close();
			}catch(IOException e){
                            throw new WebException(strings[3], e);
			}
                    }
		}	
	}
	
	// Keeps a user supplied value from splitting the response header.
	private static String stripLineBreaks(String value)
	{
		if(value == null)
			return null;
		// For example, "a\r\nb.zip" becomes "ab.zip"; null passes through as null.
		return value.replaceAll("[\\r\\n]", "");
	}
	
	@Override
	public String getPageName() {
		return pageName;
	}
	
	protected void loadArchiveType(){
		// A missing or non-integer parameter becomes -1; when DestinationTypes throws for the
		// value, an error is recorded under that same parameter name and archiveType is left null.
		Integer destinationType = parameters.getInt(strings[9], -1);
		try {
			archiveType = DestinationTypes.fileArchiveTypeOf(destinationType);
		} catch (ServerException e) {
			errors.addError(strings[9], strings[8]);
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void loadInputOptions(){
		inputOptionValues = new HashMap();
		// Each option validates its own raw value, which is null when the parameter is absent;
		// valid results are stored by parameter name, and failures become field errors carrying
		// the exception's localized message, so one pass checks every option.
		Iterator inputOptionIter = archiveType.getInputOptions().iterator();
        for(;inputOptionIter.hasNext();){
        	UIInputOption option = (UIInputOption)inputOptionIter.next();
        	try{
        		Object optionValue = option.validate(parameters.getString(option.getParamName(),null));
        		inputOptionValues.put(option.getParamName(),optionValue);
        	}catch(UIInputValidationException e){
        		errors.addError(option.getParamName(),e.getLocalizedMessage());
        	}
        }
	}
	
	protected void loadCheckedFileList(){
		Parameters params = user.getSessionParams();
		// The checked file list lives in the user's session params so it persists across requests;
		// it is created and stored when absent, and reset when it does not match the current
		// volume size, page index and server address.
		checkedFileList = (CheckedFileList)params.getObject(strings[23]);
		if(checkedFileList == null){
			checkedFileList = new CheckedFileList(volumeSize , pageIndex , serverAddress);
			params.setObject(strings[23], checkedFileList);
		}else if(!checkedFileList.isSameList(volumeSize , pageIndex , serverAddress)){
			checkedFileList.reset(volumeSize , pageIndex , serverAddress);
		}
	}
	
	protected void loadPathParams()
		throws WebDisplayErrorException
	{
		includedPaths = webRequest.getRequestParameters().getString(strings[22]);
		excludedPaths = webRequest.getRequestParameters().getString(strings[21]);
		// Only the case where both parameters are absent is an error; either one alone is enough.
		if(includedPaths == null && excludedPaths == null)
			errors.addError(strings[19], strings[16]);
		if(logger.isDebugEnabled())
		{
			if(includedPaths != null)
				logger.debug(strings[20] + includedPaths + strings[18]);
			if(excludedPaths != null)
				logger.debug(strings[17] + excludedPaths + strings[18]);
		}
	}

	protected void validateDestination()
		throws WebDisplayErrorException
	{
		destination = webRequest.getRequestParameters().getString(strings[13]);
		// A null, empty or whitespace-only destination records an error.
		if(destination == null || destination.trim().equals(""))
			errors.addError(strings[13], strings[12]);
	}
	
	protected void splitPaths(){
		// defaultString turns a missing parameter into an empty string, so each array is non-null.
		includedPathArray = StringUtils.split(StringUtils.defaultString(includedPaths),"");
		excludedPathArray = StringUtils.split(StringUtils.defaultString(excludedPaths),"");
	}

    
	protected void parseDirIds()
		throws WebException , WebDisplayErrorException
	{
		// Each array is sized from its path array so that state i belongs to path i.
		includedDirStates = new Long[includedPathArray.length];
		excludedDirStates = new Long[excludedPathArray.length];
		try
		{
			for(int i = 0; i < includedPathArray.length; i++)
				includedDirStates[i] = BrowserRequest.parseDirId(includedPathArray[i]);
	
	        for(int i = 0; i < excludedPathArray.length; i++)
	            excludedDirStates[i] = BrowserRequest.parseDirId(excludedPathArray[i]);
		}catch(IllegalArgumentException e){
			throw new WebException(strings[0],e);
		}
	}
		
	protected void addDirStates()
		throws WebException
	{
		// Records the parsed ids on the session's checked file list, which loadPathLists then
		// sends to the worker server.
		checkedFileList.addDirStates(includedDirStates, excludedDirStates);
		if(logger.isDebugEnabled()){
			logger.debug(strings[2] + checkedFileList);
			logger.debug(strings[1] + checkedFileList.dirStatesToString());
		}
	}
	
	protected void loadPathLists()
		throws ServerException
	{
		// The worker server resolves the checked selection into the three lists stored in
		// archiveFullDirs, archiveSomeDirs and archiveFiles.
		CheckedFileListPaths checkedFileListPaths = connectWorkerServer().getCheckedFileListPaths(host , backupSet , partition ,  incremental , archiveName , checkedFileList);
		archiveFullDirs = checkedFileListPaths.getArchiveFullDirs();
		archiveSomeDirs = checkedFileListPaths.getArchiveSomeDirs();
		archiveFiles = checkedFileListPaths.getArchiveFiles();
	}
	
	protected void openArchiveStream()
		throws ServerException
	{
		Class archiveClass = archiveType.getOutputStreamClass();
		try {
			// getConstructor finds only a public no-argument constructor, so the archive class
			// must declare one.
			Constructor archiveContructor = archiveClass.getConstructor();
			archiveStream = (FileArchiveOutputStreamWrapper)archiveClass.cast(archiveContructor.newInstance());
			// Copies each validated option onto the field of the same name.
			Iterator inputIter = inputOptionValues.keySet().iterator();
			for(;inputIter.hasNext();){
				String fieldName = (String)inputIter.next();
				// getDeclaredField searches only the class itself, not its superclasses;
				// setAccessible allows private fields, and an option name with no matching field
				// ends in a RuntimeException.
				Field field = archiveClass.getDeclaredField(fieldName);
				field.setAccessible(true);
				field.set(archiveStream, inputOptionValues.get(fieldName));
			}
			// open runs only after every option field has been set, so the stream starts with its
			// configured values.
			archiveStream.open(outputStream);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	protected void checkRestorePermission()
		throws ACLException
	{
		// Records the error for display and also throws, so the caller stops and the message can
		// still be shown.
		if(!user.canRestoreHostFiles(host))
		{
			errors.addError(strings[15], strings[14]);
			throw new ACLException(strings[14]);
		}
	}		
	@Override
	protected boolean isCpUserAllowed()
	{
			// Returns true unconditionally for this page.
			return true;
	}

}

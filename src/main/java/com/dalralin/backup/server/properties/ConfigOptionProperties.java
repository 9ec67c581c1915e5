/*
 * Keeps configuration values in a process-wide Properties singleton backed by a single file. The
 * singleton is created lazily in getInstance and loads the file when it is constructed.
 * setProperty, removeProperty and removeAll each rewrite the whole file at once. I/O errors are
 * logged, not thrown. Both getProperty overrides treat blank values as missing, which matches
 * setProperty storing null as "".
 */
package com.dalralin.backup.server.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Encapsulates the config option properties object. 
 * 
 *
 */
public class ConfigOptionProperties extends Properties {
	
	private static Logger logger = Logger.getLogger(ConfigOptionProperties.class.getName()); 
	private static final long serialVersionUID = 1L;
	public static final String CONFIG_OPTION_PROPERTIES_FILE_NAME;
	private static ConfigOptionProperties singleton;
	/**
	 * Resolved in the field initializer before the constructor calls load(), so the path is fixed
	 * when the singleton is created, and later changes to the system property do not move it.
	 */
	private File propertiesFile = new File(getConfigOptionPropertiesLocation());
	
	/**
	 * Returns the singleton config option properties object.
	 */
	public synchronized static ConfigOptionProperties getInstance() {
		// Creation happens under the class lock, so concurrent first callers share one instance.
		if(singleton == null){
			singleton = new ConfigOptionProperties();
		}
		return singleton;
	}
	
	private ConfigOptionProperties(){		
		load();		
	}
	
	/**
	 * Loads properties from the ConfigOptionProperties file and
	 * sets it into this object
	 */
	public synchronized void load() {		
		FileInputStream in = null;
		try{	
			// Creates an empty file when none exists, so opening the stream below does not fail on
			// first use; the call returns false, without error, when the file is already there.
			propertiesFile.createNewFile();	
			if( logger.isDebugEnabled() )
			{
				logger.debug(messages[5]+propertiesFile.getAbsolutePath());
			}
			in = new FileInputStream(propertiesFile);
			// Adds to the entries already in memory, so calling load again does not drop keys that
			// are missing from the file.
			super.load(in);
		}catch(IOException e){			
			logger.error(messages[4], e);
		}finally{
			if(in != null){
				try{
					in.close();
				}catch(IOException e){
					logger.error(messages[3],e);
				}
				
			}			
		}
	}
	
	/**
	 * Saves this object to the ConfigOptionProperties file
	 */
	public synchronized void store() {
		FileOutputStream out = null;
		try{
			propertiesFile.createNewFile();
			if( logger.isDebugEnabled() )
			{
				logger.debug(messages[2]+propertiesFile.getAbsolutePath());
			}
			// Opening the stream truncates the file, and the full map is then written out again.
			out = new FileOutputStream(propertiesFile);			
			// Entry 0 of messages becomes the header comment of the file.
			super.store(out, messages[0]);
		}catch(IOException e){
			logger.error(messages[1], e);
		}finally{
			if(out != null){
				try{
					out.close();
				}catch(IOException e){
					logger.error(messages[3],e);
				}				
			}			
		}
	}
	
	/* (non-Javadoc)
	 * @see java.util.Properties#setProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public synchronized Object setProperty(String key, String value){
		String val = value;
		if(val == null){
			// Properties rejects null values, so null is stored as "", which both getProperty
			// overrides then report as absent.
			val = "";
		}
		Object result = super.setProperty(key, val);
		store();
		return result;
	}

	public synchronized Object removeProperty(String key){
		// The file is rewritten even when the key was not present.
		Object result = super.remove(key);
		store();
		return result;
	}
	
	public synchronized void removeAll(){
		super.clear();
		store();
	}
	
	public static String getConfigOptionPropertiesLocation(){
		// The directory property and the file name are joined with no separator added; an unset
		// property gives the text "null" as the prefix.
		return System.getProperty(messages[6]) + "" + CONFIG_OPTION_PROPERTIES_FILE_NAME;
	}
	
	@Override
	public String getProperty(String key, String defaultValue)
	{
		// A blank stored value also yields the default; for example, a stored "  " returns
		// defaultValue.
		String ret = super.getProperty(key, defaultValue);
		if( ret == null || ret.trim().length() == 0 )
		{
			ret = defaultValue;
		}
		return ret;
	}

	@Override
	public String getProperty(String key)
	{
		// A blank stored value is reported as null, the same as a missing key.
		String ret = super.getProperty(key);
		if( ret == null || ret.trim().length() == 0 )
		{
			ret = null;
		}
		return ret;
	}

	/**
	 * Message indices: 0 is the store header, 1 a store failure, 2 the debug prefix before
	 * storing, 3 a close failure, 4 a load failure, 5 the debug prefix before loading, and 6 the
	 * name of the system property holding the directory.
	 */
	private static final String[] messages;
	static {
		// the file name and the messages are stored XOR-encoded with a five-step key;
		// the first entry is the file name, the rest are the messages
		String[] encoded = new String[] { "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 17;
						break;
					case 1:
						key = 41;
						break;
					case 2:
						key = 28;
						break;
					case 3:
						key = 25;
						break;
					default:
						key = 71;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		CONFIG_OPTION_PROPERTIES_FILE_NAME = decoded[0];
		String[] ss = new String[7];
		// Copies decoded[1] through decoded[7] into messages[0] through messages[6], leaving out
		// the file name at decoded[0].
		System.arraycopy(decoded, 1, ss, 0, ss.length);
		messages = ss;
	}
}

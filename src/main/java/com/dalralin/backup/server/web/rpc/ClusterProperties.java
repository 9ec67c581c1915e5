/*
 * Keeps one shared, file-backed key/value store for cluster settings and writes it to disk on
 * every change. getInstance lazily builds the single instance, whose constructor resolves the file
 * path and loads it. setProperty and removeProperty write the whole table back through store after
 * each edit. getNodeID builds on this to give the node a stable identifier: once generated and
 * stored, later calls, and later processes reading the same file, get the same value.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.uuid.UUIDGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ClusterProperties extends Properties {
	
	private static final long serialVersionUID = 1L;
	
	public static final String RPC_CONTROL_SERVER_IP_PROPERTY_NAME;
	
	public static final String CLUSTER_NODE_UUID_PROPERTY_NAME;
	
	public static final String CLUSTER_PROPERTIES_FILE_NAME;
	
	private static ClusterProperties singleton;
	
	private File propertiesFile;
	private static Logger logger;
	
	/**
	 * The class-level lock makes the null check and the creation one atomic step, so concurrent
	 * first callers share one instance.
	 */
	public static synchronized ClusterProperties getInstance() {
		if(singleton == null) {
			singleton = new ClusterProperties();
		}
		return singleton;
	}
	
	private ClusterProperties() {
		propertiesFile = new File(getClusterPropertiesLocation());
		load();
	}
	public synchronized void load() {
		try {
			// Creating the file first means a first run reads an empty file instead of failing to
			// open it; an existing file is left as is.
			propertiesFile.createNewFile();
			
			
			if(logger.isDebugEnabled()) {
				logger.debug(lookupStrings[0]+propertiesFile.getAbsolutePath());
			}
			
			FileInputStream in = new FileInputStream(propertiesFile);
			try {
				load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Read failures are only logged, so the instance stays usable with whatever was
			// loaded.
			logger.error(lookupStrings[1],e);
		}
	}
	
	public synchronized void store() {
		try {
			propertiesFile.createNewFile();
			
			
			if(logger.isDebugEnabled()) {
				logger.debug(lookupStrings[4]+propertiesFile.getAbsolutePath());
			}
			FileOutputStream out = new FileOutputStream(propertiesFile);
			try {
				store(out,lookupStrings[5]);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			logger.error(lookupStrings[3],e);
		}
	}
	
	@Override
	public synchronized Object setProperty(String key, String value) {
		Object obj = super.setProperty(key, value);
		// The full file is rewritten on each single change, which keeps disk and memory in step.
		store();
		return obj;
	}
	
	public synchronized Object removeProperty(String key) {
		Object obj = super.remove(key);
		store();
		return obj;
	}
	
	public synchronized UUID getNodeID() {
		UUID id = null;
		String tmp = getProperty(CLUSTER_NODE_UUID_PROPERTY_NAME,null);
		
		try {
			// A missing or unparseable stored value falls through to generating a new ID, which
			// then replaces the stored one.
			if( tmp != null)
				id = new UUID(tmp);
		}catch(UUIDFormatException e) {
			id=null;
		}
		if( id == null ) {
			id = new UUIDGenerator().generate();
			setProperty(CLUSTER_NODE_UUID_PROPERTY_NAME, id.toString());
		}
		
		return id;
	}
	
	public static String getClusterPropertiesLocation() {
		// If the system property is unset, string concatenation turns it into the text null in
		// front of the file name.
		return System.getProperty(lookupStrings[2])+""+CLUSTER_PROPERTIES_FILE_NAME;
	}
	
	private static final String[] lookupStrings;
	static {
		CLUSTER_PROPERTIES_FILE_NAME = decode("");
		CLUSTER_NODE_UUID_PROPERTY_NAME = decode("");
		RPC_CONTROL_SERVER_IP_PROPERTY_NAME = decode("");
		String[] strings = new String[6];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		lookupStrings = strings;
		logger = Logger.getLogger(ClusterProperties.class.getName());
	}
	
	// XOR-decodes an embedded string constant
	private static String decode(String s) {
		// Each char is XORed with a mask picked by its index modulo 5; for example, index 7 gives
		// 7 % 5 = 2 and mask 65. Applying decode twice restores the input, and an empty input
		// yields an empty string.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 103;
					break;
				case 1:
					mask = 58;
					break;
				case 2:
					mask = 65;
					break;
				case 3:
					mask = 101;
					break;
				default:
					mask = 18;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}

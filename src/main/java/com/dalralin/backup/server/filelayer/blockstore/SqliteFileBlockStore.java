package com.dalralin.backup.server.filelayer.blockstore;

import java.io.File;

public class SqliteFileBlockStore extends SqliteJDBCBlockStore {
  
  private final String driverClassName = lookupStrings[1];
  private final String storeName = lookupStrings[0];
  
  
  /**
   * URL prefix for JDBC connections.
   */
  private static final String urlPrefix;

  /**
   * Opens a store on the given file, connects to it and initializes it.
   *
   * @throws BlockStoreException initialization fails
   */
  public static SqliteFileBlockStore openStore(File storeFile, int configFlags,
	    VacuumMode vacuumMode, long inodeNumber, String secretKey, int secretKeyLength, EncryptionType encryptionType, BlockStoreOptions opts) throws BlockStoreException {
    SqliteFileBlockStore store = new SqliteFileBlockStore(storeFile, configFlags, vacuumMode, opts);
    store.connect();
    store.initialize(inodeNumber, secretKey, secretKeyLength, encryptionType);
    
    return store;
  }

  /**
   * Creates a store on the given file, connects to it and creates its tables.
   *
   * @throws BlockStoreException initialization fails
   */
	public static SqliteFileBlockStore createStore(File storeFile, BlockStoreOptions opts) throws BlockStoreException {
		SqliteFileBlockStore store = new SqliteFileBlockStore(storeFile, opts);
		store.connect();
		store.createTables();
		return store;
	}
	
  /**
   * Creates a new instance.
   *
   * @param storePath path to the database file
   * @param configFlags bitmap of configuration options
   */
  private SqliteFileBlockStore(File storePath, int configFlags, VacuumMode vacuumMode, BlockStoreOptions opts) {
    super(storePath, configFlags, vacuumMode, opts);
  }
  
  
  /**
   * Creates a new instance.
   *
   * @param storePath path to the database file
   */
  private SqliteFileBlockStore(File storePath, BlockStoreOptions opts) {
    super(storePath, opts);
  }
  
  @Override
  public String getStoreName() {
    return storeName;
  }

  /**
   * Returns the JDBC driver class name.
   *
   * @return the driver class name
   */
  @Override
  public String getDriverClassName() {
		return driverClassName;
  }
  	
  /**
   * Returns the JDBC connection URL for the file.
   *
   * @return the connection URL
   */
  @Override
  protected String getConnectionUrl() {
    return urlPrefix + filePath;
  }
  private final static String lookupStrings[] = {decode_string(""), decode_string("")};
  
  static{
   urlPrefix = decode_string("");
  }

  /**
   * XORs each character with a repeating five-value key.
   * @param str the encoded string
   * @return the decoded, interned string
   */
  private static String decode_string(String str)
  {
   char temp[] = str.toCharArray();
   
   for(int x=0,cnt = temp.length;x<cnt;x++)
   {
    int key;
    switch(x % 5)
    {
     case 0:
      key = 82;
      break;
     case 1:
      key = 46;
      break;
     case 2:
      key = 97;
      break;
     case 3:
      key = 31;
      break;
     default:
      key = 2;
      break;
    }
    temp[x] ^= key;
   }
   
   return (new String(temp)).intern();
  }
}

/*
 * Stores compressed, checksummed blocks in a relational database over one JDBC connection, leaving
 * the SQL text, driver class and connection URL to subclasses. connect must run first, then
 * prepareStatements, because the block read, write and delete methods reuse the statements
 * prepared there. connect turns auto-commit off, so inserts and deletes pile up in one open
 * transaction until commit or rollback ends it. Each method that touches the connection is
 * synchronized on the store, so threads take turns on the shared connection and statements.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.locks.Lock;

/**
 * Block store that uses JDBC to store blocks.
 *
 */
public abstract class JdbcBlockStore extends BlockStore {

  /**
   * The one connection shared by every statement below; it stays null until connect succeeds.
   */
  protected Connection connection;
  /**
   * These four statements are prepared once by prepareStatements and rebound on each call, so they
   * are null until then.
   */
  protected PreparedStatement findBlockStatement;
  protected PreparedStatement findBlockDataStatement;
  protected PreparedStatement insertBlockStatement;
  protected PreparedStatement deleteBlockStatement;
  /**
   * Kept for subclasses, which can build the connection URL from it.
   */
  protected String filePath;

  protected JdbcBlockStore(String filePath, BlockStoreOptions opts) {
    super(opts);
    this.filePath = filePath;
  }

  protected synchronized void connect() throws BlockStoreException {
    try {
      // The driver class is loaded before DriverManager looks up the URL; a missing class ends in
      // a RuntimeException from loadDriver, which this catch does not wrap.
      loadDriver();
      connection = DriverManager.getConnection(getConnectionUrl());
      // With auto-commit off, nothing written is durable until commit, which is why
      // beginTransaction has nothing to do.
      connection.setAutoCommit(false);
    } catch (SQLException e) {
      throw new BlockStoreException(lookupStrings[7], e);
    }
  }

  @Override
  public synchronized BlockRecord loadBlock(long inodeNumber, long blockId) throws BlockStoreException {
    try {
      // The block id is bound first and the inode number second, so the find-block SQL must use
      // its placeholders in that order.
      findBlockStatement.setLong(1, blockId);
      findBlockStatement.setLong(2, inodeNumber);
      
      ResultSet result = findBlockStatement.executeQuery();
      try {
        // A missing block gives null rather than an exception.
        if (!result.next()) {
          return null;
        }

        // Columns are read by position as compression type, version, data and checksum, so the
        // find-block SQL must select them in that order.
        int compressionType = result.getInt(1);
        int version = result.getInt(2);
        byte[] data = result.getBytes(3);
        byte[] checksum = result.getBytes(4);
        BlockRecord blockRecord = new BlockRecord(compressionType, blockId, version, data, checksum);
        return blockRecord;
      } finally {
        // The result set is closed on every path, including the null return; the prepared
        // statement stays open for the next call.
        result.close();
      }
    } catch (SQLException e) {
      throw new BlockStoreException(lookupStrings[15] + blockId, e);
    }
  }

  @Override
  public synchronized byte[] loadBlockData(long inodeNumber, long blockId) throws BlockStoreException {
    try {
      findBlockDataStatement.setLong(1, blockId);
      findBlockDataStatement.setLong(2, inodeNumber);
      ResultSet result = findBlockDataStatement.executeQuery();
      try {
        // As in loadBlock, no row gives null, and only the first column, the data, is read.
        if (!result.next()) {
          return null;
        }
        byte[] data = result.getBytes(1);
        return data;
      } finally {
        result.close();
      }
    } catch (SQLException e) {
      throw new BlockStoreException(lookupStrings[16], e);
    }
  }

  @Override
  public synchronized void writeBlock(long inodeNumber, BlockData blockData) throws BlockStoreException {
    try {
      // The five values are bound as id, inode, compression type, data and checksum; the insert
      // stays in the open transaction until commit.
      insertBlockStatement.setLong(1, blockData.getId());
      insertBlockStatement.setLong(2, inodeNumber);
      insertBlockStatement.setInt(3, blockData.getCompressionType());
      insertBlockStatement.setBytes(4, blockData.getData());
      insertBlockStatement.setBytes(5, blockData.getChecksum());
      insertBlockStatement.executeUpdate();
    } catch (SQLException e) {
      throw new BlockStoreException(lookupStrings[0], e);
    }
  }

  public synchronized void deleteBlock(long inodeNumber, long blockId, long version) throws BlockStoreException {
    try {
      // Here the inode number comes first, then the block id and version, so the delete SQL must
      // list its placeholders in that order.
      deleteBlockStatement.setLong(1, inodeNumber);
      deleteBlockStatement.setLong(2, blockId);
      deleteBlockStatement.setLong(3, version);
      deleteBlockStatement.executeUpdate();
    } catch (SQLException e) {
      throw new BlockStoreException(lookupStrings[12] + inodeNumber + lookupStrings[11] + blockId + "" +version+"", e);
    }
  }

  @Override
  public synchronized Block createBlock(long inodeNumber, CompressionType compressionType) throws BlockStoreException {
    
    // A negative inode number is refused before any database work.
    if(inodeNumber < 0) {
      throw new IllegalArgumentException(lookupStrings[13]);
    }
    beginTransaction();

    try {
      // The new id is one past the last id: if the last-id query returns 41, the block gets 42,
      // and if it returns no row, getLastId gives -1 and the id is 0.
      int lastId = getLastId();
      int newId = lastId + 1;

      PreparedStatement stmt = connection.prepareStatement(getCreateBlockSql());
      // One timestamp goes both into the row, as epoch milliseconds, and into the returned block,
      // so the two agree.
      Date blockCreationTime = new Date();
      try {
        stmt.setInt(1, newId);
        stmt.setLong(2, inodeNumber);
        stmt.setInt(3, compressionType.getValue());
        stmt.setLong(4, blockCreationTime.getTime());
        stmt.executeUpdate();
      } finally {
        stmt.close();
      }

      return new StoreBlock(this, newId, inodeNumber, compressionType, blockCreationTime);
    } catch (Exception e) {
      rollback();
      throw new BlockStoreException(lookupStrings[14], e);
    }
  }

  /**
   * Returns -1 when the query yields no row; on an SQLException the thrown exception does not
   * carry the cause.
   */
  protected synchronized int getLastId() throws BlockStoreException {
    try {
      Statement statement = connection.createStatement();
      ResultSet result = statement.executeQuery(getLastIdSql());
      try {
        if (!result.next()) {
          return -1;
        }
        return result.getInt(1);
      } finally {
        result.close();
        statement.close();
      }
    } catch (SQLException e) {
      throw new BlockStoreException(lookupStrings[10]);
    }
  }

  /**
   * Counts blocks for one inode with the count SQL; no row gives -1.
   */
  protected synchronized int countBlocks(long inodeNumber) throws BlockStoreException {
    try {
      PreparedStatement statement = connection.prepareStatement(getCountSql());
      statement.setLong(1, inodeNumber);
      ResultSet result = statement.executeQuery();
      try {
        if (!result.next()) {
          return -1;
        }
        return result.getInt(1);
      } finally {
        result.close();
        statement.close();
      }
    } catch (SQLException e) {
      throw new BlockStoreException(lookupStrings[9] + inodeNumber);
    }
  }

  /**
   * Same pattern as countBlocks, keyed by block id with the ref-count SQL.
   */
  protected synchronized int countRefs(long blockId) throws BlockStoreException {
    try {
      PreparedStatement statement = connection.prepareStatement(getRefCountSql());
      statement.setLong(1, blockId);
      ResultSet result = statement.executeQuery();
      try {
        if (!result.next()) {
          return -1;
        }
        return result.getInt(1);
      } finally {
        result.close();
        statement.close();
      }
    } catch (SQLException e) {
      throw new BlockStoreException(lookupStrings[9] + blockId);
    }
  }

  @Override
  public synchronized BlockInfo loadBlockInfo(long id) throws BlockStoreException {
    if(id < 0) {
      throw new IllegalArgumentException(lookupStrings[6] + id);
    }
    boolean success = false;
    // The read lock is taken before the query; success decides in the outer finally whether it is
    // released, so every failure path, including a missing row, frees it.
    Lock readLock = getLock(id).readLock();
    readLock.lock();
    try {
      PreparedStatement stmt = connection.prepareStatement(getBlockInfoSql());
      stmt.setLong(1, id);
      ResultSet result = stmt.executeQuery();
      try {
        if (!result.next()) {
          // This BlockStoreException is not caught by the SQLException handler below, so it
          // reaches the caller unchanged.
          throw new BlockStoreException(lookupStrings[5] + id + lookupStrings[4]);
        }

        long inodeNumber = result.getLong(1);
        // Columns by position: inode number, compression code turned into a CompressionType, and
        // creation time in epoch milliseconds.
        CompressionType compressionType = CompressionType.valueOf(result.getInt(2));
        Date creationTime = new Date(result.getLong(3));
        // the read lock stays held by the returned block
        success = true;
        BlockInfo blockInfo = new StoreBlock(this, id, inodeNumber, compressionType, creationTime);
        return blockInfo;
      } finally {
        result.close();
        stmt.close();
      }
    } catch (SQLException e) {
      throw new BlockStoreException(lookupStrings[3] + id);
    } finally {
      if (!success) {
        readLock.unlock();
      }
    }
  }

  /**
   * Returns the JDBC driver class name.
   * @return A String.
   */
  protected abstract String getDriverClassName();

  /**
   * Returns the JDBC connection URL.
   * @return A String.
   */
  protected abstract String getConnectionUrl();

  // SQL Queries  ===========================================================
  protected abstract String getCreateIndexSql();

  protected abstract String getCreateTableSql();

  /**
   * The find, insert and delete SQL are prepared in prepareStatements; their placeholder order
   * must match the binding in loadBlock, loadBlockData, writeBlock and deleteBlock.
   */
  protected abstract String getFindBlockSql();

  protected abstract String getFindBlockDataSql();

  protected abstract String getInsertBlockSql();

  protected abstract String getDeleteBlockSql();

  /**
   * Must return the highest block id in its first column.
   */
  protected abstract String getLastIdSql();

  /**
   * Takes four placeholders: id, inode number, compression value and creation time in
   * milliseconds.
   */
  protected abstract String getCreateBlockSql();

  /**
   * Takes the block id and must return inode number, compression code and creation time, in that
   * order.
   */
  protected abstract String getBlockInfoSql();

  /**
   * Takes one inode number and returns the count in its first column.
   */
  protected abstract String getCountSql();

  /**
   * Takes one block id and returns the count in its first column.
   */
  protected abstract String getRefCountSql();

  /**
   * Perform any additional initialization needed.
   *
   * @param inodeNumber inode number for this block store
   * @param secretKey secret key for encryption
   * @param keyLength length of the secret key
   * @param encryptionType encryption type of the store
   * @throws SQLException if there is a statement execution error
   * @throws BlockStoreException if there is a connection error
   */
  protected abstract void initialize(long inodeNumber, String secretKey, int keyLength, EncryptionType encryptionType) throws SQLException, BlockStoreException;

  /**
   * Create initial tables.
   *
   * @throws SQLException if there is a statement execution error
   * @throws BlockStoreException if there is a connection error
   */
  protected abstract void createTables() throws SQLException, BlockStoreException;

  @Override
  public void beginTransaction() throws BlockStoreException {
    // auto-commit is disabled on connect, so a transaction is always open
  }

  @Override
  public synchronized void commit() throws BlockStoreException {
    try {
      // Makes every pending change since the last commit or rollback durable.
      connection.commit();
    } catch (SQLException e) {
      throw new BlockStoreException(lookupStrings[1], e);
    }
  }

  @Override
  public synchronized void rollback() throws BlockStoreException {
    try {
      // Discards every pending change since the last commit or rollback, not just the last call's.
      connection.rollback();
    } catch (SQLException e) {
      throw new BlockStoreException(lookupStrings[2], e);
    }
  }

  /**
   * Prepares the statements used to read, write and delete blocks.
   *
   * @throws SQLException if there is a statement execution error
   */
  protected synchronized void prepareStatements() throws SQLException {
    // Needs the connection from connect; the statements live until the connection closes.
    insertBlockStatement = connection.prepareStatement(getInsertBlockSql());
    deleteBlockStatement = connection.prepareStatement(getDeleteBlockSql());
    findBlockStatement = connection.prepareStatement(getFindBlockSql());
    findBlockDataStatement = connection.prepareStatement(getFindBlockDataSql());
  }

  /**
   * Attempts to load the JDBC driver implementation.
   */
  private void loadDriver() {
    String jdbcDriverName = getDriverClassName();
    try {
      // Loading the class runs its static initializer, which for a JDBC driver registers it with
      // DriverManager.
      Class.forName(jdbcDriverName);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(lookupStrings[17] + getStoreName() + lookupStrings[18] + jdbcDriverName + "");
    }
  }

  /**
   * Creates all tables.
   *
   * @throws SQLException if there is a statement execution error
   */
  protected synchronized void createSchema() throws SQLException {
    // Runs the subclass's create-table SQL on the open connection.
    connection.createStatement().execute(getCreateTableSql());
    
  }

  @Override
  public synchronized void close() throws BlockStoreException {
    try {

      // Uncommitted changes are rolled back here, so callers must commit before close or lose
      // them.
      if (!connection.getAutoCommit()) {
        connection.rollback();
      }

      // Skips closing an already closed connection.
      if (!connection.isClosed()) {
        connection.close();
      }
    } catch (SQLException e) {
      throw new BlockStoreException(lookupStrings[8], e);
    }
  }
  /**
   * Message texts for the exceptions above, picked by index; they are filled once in the static
   * block below, before any instance exists.
   */
  private final static String lookupStrings[];
  
  static {
   String encoded[] = {
    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
   };
   String temp[] = new String[encoded.length];
   for (int index = 0; index < encoded.length; index++) {
    // Entries are decoded in order so each index keeps its message.
    temp[index] = JdbcBlockStore.decode_string(encoded[index]);
   }
   lookupStrings = temp;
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
    // The key repeats every five characters: the character at index 7 uses 7 % 5 = 2, key 8.
    switch(x % 5)
    {
     case 0:
      key = 79;
      break;
     case 1:
      key = 41;
      break;
     case 2:
      key = 8;
      break;
     case 3:
      key = 60;
      break;
     default:
      key = 77;
      break;
    }
    temp[x] ^= key;
   }
   
   // Interning returns the shared copy of equal strings.
   return (new String(temp)).intern();
  }
  
  
}

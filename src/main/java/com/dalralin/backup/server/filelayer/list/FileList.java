/*
 * Manages one archive list file made of a fixed header followed by inode records for files,
 * directories and symbolic links. create writes the header into an empty file, then opens a block
 * writer and a block reader over the same underlying file; all later record reads and writes go
 * through these two. Records are fetched by offset and routed on a type byte to ListDirectory,
 * ListSymLink or ListFile. Path lookups start at the root record at offset 28 and walk each
 * directory's child offsets. save flushes buffered writes and can sync them; close saves, then
 * clears the reader, writer and IDs.
 */
package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.backup.server.filelayer.BaseRecordLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BlockReader2;
import com.dalralin.backup.server.filelayer.io.BlockWriter;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;

public class FileList extends BaseRecordLayer
{
  public static final String FILE_LIST_SUFFIX;
  public static final String CORRUPTED_INODE_OFFSET_MESSAGE;
    
  /**
   * Header constants; writeNewHeader and readHeader repeat these literal values inline instead of
   * using the names, so a change must be made in both places.
   */
  private static final long FILE_LIST_MAGIC = 3874286835L;
  private static final long FILE_LIST_VERSION = 131072L;
  private static final long FILE_LIST_HEADER_MAGIC = 3874285288L;
  private static final long LIST_FILES_START_MAGIC = 3974558708L;
  private static final int FILE_LIST_HEADER_SIZE = 14;
  
  /**
   * Header field offsets; records begin at 28, right after the list-start magic at 24, and
   * readRoot looks for the root record there.
   */
  protected static final long FILE_LIST_MAGIC_OFFSET = 0L;
  protected static final long FILE_LIST_HEADER_MAGIC_OFFSET = 4L;
  protected static final long FILE_LIST_HEADER_SIZE_OFFSET = 8L;
  protected static final long FILE_LIST_VERSION_OFFSET = 10L;
  private static final long DIRTY_OFFSET = 14L;
  
  protected static final long SET_ID_OFFSET = 16L;
  protected static final long INCREMENTAL_ID_OFFSET = 20L;
  protected static final long LIST_FILES_START_MAGIC_OFFSET = 24L;
  protected static final long LIST_FILES_START_OFFSET = 28L;
  /**
   * Both use this.raf and stay null from init until create builds them.
   */
  private BlockReader2 flrb;
  private BlockWriter flwb;
  /**
   * Buffer size for both, read in init from a system property with a default of 16384.
   */
  private int bufSize;
  private long incrementalID;
  /**
   * Assigned only in readHeader; otherwise it keeps the Java default of 0.
   */
  private long version;
  private static final String[] strings;
  private static Logger logger = Logger.getLogger(FileList.class.getName());
  
  public FileList(ArchiveFile file)
    throws FileLayerException
  {
    super(file);
    init();
  }
  
  public ListFile readFileAtOffset(long offset)
    throws FileLayerException
  {
    checkOpen();
    if (logger.isDebugEnabled()) {
      logger.debug(strings[13]+offset+strings[17]);
    }
    // Negative offsets are rejected before any seek.
    if (offset < 0L) {
      throw new FileLayerException(strings[14]+offset+strings[17]);
    }
    // An offset with all 32 low bits set (4294967295) returns null without seeking, so callers
    // must accept a null record.
    if (offset == 4294967295L) {
      return null;
    }
    long inodeOffset = offset;
    this.flrb.seek(offset);
    try
    {
      // Each record starts with a magic number checked by ListFile.checkMagicNumber, then a
      // one-byte type ID.
      long magicNumber = this.flrb.readMagicNumber();
      ListFile.checkMagicNumber(magicNumber);
      byte inodeTypeID = this.flrb.readByte();
      int inodeType;
      // The ID is masked to unsigned and must be exactly one of these single bits; for example, ID
      // 1 gives 16384, which is routed to ListDirectory.read below. Any other ID, such as 3,
      // throws.
      if ((inodeTypeID & 0xFF) == 0) {
        inodeType = 32768;
      }
      else if ((inodeTypeID & 0xFF) == 1) {
        inodeType = 16384;
      }
      else if ((inodeTypeID & 0xFF) == 2) {
        inodeType = 40960;
      }
      else if ((inodeTypeID & 0xFF) == 4) {
        inodeType = 24576;
      }
      else if ((inodeTypeID & 0xFF) == 8) {
        inodeType = 8192;
      }
      else if ((inodeTypeID & 0xFF) == 16) {
        inodeType = 4096;
      }
      else if ((inodeTypeID & 0xFF) == 32) {
        inodeType = 49152;
      }
      else {
        throw new FileLayerException(strings[15]+inodeTypeID+strings[17]);
      }
      // The reader now sits just after the type byte, and each per-type reader continues from
      // there, also receiving the record's start offset.
      if (inodeType == 16384) {
        return ListDirectory.read(this.flrb, inodeOffset, this);
      }
      if (inodeType == 40960) {
        return ListSymLink.read(this.flrb, inodeOffset);
      }
      return ListFile.read(this.flrb, inodeOffset, inodeType);
    }
    catch (UtilException e)
    {
      throw new FileLayerException(strings[16],e);
    }
  }
  
  public ListFile readRoot()
    throws FileLayerException
  {
    // The root is the first record after the header.
    return readFileAtOffset(28L);
  }
  
  public long writeFile(ListFile file)
    throws FileLayerException
  {
    checkOpen();
    // Dispatch on the type field so the subclass write runs; the result is whatever that write
    // returns.
    if (file.type == 16384) {
      return ((ListDirectory)file).write(this.flwb);
    }
    if (file.type == 40960) {
      return ((ListSymLink)file).write(this.flwb);
    }
    return file.write(this.flwb);
  }
  
  public void writeNextInodeOffset(ListDirectory dir, long offset)
    throws FileLayerException
  {
    checkOpen();
    dir.writeNextInodeOffset(this.flwb, offset);
  }
  
  /**
   * The directory keeps its own cursor of children read; each call returns the next child offset,
   * and -1 ends the sequence for getChildByName and hasSubDir.
   */
  public long readNextInodeOffset(ListDirectory dir)
    throws FileLayerException
  {
    checkOpen();
    return dir.readNextInodeOffset(this.flrb);
  }
  
  public void create(long rootDirOffset, long incrID, QuotaTracker quotaTracker)
    throws UtilException, FileLayerException
  {
    checkNotOpen();
    try
    {
      // Refuses to create over existing data: the file must be empty and its pointer at 0.
      if ((this.raf.getLength() != 0L) || (this.raf.getFilePointer() != 0L)) {
        throw new FileLayerException(strings[25]);
      }
    }
    catch (IOException e)
    {
      throw new FileLayerException(strings[24],e);
    }
    // Marked modified so the first save flushes the writer.
    setModified(true);
    setSetId(rootDirOffset);
    this.incrementalID = incrID;
    // The header is written through the base class before the writer exists; the writer then seeks
    // to 28 so records never overwrite the header.
    writeNewHeader();
    this.flwb = new BlockWriter(this.raf, this.bufSize, quotaTracker);
    this.flwb.seek(LIST_FILES_START_OFFSET);
    this.flrb = new BlockReader2(this.raf, this.bufSize);
    setOpen(true);
    // The tracker is optional; when present it is charged 28, the offset where records begin.
    if (quotaTracker != null) {
      quotaTracker.track(28L);
    }
  }
  
  public void open()
    throws FileLayerException
  {
    // Always throws.
    throw new FileLayerException(strings[1]);
  }
  
  public void close()
    throws FileLayerException
  {
    // save comes first because init drops the writer reference along with anything still buffered.
    save();
    init();
  }
  
  @Override
  public void save()
    throws FileLayerException
  {
    // Does nothing unless modified; the sync flag adds raf.sync, and an IOException from it is
    // wrapped.
    if (isModified())
    {
      this.flwb.flush();
      if (sync) {
        try
        {
          this.raf.sync();
        }
        catch (IOException e)
        {
          throw new FileLayerException(strings[9],e);
        }
      }
      setModified(false);
    }
  }
  
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    sb.append(strings[10]).append(this.incrementalID).append("\n");
    return sb.toString();
  }
  
  private void init()
    throws FileLayerException
  {
    this.setID = -1L;
    this.incrementalID = -1L;
    this.flrb = null;
    this.flwb = null;
    // Integer.getInteger falls back to 16384 when the property is missing or not a number.
    this.bufSize = Integer.getInteger(strings[11],16384).intValue();
  }
  
  private void writeNewHeader()
    throws FileLayerException
  {
    try
    {
      if (logger.isDebugEnabled()) {
        logger.debug(strings[22]);
      }
      // Fields go out in offset order: magic values through writeLong, the rest first encoded into
      // the shared sizeBytes or valueBytes buffer and then written by writeField.
      writeLong(3874286835L,0L);
      writeLong(3874285288L,4L);
      if (logger.isDebugEnabled()) {
        logger.debug(strings[23]+this.raf.getFilePointer()+strings[17]);
      }
      BinaryIO.writeInt(sizeBytes,0,14);
      writeField(sizeField,8L);
      if (logger.isDebugEnabled()) {
        logger.debug(strings[23]+this.raf.getFilePointer()+strings[17]);
      }
      BinaryIO.writeLong(valueBytes,0,131072L);
      writeField(valueField,10L);
      if (logger.isDebugEnabled()) {
        logger.debug(strings[23]+this.raf.getFilePointer()+strings[17]);
      }
      // The dirty value comes from the base class and is stored at 14.
      BinaryIO.writeInt(sizeBytes,0,getDirtyValue());
      writeField(sizeField,14L);
      if (logger.isDebugEnabled()) {
        logger.debug(strings[23]+this.raf.getFilePointer()+strings[17]);
      }
      BinaryIO.writeLong(valueBytes,0,this.setID);
      writeField(valueField,16L);
      if (logger.isDebugEnabled()) {
        logger.debug(strings[23]+this.raf.getFilePointer()+strings[17]);
      }
      BinaryIO.writeLong(valueBytes,0,this.incrementalID);
      writeField(valueField,20L);
      
      BinaryIO.writeLong(valueBytes,0,3974558708L);
      writeField(valueField,24L);
    }
    catch (IOException e)
    {
      throw new FileLayerException(strings[21],e);
    }
    catch (UtilException e)
    {
      throw new FileLayerException(strings[20],e);
    }
  }
  
  private void readHeader()
    throws FileLayerException
  {
    try
    {
      // Reads and checks the fields at the same offsets and in the same order as writeNewHeader:
      // the size must be 14, the version must pass checkVersion against 131072, and the dirty flag
      // and IDs are loaded into state.
      checkValue(3874286835L,readLong(0L));
      checkValue(3874285288L,readLong(4L));
      readField(sizeField,8L);
      checkIntValue(14,BinaryIO.readInt(sizeBytes,0));
      readField(valueField,10L);
      this.version = BinaryIO.readLong(valueBytes,0);
      checkVersion(131072L,this.version);
      readField(sizeField,14L);
      setDirty(BinaryIO.readInt(sizeBytes,0));
      readField(valueField,16L);
      setSetId(BinaryIO.readLong(valueBytes,0));
      readField(valueField,20L);
      this.incrementalID = BinaryIO.readLong(valueBytes,0);
      checkValue(3974558708L,readLong(24L));
    }
    catch (IOException e)
    {
      throw new FileLayerException(strings[19]);
    }
    catch (UtilException e)
    {
      throw new FileLayerException(strings[18]);
    }
  }
  
  /**
   * Base-class hooks for the dirty field, both pinned to offset 14.
   */
  @Override
  protected int readDirtyField()
    throws FileLayerException
  {
    return readDirty(14L);
  }
  
  @Override
  protected void updateDirtyField()
    throws FileLayerException
  {
    writeDirty(14L);
  }
  
  public ListFile getByPath(String filePath)
    throws FileLayerException
  {
    return getByPath(filePath,null);
  }
  
  public ListFile getByPath(String filePath, Collection list)
    throws FileLayerException
  {
    boolean D = ListFile.debugEnabled;
    if (logger.isDebugEnabled()) {
      logger.debug(strings[6]+filePath);
    }
    // The root is cast to ListDirectory, so a root of any other type throws ClassCastException.
    ListFile curDir = (ListDirectory)readRoot();
    if (curDir.isDirectory()) {
      ((ListDirectory)curDir).resetLastInodeRead();
    }
    // A blank or all-whitespace path returns the root.
    if ((filePath.trim().length() == 0) || (filePath.trim().equals(""))) {
      return curDir;
    }
    String[] parts = filePath.split("");
    if (logger.isDebugEnabled()) {
      logger.debug(strings[3]+parts.length+strings[8]);
    }
    ListFile list_file = null;
    // The walk continues only while the current record exists and is a directory, so a
    // non-directory part way along ends it.
    for (int i = 0; (i < parts.length) && (curDir != null) && (curDir.isDirectory()); i++)
    {
      if (logger.isDebugEnabled()) {
        logger.debug(strings[2]+i+strings[4]+parts[i]);
      }
      if ((parts[i] != null) && ((parts[i].length() >= 1) || (D)))
      {
        // When given, list collects each directory visited, added before its child is searched.
        if (list != null) {
          list.add(curDir);
        }
        list_file = getChildByName((ListDirectory)curDir,parts[i]);
        if ((logger.isDebugEnabled()) && (list_file != null)) {
          logger.debug(strings[5]+list_file.getName());
        }
        // A missing child sets curDir to null, which ends the loop, and the method returns null.
        curDir = (list_file != null) ? list_file : null;
      }
      // With ListFile.debugEnabled set, only the first part is processed.
      if (D) {
        break;
      }
    }
    if (curDir != null)
    {
      String lastName = curDir.getName();
      if ((logger.isDebugEnabled()) && (lastName != null)) {
        logger.debug(strings[7]+lastName);
      }
      // The last record found must carry the last part's name; otherwise the lookup yields null.
      if ((lastName == null) || (!lastName.equals(parts[(parts.length - 1)]))) {
        curDir = null;
      }
    }
    return curDir;
  }
  
  public ListFile getChildByName(ListDirectory curDir, String name)
    throws FileLayerException
  {
    boolean D = ListFile.debugEnabled;
    ListFile list_file = null;
    ListDirectory temp = null;
    // Resetting the cursor makes the scan start at the first child.
    curDir.resetLastInodeRead();
    long offset = readNextInodeOffset(curDir);
    // Example: with children at offsets A and B and a match on B, the loop reads A, advances,
    // reads B and sets list_file; continue then re-tests the condition, which now fails, ending
    // the loop.
    while ((offset != -1L) && (list_file == null))
    {
      ListFile file = readFileAtOffset(offset);
      if (logger.isDebugEnabled()) {
        logger.debug(strings[0]+file.getName());
      }
      if (file.getName().equals(name))
      {
        list_file = file;
        if (!D) {
          continue;
        }
      }
      offset = readNextInodeOffset(curDir);
      // With ListFile.debugEnabled set, only the first child is examined.
      if (D) {
        break;
      }
    }
    return list_file;
  }
  
  public boolean hasSubDir(ListDirectory dir)
    throws FileLayerException
  {
    boolean D = ListFile.debugEnabled;
    boolean foundSubDir = false;
    ListFile file = null;
    dir.resetLastInodeRead();
    long offset = readNextInodeOffset(dir);
    while (offset != -1L)
    {
      file = readFileAtOffset(offset);
      // A child counts only if it is a directory whose name is neither empty nor equal to
      // strings[12]; without the debug flag the first such child returns true at once.
      if ((file != null) && (file.isDirectory()) && (!file.getName().equals("")) && (!file.getName().equals(strings[12])))
      {
        foundSubDir = true;
        if (!D) {
          return foundSubDir;
        }
      }
      offset = readNextInodeOffset(dir);
      if (D) {
        break;
      }
    }
    return foundSubDir;
  }
  
  public long getVersion()
  {
    return this.version;
  }
  
  // Strings are stored XOR-encoded with a repeating five-value key.
  private static String decode(String encoded)
  {
    // Each char is XORed with a key chosen by its index mod 5; for example, index 7 gives 7 % 5 =
    // 2, so key 8. Because XOR undoes itself, the same routine both encodes and decodes, and the
    // result is interned.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 113;
        break;
      case 1:
        key = 113;
        break;
      case 2:
        key = 8;
        break;
      case 3:
        key = 7;
        break;
      default:
        key = 19;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
  static
  {
    // Runs once at class load; messages elsewhere refer to entries of strings by index, so the
    // order of the entries must stay fixed.
    CORRUPTED_INODE_OFFSET_MESSAGE = decode("");
    FILE_LIST_SUFFIX = decode("");
    strings = new String[] {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode("")
    };
  }
}

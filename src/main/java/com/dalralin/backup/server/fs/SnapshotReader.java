/*
 * Gives read access to one incremental snapshot of a host partition within a set. The constructor
 * only stores the identifying objects; open() must run before any lookup. open() opens the volume
 * through FileLayerManager, builds an InodeCache and a BlockCache over it and opens the snapshot.
 * It wraps those in a CachedFileLayerReader, adding a password-derived key when the set uses
 * encryption, and passes that reader to the partition's FileSystem. Lookup methods then delegate
 * to that FileSystem and convert its IOException and FsException into ServerException. close()
 * releases everything in reverse order, logging failures instead of throwing them.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.filelayer.bitmap.BlockRecordLayer;
import com.dalralin.backup.server.filelayer.chain.InodeCache;
import com.dalralin.backup.server.filelayer.encryption.EncryptionKeyWriter;
import com.dalralin.backup.server.filelayer.journal.BlockCache;
import com.dalralin.backup.server.filelayer.partition.FileLayerManager;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.fs.block.CachedFileLayerReader;
import com.dalralin.backup.server.fs.block.FileContentRef;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SnapshotReader
{
  /**
   * Set at the end of the static initializer, after the message table is complete.
   */
  protected static Logger log;
  private Host host;
  private Set set;
  private Partition partition;
  private Incremental incremental;
  /**
   * Read by open() only when the set uses encryption; toCharArray is then called on it.
   */
  protected String password;
  /**
   * blockReader and blockWriter are both built over the same volume in open(); close() closes each
   * one separately.
   */
  protected InodeCache blockReader;
  protected BlockCache blockWriter;
  protected BlockRecordLayer snapshot;
  protected FileSystem fileSystem;
  /**
   * Cleared to null by close() after flushing; the other resource fields keep their references.
   */
  protected CachedFileLayerReader fsHandle;
  protected CipherKey encryptionKey;
  protected PartitionFileLayer volume;
  /**
   * Message fragments at indexes 0 to 18.
   */
  private static final String[] strings;

  // Builds the string table used for messages.
  static {
    String[] table = new String[19];
    String[] target = table;
    int index = 0;
    String encoded = "";
    // Same scheme as the other string table: the default branch writes slot 0, state n writes slot
    // n+1, and state 17 writes slot 18, then publishes the table and the logger.
    int state = -1;
    decode:
    while (true) {
      int current = state;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int end = length;
      char[] buffer = chars;
      int done;
      if (length <= 1) {
        done = 0;
      } else {
        done = 1;
      }
      while (true) {
        if (done == 0 && length > 0) {
          char[] work = buffer;
          int at = pos;
          while (true) {
            char c = work[at];
            int mask;
            // The mask cycles through five values by character position modulo 5.
            switch (pos % 5) {
              case 0:
                mask = 3;
                break;
              case 1:
                mask = 52;
                break;
              case 2:
                mask = 119;
                break;
              case 3:
                mask = 110;
                break;
              default:
                mask = 10;
                break;
            }
            work[at] = (char) (c ^ mask);
            pos++;
            if (end != 0) {
              break;
            }
            work = buffer;
            at = end;
          }
          done = 1;
          continue;
        }
        if (end <= pos) {
          String value = new String(buffer).intern();
          switch (current) {
            case 0:
              target[index] = value;
              target = table;
              index = 2;
              encoded = "";
              state = 1;
              continue decode;
            case 1:
              target[index] = value;
              target = table;
              index = 3;
              encoded = "";
              state = 2;
              continue decode;
            case 2:
              target[index] = value;
              target = table;
              index = 4;
              encoded = "";
              state = 3;
              continue decode;
            case 3:
              target[index] = value;
              target = table;
              index = 5;
              encoded = "";
              state = 4;
              continue decode;
            case 4:
              target[index] = value;
              target = table;
              index = 6;
              encoded = "";
              state = 5;
              continue decode;
            case 5:
              target[index] = value;
              target = table;
              index = 7;
              encoded = "";
              state = 6;
              continue decode;
            case 6:
              target[index] = value;
              target = table;
              index = 8;
              encoded = "";
              state = 7;
              continue decode;
            case 7:
              target[index] = value;
              target = table;
              index = 9;
              encoded = "";
              state = 8;
              continue decode;
            case 8:
              target[index] = value;
              target = table;
              index = 10;
              encoded = "";
              state = 9;
              continue decode;
            case 9:
              target[index] = value;
              target = table;
              index = 11;
              encoded = "";
              state = 10;
              continue decode;
            case 10:
              target[index] = value;
              target = table;
              index = 12;
              encoded = "";
              state = 11;
              continue decode;
            case 11:
              target[index] = value;
              target = table;
              index = 13;
              encoded = "";
              state = 12;
              continue decode;
            case 12:
              target[index] = value;
              target = table;
              index = 14;
              encoded = "";
              state = 13;
              continue decode;
            case 13:
              target[index] = value;
              target = table;
              index = 15;
              encoded = "";
              state = 14;
              continue decode;
            case 14:
              target[index] = value;
              target = table;
              index = 16;
              encoded = "";
              state = 15;
              continue decode;
            case 15:
              target[index] = value;
              target = table;
              index = 17;
              encoded = "";
              state = 16;
              continue decode;
            case 16:
              target[index] = value;
              target = table;
              index = 18;
              encoded = "";
              state = 17;
              continue decode;
            case 17:
              target[index] = value;
              strings = table;
              log = Logger.getLogger(SnapshotReader.class.getName());
              break decode;
            default:
              target[index] = value;
              target = table;
              index = 1;
              encoded = "";
              state = 0;
              continue decode;
          }
        }
        done = 0;
      }
    }
  }

  /**
   * With a null password, open() on an encrypted set fails inside its try block, because
   * toCharArray is called on null, and the failure surfaces as ServerException.
   */
  public SnapshotReader(Host host, Set set, Partition partition, Incremental incremental)
  {
    this(host, set, partition, incremental, null);
  }

  public SnapshotReader(Host host, Set set, Partition partition, Incremental incremental, String password) {
    this.host = host;
    this.set = set;
    this.partition = partition;
    this.incremental = incremental;
    this.password = password;
  }

  public String getPassword() {
    return this.password;
  }

  public void setPassword(String v) {
    this.password = v;
  }

  public Host getHost() {
    return this.host;
  }

  public void setHost(Host v) {
    this.host = v;
  }

  public Set getSet() {
    return this.set;
  }

  public void setSet(Set v) {
    this.set = v;
  }

  public Partition getPartition() {
    return this.partition;
  }

  public void setPartition(Partition v) {
    this.partition = v;
  }

  public Incremental getIncremental() {
    return this.incremental;
  }

  public void setIncremental(Incremental v) {
    this.incremental = v;
  }

  /**
   * Steps run in dependency order: the volume first, since the caches and the snapshot are built
   * from it, then the reader, and openSource last because it needs fsHandle. If a step fails, the
   * fields set before it stay assigned, so close() can still release them. On the encrypted path,
   * any exception becomes ServerException with strings[11] plus its message, or nothing when the
   * message is null. Unencrypted, only InvalidArgumentException is wrapped.
   */
  public void open() throws ServerException {
    this.volume = FileLayerManager.getInstance().openVolume(this.host, this.set, this.partition, true);

    this.blockReader = new InodeCache(this.volume);
    this.blockWriter = new BlockCache(this.volume);

    this.snapshot = this.volume.getWriter().openSnapshot(this.incremental);

    if (this.set.isUsingEncryption())
      try {
        this.encryptionKey = EncryptionKeyWriter.createKey(this.set, this.password.toCharArray());
        this.fsHandle = new CachedFileLayerReader(this.snapshot, this.blockReader, this.blockWriter, this.encryptionKey);
      }
      catch (Exception e)
      {
        throw new ServerException(strings[11] + (e.getMessage() != null ? e.getMessage() : "") , e);
      }
    else {
      try {
        this.fsHandle = new CachedFileLayerReader(this.snapshot, this.blockReader, this.blockWriter);
      } catch (InvalidArgumentException e) {
        throw new ServerException(e);
      }
    }
    try {
      this.fileSystem = this.partition.getFileSystem();
      this.fileSystem.openSource(this.fsHandle);
    } catch (Exception e) {
      // The message carries the incremental ID, set ID and device path so the failing snapshot can
      // be identified.
      throw new ServerException(strings[13] + this.incremental.getIncrementalID() + strings[9] + this.set.getSetID() + strings[10] + this.partition.getDevicePath() + strings[12]
        , e);
    }
  }

  /**
   * Flushes the reader before closing the caches it writes through. The snapshot is closed through
   * the volume's writer, so that step is skipped when volume is null. Each step catches and logs
   * its own failure, so the later steps still run. The volume is released last.
   */
  public void close()
  {
    if (this.fsHandle != null) {
      try {
        this.fsHandle.flush();
      } catch (IOException e) {
        log.error(strings[14], e);
      }
      this.fsHandle = null;
    }
    if (this.blockReader != null) {
      try {
        this.blockReader.close();
      } catch (Throwable e) {
        log.error(strings[18], e);
      }
    }if (this.blockWriter != null) {
      try {
        this.blockWriter.close();
      } catch (Throwable e) {
        log.error(strings[16], e);
      }
    }
    if ((this.snapshot != null) && (this.volume != null))
      try {
        this.volume.getWriter().closeSnapshot(this.snapshot);
      } catch (Throwable e) {
        log.error(strings[17], e);
      }
    if (this.volume != null)
      try {
        FileLayerManager.getInstance().closeVolume(this.volume);
      } catch (Throwable e) {
        log.error(strings[15], e);
      }
  }

  /**
   * Resolves the name, converts the reference to an inode and accepts it only when
   * FileTypeResolver reports 32768. Any other type throws with fileName between strings[5] and
   * strings[4]. The entry is then cast to RecordSource. FsException messages pass through
   * unchanged; IOException messages are prefixed with strings[2].
   */
  public NodeRecord lookupRecord(String fileName)
    throws ServerException
  {
    if (fileName == null)
      throw new ServerException(strings[3]);
    try
    {
      InodeRef ref = this.fileSystem.getNode(fileName);
      Inode key = this.fileSystem.toKey(ref);
      if (FileTypeResolver.getFileType(key) != 32768) {
        throw new ServerException(strings[5] + fileName + strings[4]);
      }

      RecordSource file = (RecordSource)this.fileSystem.getEntry(key);
      return new NodeRecord(key, file);
    } catch (FsException e) {
      throw new ServerException(e.getMessage(), e);
    } catch (IOException e) {
      throw new ServerException(strings[2] + e.getMessage(), e);
    }
  }

  /**
   * Pairs an inode with its entry: type and length come from the inode, content from the entry.
   * Being a non-static inner class, each instance holds a reference to its enclosing reader.
   */
  public class NodeRecord
  {
    Inode key;
    RecordSource node;

    public NodeRecord(Inode key, RecordSource node)
    {
      this.key = key;
      this.node = node;
    }

    public int getType()
    {
      return FileTypeResolver.getFileType(this.key);
    }

    public long getLength() {
      return this.key.getSize();
    }

    public FileContentRef getFileInfo()
    {
      return this.node.getContent();
    }
  }

  /**
   * A mismatched entry type raises an unchecked ClassCastException from result.cast, which is not
   * wrapped. Only IOException is wrapped, with strings[1] plus the requested class's simple name.
   */
  protected FsEntry getNodeAs(Inode key, Class result) throws ServerException {
    if (this.fileSystem == null) throw new IllegalStateException(strings[0]);
    try {
      return (FsEntry)result.cast(this.fileSystem.getEntry(key));
    } catch (IOException e) {
      throw new ServerException(strings[1] + result.getSimpleName(), e);
    }
  }

  /**
   * Each InodeRef overload below converts to an Inode through toKey and then calls the matching
   * Inode overload.
   */
  public FileInfo getInfo(InodeRef ref) throws ServerException {
    return getInfo(toKey(ref));
  }

  public FileInfo getInfo(Inode key) throws ServerException {
    return (FileInfo)getNodeAs(key, FileInfo.class);
  }

  public Directory getDirectory(InodeRef ref) throws ServerException {
    return getDirectory(toKey(ref));
  }

  public Directory getDirectory(Inode key) throws ServerException {
    return (Directory)getNodeAs(key, Directory.class);
  }

  public RecordSource getRegularFile(InodeRef ref) throws ServerException {
    return getRegularFile(toKey(ref));
  }

  public RecordSource getRegularFile(Inode key) throws ServerException {
    return (RecordSource)getNodeAs(key, RecordSource.class);
  }

  public SpecialFile getSpecialFile(InodeRef ref) throws ServerException {
    return getSpecialFile(toKey(ref));
  }

  public SpecialFile getSpecialFile(Inode key) throws ServerException {
    return (SpecialFile)getNodeAs(key, SpecialFile.class);
  }

  /**
   * Works only for entries that are RecordSource; other kinds fail in getNodeAs with
   * ClassCastException.
   */
  public FileContentRef getAttributes(Inode key) throws ServerException {
    return getRegularFile(key).getContent();
  }

  /**
   * Goes through this class's resolvePath, not the file system's getNode, so a missing name is not
   * turned into FsException at this point.
   */
  public FileContentRef getAttributes(String fileName) throws ServerException {
    return getRegularFile(resolvePath(fileName)).getContent();
  }

  /**
   * Identical to getAttributes(Inode) and openContent.
   */
  public FileContentRef getContentRef(Inode key) throws ServerException {
    return getAttributes(key);
  }

  /**
   * Returns the inode itself, exactly as getInode does.
   */
  public Inode getAttributes(InodeRef ref) throws ServerException {
    return toKey(ref);
  }

  public Inode getInode(InodeRef ref) throws ServerException {
    return toKey(ref);
  }

  public FileContentRef openContent(Inode key) throws ServerException {
    return getAttributes(key);
  }

  public SpecialFile readLink(Inode key) throws ServerException {
    return getSpecialFile(key);
  }

  /**
   * Requires open() to have set fileSystem; before that it throws IllegalStateException with
   * strings[0], like the other guarded methods.
   */
  public InodeRef getRootNode() {
    if (this.fileSystem == null) throw new IllegalStateException(strings[0]);
    return this.fileSystem.getRootNode();
  }

  /**
   * IOException from the file system becomes ServerException with strings[8].
   */
  public Inode toKey(InodeRef ref) throws ServerException {
    if (this.fileSystem == null) throw new IllegalStateException(strings[0]);
    try {
      return this.fileSystem.toKey(ref);
    } catch (IOException e) {
      throw new ServerException(strings[8], e);
    }
  }

  /**
   * Splits fileName, drops pieces that match the regular expression in strings[7], logs each
   * remaining piece at warn level and hands the list to the file system's resolvePath. A missing
   * name therefore returns null rather than throwing. When flag is nonzero, the first piece is
   * kept without the regex test and both loops stop after it.
   */
  public InodeRef resolvePath(String fileName) throws ServerException
  {
    int flag = FsException.breakFlag;
    if (this.fileSystem == null) throw new IllegalStateException(strings[0]);

    List pathList = new ArrayList();
    String[] chunks = fileName.split("");
    for (String chunk : chunks) {
      if ((!chunk.matches(strings[7])) || (flag != 0)) {
        pathList.add(chunk);
      }
      if (flag != 0) {
        break;
      }
    }

    for (String chunk : (List<String>) pathList) {
      log.warn(strings[6] + chunk);
      if (flag != 0) {
        break;
      }
    }
    try
    {
      return this.fileSystem.resolvePath(pathList);
    } catch (FsException e) {
      throw new ServerException(e);
    } catch (IOException e) {
      throw new ServerException(e);
    }
  }

  /**
   * Compares using the root reference's equals method, so the result depends on how that InodeRef
   * type defines equality.
   */
  public Boolean isRoot(InodeRef ref) {
    if (this.fileSystem == null) throw new IllegalStateException(strings[0]);
    return Boolean.valueOf(this.fileSystem.getRootNode().equals(ref));
  }

  /**
   * Passes the given entry's entries map to the file system's configure; AbstractFileSystem's
   * default does nothing with it.
   */
  public void setRoot(FileSource root) {
    if (this.fileSystem == null) throw new IllegalStateException(strings[0]);
    this.fileSystem.configure(root.getEntries());
  }
}

/*
 * Parses a fixed-layout binary header record from a byte array into plain fields, which callers
 * then read through getters. readFrom fills each data field from fixed offsets, may first flip the
 * byte order of the attached BinaryCodec, and then checks the magic prefix and the level, raising
 * FsException on failure. setCodec should be called before readFrom, because a byte-order switch
 * goes through the codec. The message and charset texts used by readFrom are built once, when the
 * class loads, by decode.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.BinaryCodec;
import com.dalralin.backup.server.fs.ByteSource;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.block.SessionContext;
import com.dalralin.backup.server.web.screens.BrowserScreens;

public class FileHeader implements ByteSource
{
  protected long createdTime;
  protected long modifiedTime;
  protected long accessedTime;
  protected long changedTime;
  protected long size;
  protected long blockCount;
  protected long inode;
  protected long deviceId;
  protected long ownerId;
  protected long groupId;
  protected long linkCount;
  protected int mode;
  protected int flags;
  protected int kind;
  protected int version;
  protected byte[] magic;
  protected long checksum;
  protected int status;
  protected int extent;
  protected int level;
  protected int count;
  protected long position;
  protected long length;
  protected byte[] digest;
  protected byte[] salt;
  /**
   * Codec whose byte-order flag readFrom toggles; nothing else in this class reads it.
   */
  private BinaryCodec codec;
  private SessionContext context;
  
  public void setCodec(BinaryCodec pCodec) { this.codec = pCodec; }
  public BinaryCodec getCodec() { return this.codec; }
  public SessionContext getContext() { return this.context; }
  public void setContext(SessionContext pContext) { this.context = pContext; }
  
  @Override
  public int getRecordLength() { return 204; }
  
  public long getCreatedTime()
  {
    return this.createdTime;
  }
  
  public void setCreatedTime(long createdTime) { this.createdTime = createdTime; }
  
  public long getModifiedTime() {
    return this.modifiedTime;
  }
  
  public void setModifiedTime(long modifiedTime) { this.modifiedTime = modifiedTime; }
  
  public long getAccessedTime() {
    return this.accessedTime;
  }
  
  public void setAccessedTime(long accessedTime) { this.accessedTime = accessedTime; }
  
  public long getChangedTime() {
    return this.changedTime;
  }
  
  public void setChangedTime(long changedTime) { this.changedTime = changedTime; }
  
  public long getSize() {
    return this.size;
  }
  
  public void setSize(long size) { this.size = size; }
  
  public long getBlockCount() {
    return this.blockCount;
  }
  
  public void setBlockCount(long blockCount) { this.blockCount = blockCount; }
  
  public long getInode() {
    return this.inode;
  }
  
  public void setInode(long inode) { this.inode = inode; }
  
  public long getDeviceId() {
    return this.deviceId;
  }
  
  public void setDeviceId(long deviceId) { this.deviceId = deviceId; }
  
  public long getOwnerId() {
    return this.ownerId;
  }
  
  public void setOwnerId(long ownerId) { this.ownerId = ownerId; }
  
  public long getGroupId() {
    return this.groupId;
  }
  
  public void setGroupId(long groupId) { this.groupId = groupId; }
  
  public long getLinkCount() {
    return this.linkCount;
  }
  
  public void setLinkCount(long linkCount) { this.linkCount = linkCount; }
  
  public int getMode() {
    return this.mode;
  }
  
  public void setMode(int mode) { this.mode = mode; }
  
  public int getFlags() {
    return this.flags;
  }
  
  public void setFlags(int flags) { this.flags = flags; }
  
  public int getKind() {
    return this.kind;
  }
  
  public void setKind(int kind) { this.kind = kind; }
  
  public int getVersion() {
    return this.version;
  }
  
  public void setVersion(int version) { this.version = version; }
  
  /**
   * Returns the stored array itself, so changes made by the caller alter this header; getDigest
   * and getSalt behave the same way.
   */
  public byte[] getMagic() {
    return this.magic;
  }
  
  public void setMagic(byte[] magic) { this.magic = magic; }
  
  public long getChecksum() {
    return this.checksum;
  }
  
  public void setChecksum(long checksum) { this.checksum = checksum; }
  
  public int getStatus() {
    return this.status;
  }
  
  public void setStatus(int status) { this.status = status; }
  
  public int getExtent() {
    return this.extent;
  }
  
  public void setExtent(int extent) { this.extent = extent; }
  
  public int getLevel() {
    return this.level;
  }
  
  public void setLevel(int level) { this.level = level; }
  
  public int getCount() {
    return this.count;
  }
  
  public void setCount(int count) { this.count = count; }
  
  public long getPosition() {
    return this.position;
  }
  
  public void setPosition(long position) { this.position = position; }
  
  public long getLength() {
    return this.length;
  }
  
  public void setLength(long length) { this.length = length; }
  
  public byte[] getDigest() {
    return this.digest;
  }
  
  public void setDigest(byte[] digest) { this.digest = digest; }
  
  public byte[] getSalt() {
    return this.salt;
  }
  
  public void setSalt(byte[] salt) { this.salt = salt; }
  
  @Override
  public void readFrom(byte[] chunk, int offset) throws FsException
  {
    int iDiagState = Diagnostics.state;
    // The fields end at offset 116: eleven 4-byte values (0-43), four 2-byte values (44-51), the
    // 12-byte magic (52-63), checksum (64-67), four 2-byte values (68-75), position and length
    // (76-83), then the 16-byte digest and salt (84-115).
    if (chunk.length < offset + 116)
      throw new FsException(strings[3]);
    // a level value above 255 means the header was written in the other byte order
    if (BinaryCodec.readUInt16(chunk, offset + 72) > 255)
      this.codec.setLittleEndian(!this.codec.isLittleEndian());
    // The byte-order check above runs before any field is read. For example, a stored level of 1
    // read in the wrong order comes out as 256, which is above 255 and flips the codec, while the
    // valid levels 0 to 2 never trigger it.
    setCreatedTime(BinaryCodec.readUInt32(chunk, offset + 0));
    setModifiedTime(BinaryCodec.readUInt32(chunk, offset + 4));
    setAccessedTime(BinaryCodec.readUInt32(chunk, offset + 8));
    setChangedTime(BinaryCodec.readUInt32(chunk, offset + 12));
    setSize(BinaryCodec.readUInt32(chunk, offset + 16));
    setBlockCount(BinaryCodec.readUInt32(chunk, offset + 20));
    setInode(BinaryCodec.readUInt32(chunk, offset + 24));
    setDeviceId(BinaryCodec.readUInt32(chunk, offset + 28));
    setOwnerId(BinaryCodec.readUInt32(chunk, offset + 32));
    setGroupId(BinaryCodec.readUInt32(chunk, offset + 36));
    setLinkCount(BinaryCodec.readUInt32(chunk, offset + 40));
    setMode(BinaryCodec.readUInt16(chunk, offset + 44));
    setFlags(BinaryCodec.readUInt16(chunk, offset + 46));
    setKind(BinaryCodec.readUInt16(chunk, offset + 48));
    setVersion(BinaryCodec.readUInt16(chunk, offset + 50));
    // New arrays are allocated on every call, so arrays handed out earlier by the getters are not
    // overwritten.
    this.magic = new byte[12];
    System.arraycopy(chunk, offset + 52, this.magic, 0, 12);
    setChecksum(BinaryCodec.readUInt32(chunk, offset + 64));
    setStatus(BinaryCodec.readUInt16(chunk, offset + 68));
    setExtent(BinaryCodec.readUInt16(chunk, offset + 70));
    setLevel(BinaryCodec.readUInt16(chunk, offset + 72));
    setCount(BinaryCodec.readUInt16(chunk, offset + 74));
    setPosition(BinaryCodec.readUInt32(chunk, offset + 76));
    setLength(BinaryCodec.readUInt32(chunk, offset + 80));
    this.digest = new byte[16];
    System.arraycopy(chunk, offset + 84, this.digest, 0, 16);
    this.salt = new byte[16];
    System.arraycopy(chunk, offset + 100, this.salt, 0, 16);
    // Every field is already assigned at this point, so a header that fails the checks below still
    // holds the parsed values.
    try
    {
      // strings[2] names the charset; an unknown name throws here, and that exception is wrapped
      // the same way as the checks below.
      String lMagicText = new String(this.magic, strings[2]);
      // The magic must begin with one of three accepted prefixes; otherwise the message from
      // strings[0] is followed by the decoded magic text.
      if ((!lMagicText.startsWith(strings[6])) && (!lMagicText.startsWith(strings[5])) && (!lMagicText.startsWith(strings[1])))
        throw new FsException(strings[0] + lMagicText);
      // Only levels 0, 1 and 2 pass.
      if ((this.level > 2) || (this.level < 0))
        throw new FsException(strings[4] + this.level);
    } catch (Exception lException) { FsException lFsError = new FsException(strings[7]);
      lFsError.initCause(lException);
      throw lFsError;
    }
    
    // iDiagState was read once on entry; a nonzero value increments the shared openCount only
    // after all checks have passed.
    if (iDiagState != 0)
      BrowserScreens.openCount += 1;
  }
  

  /**
   * Message and charset texts for readFrom, filled once in the static block below when the class
   * loads.
   */
  private static final String[] strings = new String[8];
  
  static
  {
    strings[0] = decode("");
    strings[1] = decode("");
    strings[2] = decode("");
    strings[3] = decode("");
    strings[4] = decode("");
    strings[5] = decode("");
    strings[6] = decode("");
    strings[7] = decode("");
  }
  
  // XOR-decodes an embedded string with a five-value rotating key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    // Empty input returns here, before the do-while, which would otherwise touch chars[0].
    if (chars.length == 0) return "";
    // Each character is XORed with the key for its index mod 5, so the keys cycle 88, 1, 45, 80,
    // 69; for example, index 7 gives 7 % 5 = 2 and key 45. XOR is its own inverse, so applying the
    // same keys again restores the input.
    int i = 0;
    do {
      int key;
      switch (i % 5) {
      case 0:
        key = 88;
        break;
      case 1:
        key = 1;
        break;
      case 2:
        key = 45;
        break;
      case 3:
        key = 80;
        break;
      default:
        key = 69;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (i < chars.length);
    // The result is interned, so equal decoded texts share one String instance.
    return new String(chars).intern();
  }
}

/*
 * Runs one backup task against an agent. doWork picks the target host, opens an AgentSocket,
 * checks the agent's reported version and wraps the socket in a ProtocolStream for runSession.
 * runSession trades opening codes, announces how many stream sources follow and lets sendFiles
 * hand each source to sendStream, which sends it as length-prefixed chunks that inflateChunk may
 * compress. Then the remote path is sent and the agent's result code is checked. The target
 * settings and bufferSize must be set before doWork runs.
 */
package com.dalralin.backup.server.task.worker;

import com.jcraft.jzlib.ZStream;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.ProtocolStream;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class AgentBackupWorker extends TaskWorker
{
  protected static Logger log = Logger.getLogger(AgentBackupWorker.class.getName());
  public static final int MODE_SEND = 0;
  public static final int MODE_RECEIVE = 1;
  public static final int MODE_VERIFY = 2;
  protected int taskKind;
  /**
   * Holds StreamSources.StreamSource elements; the constructor replaces null with an empty Vector,
   * so later size() and iterator() calls never see null.
   */
  protected List streamSources;
  protected String remotePath;
  protected String label;
  protected long timestamp;
  protected AgentSocket agentSocket;
  protected ProtocolStream agentProtocol;
  protected Host currentHost;
  protected Incremental incremental;
  /**
   * Together with hostUuid and hostName this picks the target in doWork; useLocalHost wins over
   * both, and hostUuid wins over hostName.
   */
  protected boolean useLocalHost;
  protected UUID hostUuid;
  protected String hostName;
  protected Host targetHost;
  /**
   * Set only when doWork builds a new Host from hostName, and passed on to the AgentSocket
   * constructor.
   */
  protected boolean createdHost;
  protected boolean skipCheck;
  protected String serverVersion;
  protected String serverPath;
  /**
   * Size of each read from a source and of the deflate output buffer, so a chunk's compressed form
   * must fit in the same number of bytes.
   */
  protected int bufferSize = 65536;
  /**
   * Lowest remote version doWork accepts; null skips that check.
   */
  protected Long minimumSize;
  protected static final String defaultNameA;
  public static final String propertyNameA;
  protected static final String defaultNameB;
  public static final String propertyNameB;
  private static final String[] stringTable;

  public AgentBackupWorker(TaskSignal sig, TaskRun run, String remotePath, int taskKind, List streamSources)
  {
    this(sig, run, remotePath, taskKind, streamSources, null);
  }

  /**
   * useLocalHost starts true, so the run's own host is the target unless setTarget or
   * setUseLocalHost changes it.
   */
  public AgentBackupWorker(TaskSignal sig, TaskRun run, String remotePath, int taskKind, List streamSources, Long minimumSize) {
    super(sig, run);
    this.remotePath = remotePath;
    this.taskKind = taskKind;
    this.streamSources = streamSources;
    this.useLocalHost = true;
    this.skipCheck = false;
    this.minimumSize = minimumSize;
    if (this.streamSources == null)
      this.streamSources = new Vector();
  }

  @Override
  public void doWork()
    throws ServerException
  {
    this.currentHost = this.run.getHost();

    if (this.useLocalHost)
    {
      this.targetHost = this.currentHost;
    }
    else if (this.hostUuid == null)
    {
      if (this.hostName != null)
      {
        // No stored host is looked up on this path; a new Host object is built from the name
        // alone.
        this.targetHost = new Host(null, this.hostName, -1, new Quota(-1L));
        this.createdHost = true;
      }
      else
      {
        throw new ServerException(stringTable[1]);
      }
    }
    else
    {
      try
      {
        // Both lookup failures are wrapped with the UUID in the message, so the caller sees a
        // ServerException either way.
        this.targetHost = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(this.hostUuid);
      }
      catch (OMException e)
      {
        throw new ServerException(stringTable[6] + this.hostUuid + stringTable[4], e);
      }
      catch (OMNotFoundException e) {
        throw new ServerException(stringTable[3] + this.hostUuid + stringTable[5], e);
      }
    }

    try {
      this.agentSocket = new AgentSocket(this.run.getTask(), this.targetHost, true, this.createdHost);
    } catch (CryptoException e) {
      throw new ServerException(e);
    }

    // Agents below this version end the run quietly: a log line, a disconnect and a plain return
    // with no exception.
    if (this.agentSocket.getRemoteVersion() < 65545L)
    {
      log.info(new TaskLog4JMsg(this.run.getTaskRunID(), stringTable[0]));
      if (this.agentSocket != null)
      {
        this.agentSocket.disconnect();
        this.agentSocket = null;
        return;
      }
    }
    if ((this.minimumSize != null) && (this.agentSocket.getRemoteVersion() < this.minimumSize.longValue()))
    {
      throw new ServerException(stringTable[2]);
    }

    this.agentProtocol = new ProtocolStream(this.agentSocket);
    try {
      runSession();
    }
    catch (ServerException e) {
      // On a session error, one code is sent if the channel is still open; a failure to send it is
      // swallowed so the original exception is the one rethrown.
      if ((this.agentSocket != null) && (this.agentSocket.getChannel() != null) && (this.agentSocket.getChannel().isOpen()))
      {
        try
        {
          this.agentProtocol.writeInt(3790074353L);
          this.agentProtocol.sendBuffered();
        }
        catch (ServerException ex)
        {
        }
      }
      throw e;
    }
    finally
    {
      // Disconnects and clears the field whether runSession succeeded or threw.
      if (this.agentSocket != null)
      {
        this.agentSocket.disconnect();
        this.agentSocket = null;
      }
    }
  }

  protected void runSession() throws ServerException
  {
    log.info(new TaskLog4JMsg(this.run.getTaskRunID(), stringTable[16]));
    // The buffer is cleared before each outgoing message so leftovers from earlier writes are not
    // sent again.
    this.agentProtocol.clearBuffer();
    this.agentProtocol.writeInt(3790074350L);
    this.agentProtocol.sendBuffered();
    try
    {
      this.agentProtocol.receive();
    } catch (CryptoException e) {
      throw new ServerException(e);
    }
    // The reply must start with this code, then carry two strings in this order: the server
    // version and the server path.
    this.agentProtocol.expectInt(3790074351L);
    this.serverVersion = this.agentProtocol.readString();
    this.serverPath = this.agentProtocol.readString();
    log.info(new TaskLog4JMsg(this.run.getTaskRunID(), stringTable[15] + this.serverPath + ""));

    this.agentProtocol.clearBuffer();
    this.agentProtocol.writeInt(3790074352L);
    // The agent is told the source count first; with zero sources sendFiles is skipped and the
    // remote path follows at once.
    this.agentProtocol.writeInt(this.streamSources.size());
    this.agentProtocol.sendBuffered();
    if (this.streamSources.size() > 0)
    {
      sendFiles();
    }
    // Progress is reset after the file transfer, before the remote path exchange.
    this.agentSocket.resetProgress();

    this.agentProtocol.clearBuffer();
    this.agentProtocol.writeString(this.remotePath);
    this.agentProtocol.sendBuffered();
    try
    {
      this.agentProtocol.receive();
    } catch (CryptoException e) {
      throw new ServerException(e);
    }

    // Only this one value counts as success; one other value gets its own message, and any other
    // value gets a generic error.
    long ioCode = this.agentProtocol.readInt();
    if (ioCode != 3790071284L)
    {
      if (ioCode == 3790071283L)
      {
        throw new ServerException(stringTable[14]);
      }

      throw new ServerException(stringTable[13]);
    }
  }

  protected void sendFiles()
    throws ServerException
  {
    StreamSources.StreamSource currentSource = null;
    InputStream is = null;

    int nSources = 0;
    double sum = 0D;
    double amount = 0D;
    double baseOffset = nSources * sum;

    // Only logs; which chunk format is used is decided again in sendStream.
    if (this.agentSocket.supportsVersion(65547L))
    {
      log.info(new TaskLog4JMsg(this.run.getTaskRunID(), stringTable[19]));
    }

    Iterator iter = this.streamSources.iterator();
    while (iter.hasNext())
    {
      // Each element must be a StreamSources.StreamSource, or the cast throws ClassCastException
      // and ends the loop.
      currentSource = (StreamSources.StreamSource)iter.next();
      try
      {
        is = currentSource.openStream();
        if (is == null)
        {
          // A source that yields no stream aborts the whole transfer rather than being skipped.
          throw new ServerException(stringTable[18]);
        }
        sendStream(currentSource.getPath(), currentSource.getSize(), is, sum, baseOffset, amount, true);
      }
      finally
      {
        // Each stream is closed after its send, even when sending failed; a close error is only
        // logged, so it cannot replace an exception from the send.
        try {
          if (is != null)
            is.close();
          is = null;
        } catch (Throwable e) {
          log.error(stringTable[17], e);
        }
      }
    }
  }

  protected void sendStream(String path, long len, InputStream is, double sum, double offset, double amount, boolean compression)
    throws ServerException
  {
    long amountReceived = 0L;
    byte[] buffer = new byte[this.bufferSize];
    byte[] deflateBuffer = new byte[this.bufferSize];

    int lastGraphUnit = 0;

    int nRead = 0;
    try
    {
      this.agentProtocol.clearBuffer();
      // The header holds the path, then the announced length, which sets the cutoff for the data
      // loop below.
      this.agentProtocol.writeString(path);
      // newer agents take the length as a long
      if (this.agentSocket.getRemoteVersion() > 65551L)
      {
        this.agentProtocol.writeLong(len);
      }
      else
      {
        this.agentProtocol.writeInt(len);
      }
      this.agentProtocol.sendBuffered();
      log.info(new TaskLog4JMsg(this.run.getTaskRunID(), stringTable[8] + path + stringTable[9] + Quota.getFriendlyDiskString(len) + ""));

      // Reading goes on to the end of the stream even after len is reached; later chunks just get
      // dataLength of zero or less and are not sent.
      while ((nRead = is.read(buffer)) >= 0)
      {
        boolean useCompression = false;
        amountReceived += nRead;

        // only send up to the announced length
        int dataLength;
        // Example: len 100 and reads of 64 then 64 bytes give amountReceived 128, so dataLength is
        // 64 - 28 = 36 and only the first 36 bytes of the second read go out.
        if (amountReceived > len)
        {
          dataLength = nRead - (int)(amountReceived - len);
        }
        else
        {
          dataLength = nRead;
        }

        if (dataLength > 0)
        {
          int sendBufferLen = dataLength;
          byte[] sendBuffer = buffer;
          // The compressed form is used only if deflating worked and came out shorter than the raw
          // bytes; on a ServerException the raw chunk goes out after a warning.
          if ((this.agentSocket.supportsVersion(65547L)) && (compression))
          {
            try
            {
              long deflatedSize = inflateChunk(deflateBuffer, buffer, dataLength);
              if ((deflatedSize > 0L) && (deflatedSize < dataLength))
              {
                useCompression = true;
                sendBuffer = deflateBuffer;
                sendBufferLen = (int)deflatedSize;
              }
            } catch (ServerException e) {
              log.warn(stringTable[10]);
            }
          }
          this.agentProtocol.clearBuffer();
          // Each chunk starts with the byte count that follows; agents at or above the version
          // also get a compressed flag and the raw length, which they need to restore the data.
          this.agentProtocol.writeInt(sendBufferLen);
          if (this.agentSocket.supportsVersion(65547L))
          {
            this.agentProtocol.writeBoolean(useCompression);
            this.agentProtocol.writeInt(dataLength);
          }
          this.agentProtocol.write(sendBuffer, 0, sendBufferLen);
          this.agentProtocol.sendBuffered();

          double amountUsed = (int)(amountReceived / len) * sum;
          int currentProgressUnit = (int)Math.round(offset + amountUsed);
          // Progress is only reported when it climbs more than five units past the last reported
          // value, which limits updateProgress calls.
          if (lastGraphUnit + 5 < currentProgressUnit)
          {
            this.run.updateProgress((int)Math.round(offset + amountUsed));
            lastGraphUnit = currentProgressUnit;
          }
        }

      }

      // end-of-stream marker
      if (this.agentSocket.supportsVersion(65547L))
      {
        this.agentProtocol.clearBuffer();
        // -1 marks the end for agents that support it; older agents have only the announced length
        // to go by.
        this.agentProtocol.writeInt(-1L);
        this.agentProtocol.sendBuffered();
      }
    }
    catch (FileNotFoundException e) {
      // FileNotFoundException is caught before IOException because it is a subclass, so it keeps
      // its own message.
      throw new ServerException(stringTable[7] + path + stringTable[11], e);
    }
    catch (IOException e) {
      throw new ServerException(stringTable[12] + path + stringTable[11], e);
    }
  }

  /**
   * Deflates the first nRead bytes of inputBuffer into outputBuffer.
   * Returns the compressed size, or -1 if the data did not fit.
   */
  private long inflateChunk(byte[] outputBuffer, byte[] inputBuffer, int nRead) throws ServerException
  {
    // A fresh ZStream is made for every chunk, so chunks are compressed independently and share no
    // dictionary.
    ZStream stream = new ZStream();
    stream.next_in = inputBuffer;
    stream.avail_in = nRead;
    stream.next_out = outputBuffer;
    stream.avail_out = outputBuffer.length;
    // Level 1 asks zlib for its fastest compression.
    if (stream.deflateInit(1) != 0)
    {
      throw new ServerException(stringTable[22]);
    }
    // 4 = finish, 1 = stream end, 0 = ok
    int err = stream.deflate(4);

    if (err != 1)
    {
      if (err != 0)
      {
        return -1L;
      }
      throw new ServerException(stringTable[20]);
    }
    // deflateEnd frees the stream's native state; total_out then gives the number of compressed
    // bytes written to outputBuffer.
    if (stream.deflateEnd() != 0)
    {
      throw new ServerException(stringTable[21]);
    }

    return stream.total_out;
  }

  public int getBufferSize() {
    return this.bufferSize; } 
  public void setBufferSize(int bufferSize) { this.bufferSize = bufferSize; } 
  public UUID getHostUuid() { return this.hostUuid; } 
  public void setHostUuid(UUID hostUuid) { this.hostUuid = hostUuid; } 
  public String getHostName() { return this.hostName; } 
  public void setHostName(String hostName) { this.hostName = hostName; }

  public boolean isUseLocalHost() { return this.useLocalHost; } 
  public void setUseLocalHost(boolean useLocalHost) { this.useLocalHost = useLocalHost; }

  /**
   * When useLocalHost is true, doWork ignores hostUuid and hostName even if they are set here.
   */
  public void setTarget(boolean useLocalHost, UUID hostUuid, String hostName)
  {
    setUseLocalHost(useLocalHost);
    setHostUuid(hostUuid);
    setHostName(hostName);
  }

  /** First step of the string decoding: single characters carry an extra mask. */
  private static char[] unmask(String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length == 1)
    {
      chars[0] ^= 0x79;
    }
    return chars;
  }

  /** Second step of the string decoding: XOR with a five-byte rolling key. */
  private static String decode(char[] chars)
  {
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5) {
      case 0:
        key = 104; break;
      case 1:
        key = 26; break;
      case 2:
        key = 16; break;
      case 3:
        key = 109; break;
      default:
        key = 121;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    // The result is interned, so equal decoded strings share one instance.
    return new String(chars).intern();
  }

  static
  {
    // Holds the 23 messages that the code above looks up by index.
    String[] table = new String[23];
    defaultNameB = decode(unmask(""));
    defaultNameA = decode(unmask(""));
    for (int index = 0; index < table.length; index++)
    {
      table[index] = decode(unmask(""));
    }
    stringTable = table;

    // A set system property overrides the decoded default; it is read once, when the class loads.
    propertyNameA = System.getProperty(decode(unmask("")), defaultNameA);

    propertyNameB = System.getProperty(decode(unmask("")), defaultNameB);
  }

  /** The command names om.Host reads. */
  public static final String REBOOT_COMMAND = propertyNameA;
  /**
   * Static initializers run in text order, so the block above has already set propertyNameB when
   * this constant is assigned; later changes to the system property have no effect.
   */
  public static final String MKSWAP_COMMAND = propertyNameB;
}

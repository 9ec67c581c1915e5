/*
 * Streams the selected part of one finished incremental backup snapshot to an agent over an
 * AgentSocket. doWork first resolves the host and its peer. It then loads the set, storage
 * directory, partition and incremental in that order, since each lookup needs the results of the
 * earlier ones, and opens a SnapshotReader on them. runTransfer connects, performs a header
 * handshake, walks the tree from the root sending each selected entry as a framed request with its
 * own id, and then drains the agent's acknowledgements. Request ids map to paths in
 * pendingRequests until acknowledged, which drives the per-entry log; a dry run walks and reads
 * content but never opens or writes the socket.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.list.checked.CheckedDirectory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.fs.FileSource;
import com.dalralin.backup.server.fs.FileTypeResolver;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodeRef;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.ProtocolStream;
import com.dalralin.backup.server.net.SocketWriteBuffer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.UncheckedInterruptedException;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.util.KeyValueMap;
import com.dalralin.util.ErrorFormatter;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Instance state is filled in by the setters before doWork and then used by one thread; the only
 * other thread is KeepAliveThread, which shares agentSocket while a file's content is being
 * opened.
 */
public class BackupFileWorker extends TaskWorker {
   private static Logger logger = Logger.getLogger(BackupFileWorker.class.getName());
   /**
    * Matches the initial size of readBuffer.
    */
   public static final int BUFFER_SIZE = 4096;
   /**
    * Largest content chunk read and sent per frame; the same value, 32768, is written literally in
    * sendEntry and announced to the agent in sendSetHeader.
    */
   public static final int MAX_CHUNK_SIZE = 32768;
   protected long setID;
   protected long incrementalID;
   protected String device;
   protected Host host;
   protected Set set;
   protected File backupFile;
   protected Partition partition;
   protected Incremental incremental;
   /**
    * Created in doWork from host, set, partition and incremental; opened and closed by
    * runTransfer.
    */
   protected com.dalralin.backup.server.fs.SnapshotReader fileSystem = null;
   /**
    * Stays null in a dry run, which is why every send helper tests dryRun before touching it.
    */
   protected AgentSocket agentSocket;
   protected ProtocolStream protocolWriter;
   /**
    * True by default; when false, basePath is sent in the header and prefixed to logged paths.
    */
   protected boolean fullPathMode;
   protected String basePath;
   protected boolean useLocalHost;
   protected UUID peerHostId;
   protected String peerHostName;
   protected Host peerHost;
   /**
    * Set by resolveHosts when the peer is known only by name, and passed on to the AgentSocket
    * constructor.
    */
   protected boolean peerHostUnknown;
   /**
    * Written as the last flag of the set header; isCompressEnabled and setCompressEnabled read and
    * write this same field.
    */
   protected boolean sendMetadataOnly;
   protected boolean encryptEnabled;
   /**
    * Passed to SnapshotReader.setPassword when non-null.
    */
   protected String startPath;
   /**
    * Reset at the start of runTransfer and increased by the content bytes each sendEntry call
    * counted.
    */
   protected long bytesTransferred;
   /**
    * Incremented before each entry is sent, so the first entry carries id 1; each id becomes one
    * key of pendingRequests.
    */
   protected long requestId = 0L;
   protected boolean logEnabled = false;
   protected boolean verifyEnabled = false;
   /**
    * Zero means no limit. loggedCount counts written log lines, and suppressedCount counts
    * acknowledged entries left out past the limit, reported at the end of runTransfer.
    */
   protected int logLimit = 0;
   protected int loggedCount = 0;
   protected int suppressedCount = 0;
   /**
    * Non-null only between startKeepAlive and stopKeepAlive.
    */
   private BackupFileWorker.KeepAliveThread keepAliveThread = null;
   /**
    * Sorted map from request id to entry path; an entry is added when a request is sent and
    * removed by handleAck or receiveAckId, so a second acknowledgement of the same id finds
    * nothing.
    */
   protected TreeMap<Long, String> pendingRequests = null;
   /**
    * The error most recently written by logError, used to drop an immediate repeat.
    */
   protected Exception lastError = null;
   /**
    * Grown by readChunk when a larger chunk is asked for; the ByteBuffer it returns wraps this
    * array, so its bytes are valid only until the next read.
    */
   private byte[] readBuffer = new byte[4096];
   protected CheckedFileList checkedList = null;
   protected final boolean dryRun;
   /**
    * The error counters and limit flags are static, so every worker in the JVM shares them and
    * they keep counting across tasks; nothing in this class resets them. Counts are doubles
    * compared against a cap of 429496729.
    */
   public static double dirErrorCount = 0.0D;
   public static double fileErrorCount = 0.0D;
   public static boolean dirErrorLimitReported = false;
   public static boolean fileErrorLimitReported = false;
   private static final String[] STRINGS;

   static {
      // Message texts are stored XOR-encoded and decoded once at class load
      String[] encoded = new String[] {
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", ""
      };
      STRINGS = new String[encoded.length];
      // Each character is XORed with a key picked by its position modulo 5, so the keys repeat
      // every five characters; the result is interned and stored at the same index in STRINGS.
      for(int index = 0; index < encoded.length; ++index) {
         char[] chars = encoded[index].toCharArray();
         for(int pos = 0; pos < chars.length; ++pos) {
            int key;
            switch(pos % 5) {
               case 0:
                  key = 34;
                  break;
               case 1:
                  key = 117;
                  break;
               case 2:
                  key = 15;
                  break;
               case 3:
                  key = 34;
                  break;
               default:
                  key = 86;
                  break;
            }
            chars[pos] = (char)(chars[pos] ^ key);
         }
         STRINGS[index] = new String(chars).intern();
      }
   }


   /**
    * Dereferences checkedList at once to copy set id, incremental id and device. It reads the
    * dry-run flag from a JVM system property and the log settings from the control server.
    * Defaults are full-path mode, the local host as peer, no encryption and a known peer.
    */
   public BackupFileWorker(TaskSignal signal, TaskRun run, CheckedFileList checkedList) {
      super(signal, run);
      this.checkedList = checkedList;
      this.setID = this.checkedList.getSetID();
      this.incrementalID = this.checkedList.getIncrementalID();
      this.device = this.checkedList.getDevice();
      this.fullPathMode = true;
      this.useLocalHost = true;
      this.sendMetadataOnly = false;
      this.encryptEnabled = false;
      this.peerHostUnknown = false;
      this.dryRun = Boolean.getBoolean(STRINGS[40]);
      this.logEnabled = this.readLogEnabledConfig();
      this.verifyEnabled = this.isVerifyEnabled();
      this.logLimit = this.readLogLimitConfig();
      this.pendingRequests = new TreeMap<>();
   }

   public BackupFileWorker(TaskSignal signal, TaskRun run) {
      this(signal, run, (CheckedFileList)null);
   }

   /**
    * parseBoolean gives false for anything other than true in any letter case, and a
    * ServerException is logged and also gives false.
    */
   private boolean readLogEnabledConfig() {
      try {
         return Boolean.parseBoolean(ControlServerClientFactory.getControlServerClient().getConfigOption(STRINGS[16], STRINGS[17]).getValue());
      } catch (ServerException ex) {
         logger.error(STRINGS[18]);
         return false;
      }
   }

   /**
    * Always true, so verifyEnabled is true for every worker.
    */
   private boolean isVerifyEnabled() {
      return true;
   }

   /**
    * Falls back to 100 only on ServerException; a value that is not an integer makes parseInt
    * throw NumberFormatException out of the constructor.
    */
   private int readLogLimitConfig() {
      try {
         return Integer.parseInt(ControlServerClientFactory.getControlServerClient().getConfigOption(STRINGS[16], STRINGS[39]).getValue());
      } catch (ServerException ex) {
         logger.error(STRINGS[38]);
         return 100;
      }
   }

   /**
    * With useLocalHost the run's own host is also the peer. Otherwise a set peer id wins and is
    * looked up through the host peer client. A name alone yields a placeholder Host with -1 port
    * and quota and sets peerHostUnknown, and neither throws. On the path where TaskWorker.flowFlag
    * is zero, each chosen case skips the later ones.
    */
   protected void resolveHosts() throws ServerException {
      int flowFlag = TaskWorker.flowFlag;
      this.host = this.run.getHost();
      resolve: {
         if(this.useLocalHost) {
            this.peerHost = this.host;
            if(flowFlag == 0) {
               break resolve;
            }
         }

         if(this.peerHostId == null) {
            if(this.peerHostName != null) {
               this.peerHost = new Host(null, this.peerHostName, -1, new Quota(-1L));
               this.peerHostUnknown = true;
               if(flowFlag == 0) {
                  break resolve;
               }
            }

            throw new ServerException(STRINGS[71]);
         }

         try {
            this.peerHost = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(this.peerHostId);
         } catch (OMException ex) {
            throw new ServerException(STRINGS[73] + this.peerHostId + STRINGS[8], ex);
         } catch (OMNotFoundException ex) {
            throw new ServerException(STRINGS[75] + this.peerHostId + STRINGS[72], ex);
         }
      }

      logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[70] + this.host.getHostName() + STRINGS[74] + this.peerHost.getHostName() + STRINGS[8]));
   }

   /**
    * Needs host from resolveHosts; unlike the other loaders, both lookup failures are logged under
    * the task run id before being thrown.
    */
   protected void loadSet() throws ServerException {
      try {
         this.set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(this.setID, this.host);
      } catch (OMException cause) {
         ServerException e = new ServerException(STRINGS[46], cause);
         logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), e.getMessage()));
         throw e;
      } catch (OMNotFoundException cause) {
         ServerException e = new ServerException(STRINGS[45] + this.setID + STRINGS[27], cause);
         logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), e.getMessage()));
         throw e;
      }

      logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[44] + this.setID + STRINGS[25] + this.incrementalID + STRINGS[8]));
   }

   /**
    * Needs set from loadSet; the FileLayerException is logged with the set id and rethrown
    * unchanged.
    */
   protected void openFileLayer() throws ServerException {
      try {
         this.backupFile = PartitionFileLayer.getSetDirectory(this.host, this.set, this.set.getStorageDisk(), true);
      } catch (FileLayerException ex) {
         logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[77] + this.setID + STRINGS[8]));
         logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), ex.getMessage()));
         throw ex;
      }
   }

   /**
    * Looks the partition up by device name on the resolved host; both lookup failures are wrapped
    * with the device in the message.
    */
   protected void loadPartition() throws ServerException {
      try {
         this.partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(this.device, this.host);
      } catch (OMException ex) {
         throw new ServerException(STRINGS[59] + this.device + STRINGS[8], ex);
      } catch (OMNotFoundException ex) {
         throw new ServerException(STRINGS[60] + this.device + STRINGS[27], ex);
      }
   }

   /**
    * Needs set and partition. Only an incremental that is finished and not partially deleted is
    * accepted; each other case throws a ServerException naming incremental, set and device.
    */
   protected void loadIncremental() throws ServerException {
      try {
         this.incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(this.incrementalID, this.set, this.partition);
      } catch (OMException ex) {
         throw new ServerException(STRINGS[32] + this.incrementalID + STRINGS[34] + this.setID + STRINGS[8], ex);
      } catch (OMNotFoundException ex) {
         throw new ServerException(STRINGS[33] + this.incrementalID + STRINGS[34] + this.setID + STRINGS[27], ex);
      }

      if(!this.incremental.isIncrementalFinished()) {
         throw new ServerException(STRINGS[33] + this.incrementalID + STRINGS[31] + this.setID + STRINGS[29] + this.device + STRINGS[28]);
      } else if(this.incremental.isPartiallyDeleted()) {
         throw new ServerException(STRINGS[33] + this.incrementalID + STRINGS[31] + this.setID + STRINGS[29] + this.device + STRINGS[30]);
      }
   }

   @Override
   public void doWork() throws ServerException, InterruptedException {
      this.peerHostUnknown = false;

      try {
         this.resolveHosts();
         this.loadSet();
         this.openFileLayer();
         this.loadPartition();
         this.loadIncremental();
         this.fileSystem = new com.dalralin.backup.server.fs.SnapshotReader(this.host, this.set, this.partition, this.incremental);
         if(this.startPath != null) {
            this.fileSystem.setPassword(this.startPath);
         }

         this.signal.checkInterrupt();
         this.runTransfer();
         logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[42] + this.setID + STRINGS[25] + this.incrementalID + STRINGS[8]));
         this.signal.checkInterrupt();
      } catch (ServerException ex) {
         if(logger.isDebugEnabled()) {
            logger.debug(STRINGS[41]);
         }

         throw ex;
      } catch (InterruptedException ex) {
         if(logger.isDebugEnabled()) {
            logger.debug(STRINGS[43]);
         }

         throw ex;
      }
   }

   /**
    * Writes the whole array as one buffer.
    */
   private void sendBytes(byte[] bytes) throws ServerException {
      if(!this.dryRun) {
         assert this.agentSocket != null;

         this.agentSocket.writeBuffer(ByteBuffer.wrap(bytes));
      }

   }

   /**
    * Writes num with AgentSocket.writeInt; every protocol command code and the attribute-map
    * length go through here.
    */
   private void sendLong(long num) throws ServerException {
      if(!this.dryRun) {
         assert this.agentSocket != null;

         this.agentSocket.writeInt(num);
      }

   }

   /**
    * Writes the request id with AgentSocket.writeLong.
    */
   private void sendRequestId(long num) throws ServerException {
      if(!this.dryRun) {
         assert this.agentSocket != null;

         this.agentSocket.writeLong(num);
      }

   }

   /**
    * Writes num with AgentSocket.writeShort.
    */
   private void sendInt(int num) throws ServerException {
      if(!this.dryRun) {
         assert this.agentSocket != null;

         this.agentSocket.writeShort(num);
      }

   }

   /**
    * The snapshot is opened and the agent contacted only when checkedList has at least one checked
    * entry. The finally block disconnects and closes whatever was opened even when the walk
    * throws, and logs rather than throws a failing close so it cannot replace the first error. The
    * throughput lines run only on normal return.
    */
   private void runTransfer() throws ServerException, InterruptedException {
      int flowFlag = TaskWorker.flowFlag;
      long start = System.currentTimeMillis();
      this.bytesTransferred = 0L;
      if(this.dryRun) {
         logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[68]));
      }

      transfer: {
         try {
            if(this.checkedList.hasAnyChecked()) {
               this.fileSystem.open();
               if(!this.dryRun) {
                  try {
                     this.agentSocket = new AgentSocket(this.run.getTask(), this.peerHost, false, this.peerHostUnknown);
                  } catch (CryptoException ex) {
                     throw new ServerException(ex);
                  }

                  this.protocolWriter = new ProtocolStream(this.agentSocket);
                  if(flowFlag != 0) {
                     this.agentSocket = null;
                  }
               } else {
                  this.agentSocket = null;
               }

               this.signal.checkInterrupt();
               this.handshake();
               this.signal.checkInterrupt();
               // These two codes frame every entry frame that walkRoot produces.
               this.sendLong(3790073327L);
               this.walkRoot();
               this.sendLong(3790073328L);
               // Acknowledgements are drained only from agents reporting support for this protocol
               // version; with any other agent the socket is disconnected right after the end
               // code.
               if(!this.dryRun && this.agentSocket.supportsVersion(65540L)) {
                  long command;
                  // Drain the agent's acknowledgements until it reports completion
                  while((command = this.agentSocket.readCommand()) != 3790073334L) {
                     // An acknowledgement code logs the entry through handleAck, an error code
                     // warns through receiveAckId, and any other code aborts the transfer with the
                     // code in the message.
                     if(command == 3790073337L) {
                        this.handleAck();
                        if(flowFlag == 0) {
                           continue;
                        }
                     }

                     if(command == 3790073336L) {
                        this.receiveAckId();
                        if(flowFlag == 0) {
                           continue;
                        }
                     }

                     throw new ServerException(STRINGS[63] + command + "");
                  }
               }

               // Tells how many acknowledged entries logEntry left out once logLimit was reached.
               if(this.suppressedCount <= 0) {
                  break transfer;
               }

               logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[61] + this.suppressedCount + STRINGS[67] + this.logLimit + ""));
               if(flowFlag == 0) {
                  break transfer;
               }
            }

            // Reached when no entry is checked, so neither the snapshot nor the socket was opened.
            logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[62]));
         } finally {
            if(this.agentSocket != null) {
               this.agentSocket.disconnect();
            }

            if(this.fileSystem != null) {
               try {
                  this.fileSystem.close();
               } catch (Throwable ex) {
                  logger.error(STRINGS[69], ex);
               }
            }

         }
      }

      long end = System.currentTimeMillis();
      long duration = end - start;
      logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[65] + Quota.getFriendlyString(this.bytesTransferred) + STRINGS[64]));
      // Example: 10485760 bytes in 2000 ms gives 5242880 bytes per second. A duration of 0 gives
      // Infinity, or NaN when no bytes were sent.
      double bytesPerSecond = (double)this.bytesTransferred / ((double)duration / 1000.0D);
      logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[66] + Quota.getFriendlyBPSString(bytesPerSecond)));
   }

   /**
    * Compares frame by frame: a null class, file or method name on either side counts as a match,
    * while line numbers must be equal. Two null arrays match; exactly one null array does not.
    */
   private boolean sameStackTrace(StackTraceElement[] a, StackTraceElement[] b) {
      int flowFlag = TaskWorker.flowFlag;
      if(a == null && b != null || b == null && a != null) {
         return false;
      } else if(a == null && b == null) {
         return true;
      } else if(a.length != b.length) {
         return false;
      } else {
         for(int x = 0; x < a.length; ++x) {
            StackTraceElement aElement = a[x];
            StackTraceElement bElement = b[x];
            if(aElement == null && bElement != null || bElement == null && aElement != null) {
               return false;
            }

            if(aElement != null && bElement != null) {
               String aClass = aElement.getClassName();
               String bClass = bElement.getClassName();
               if(aClass != null && bClass != null && !aClass.equals(bClass)) {
                  return false;
               }

               String aFilename = aElement.getFileName();
               String bFilename = bElement.getFileName();
               if(aFilename != null && bFilename != null && !aFilename.equals(bFilename)) {
                  return false;
               }

               int aLine = aElement.getLineNumber();
               int bLine = bElement.getLineNumber();
               if(aLine != bLine) {
                  return false;
               }

               String topOfStack = aElement.getMethodName();
               String innerException = bElement.getMethodName();
               if(topOfStack != null && innerException != null && !topOfStack.equals(innerException)) {
                  return false;
               }
            }

            if(flowFlag != 0) {
               return true;
            }
         }

         return true;
      }
   }

   /**
    * Two throwables match when they have the same class and matching stack traces, and so do their
    * causes, recursively, down to both being null.
    */
   private boolean sameError(Throwable a, Throwable b) {
      if(a == null && b != null || b == null && a != null) {
         return false;
      } else if(a == null && b == null) {
         return true;
      } else if(!a.getClass().equals(b.getClass())) {
         return false;
      } else {
         StackTraceElement[] topOfStack = a.getStackTrace();
         StackTraceElement[] innerException = b.getStackTrace();
         return !this.sameStackTrace(topOfStack, innerException)?false:this.sameError(a.getCause(), b.getCause());
      }
   }

   /**
    * Only the most recent error is remembered, so errors A, A, B are logged twice but A, B, A
    * three times. Each line is the caller's text, a separator and the ErrorFormatter output, with
    * the throwable attached.
    */
   protected void logError(String message, Exception e) {
      // Repeats of the previously logged error are not logged again
      if(!this.sameError(e, this.lastError)) {
         StringBuilder buf = new StringBuilder();
         buf.append(message);
         buf.append(STRINGS[26]);
         buf.append(ErrorFormatter.format(e));
         logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), buf.toString()), e);
         this.lastError = e;
      }

   }

   /**
    * A failure reading the root's attributes aborts the whole transfer, unlike failures deeper in
    * the tree, which are logged and skipped. The root's checked state is looked up under the key
    * -1, and the walk starts from an empty path.
    */
   protected void walkRoot() throws ServerException, InterruptedException {
      Inode rootAttributes = null;

      try {
         rootAttributes = this.fileSystem.getAttributes(this.fileSystem.getRootNode());
      } catch (Exception ex) {
         throw new ServerException(STRINGS[37] + this.fileSystem.getRootNode().getInodeNumber() + STRINGS[35] + this.incrementalID + STRINGS[31] + this.setID + STRINGS[36] + this.device + STRINGS[8], ex);
      }

      this.walkDirectory(this.fileSystem.getRootNode(), "", rootAttributes, this.checkedList.getDirState(-1L), true);
   }

   /**
    * A fully checked directory (state 1) accepts every entry; otherwise the CheckedDirectory must
    * cover all files or this name, and without one nothing is accepted.
    */
   protected boolean isEntryChecked(String name, int dirState, CheckedDirectory checkedDir) {
      if(dirState == 1) {
         return true;
      } else {
         return checkedDir != null?(checkedDir.isAllFilesChecked()?true:(checkedDir.isFileChecked(name)?true:false)):false;
      }
   }

   /**
    * A child directory is walked when its parent is fully checked or the checked list gives its
    * own inode a non-zero state.
    */
   protected boolean isDirectoryDirty(int combinedDirState, long inodeNumber) {
      if(combinedDirState == 1) {
         return true;
      } else {
         int tmpState = this.checkedList.getDirState(inodeNumber);
         return tmpState != 0?true:false;
      }
   }

   /**
    * Sends the directory's own entry and then visits its children. Non-directories are sent when
    * checked, and directories are recursed into when dirty, each getting this dirState as its
    * combined state. A failure to list or to send the directory itself returns without visiting
    * any child.
    */
   protected void walkDirectory(InodeRef inodeRef, String path, Inode attributes, int combinedDirState, boolean isRoot) throws ServerException, InterruptedException {
      int flowFlag = TaskWorker.flowFlag;
      CheckedDirectory checkedDir = null;
      int dirState;
      resolveState: {
         // A fully checked parent makes every descendant fully checked without asking checkedList.
         // The root takes the state walkRoot passed in, and other directories take their own state
         // by inode number.
         if(combinedDirState == 1) {
            dirState = combinedDirState;
            if(flowFlag == 0) {
               break resolveState;
            }
         }

         if(isRoot) {
            dirState = combinedDirState;
            if(flowFlag != 0) {
               dirState = this.checkedList.getDirState(inodeRef.getInodeNumber());
            }
         } else {
            dirState = this.checkedList.getDirState(inodeRef.getInodeNumber());
         }
      }

      // State 0 means nothing below this directory is selected. For a partial state the
      // CheckedDirectory names the chosen files, again keyed by -1 for the root.
      if(dirState != 0) {
         if(dirState != 1) {
            if(isRoot) {
               checkedDir = this.checkedList.getDirectory(-1L);
            } else {
               checkedDir = this.checkedList.getDirectory(inodeRef.getInodeNumber());
            }
         }

         this.signal.checkInterrupt();

         Map traversedEntries;
         try {
            FileSource directory = this.fileSystem.getDirectory(attributes);
            if(isRoot) {
               // The root's FileSource is handed to the reader before its entries are read.
               this.fileSystem.setRoot(directory);
            }

            traversedEntries = directory.getEntries();
         } catch (Exception ex) {
            String message = STRINGS[48] + path + STRINGS[50];
            message = message + STRINGS[56];
            this.logError(message, ex);
            return;
         }

         // The directory's entry goes out before any of its children, so the agent always sees a
         // parent before its contents.
         try {
            this.sendEntry(attributes, path);
         } catch (Exception ex) {
            counting: {
               // Example: errors 1 to 50 are each logged. After that only the error met when the
               // count is a multiple of 5000 (5000, 10000, ...) is logged, until the count reaches
               // 429496729. Then counting stops and one last message is logged once per JVM.
               // logError may still drop an error as a repeat.
               if(dirErrorCount < 50.0D) {
                  String message = STRINGS[49] + path + STRINGS[47];
                  this.logError(message, ex);
                  ++dirErrorCount;
                  if(flowFlag == 0) {
                     break counting;
                  }
               }

               // Past the first 50 errors only every 5000th one is logged
               if(dirErrorCount < 4.29496729E8D && dirErrorCount >= 50.0D) {
                  if(dirErrorCount % 5000.0D == 0.0D) {
                     String message = STRINGS[51];
                     this.logError(message, ex);
                  }

                  ++dirErrorCount;
               }
            }

            if(dirErrorCount >= 4.29496729E8D && !dirErrorLimitReported) {
               String message = STRINGS[54];
               this.logError(message, ex);
               dirErrorLimitReported = true;
            }

            return;
         }

         this.signal.checkInterrupt();

         // Entries come in the map's key order; a child path is path followed directly by the
         // name, with no separator added here.
         for(String entryName : (java.util.Set<String>)traversedEntries.keySet()) {
            this.signal.checkInterrupt();
            // The empty name and one reserved name are never sent or walked.
            if(entryName.equals("") || entryName.equals(STRINGS[55]) && flowFlag == 0) {
               continue;
            }

            String entryPath = path + entryName;
            InodeRef ref = (InodeRef)traversedEntries.get(entryName);

            // A child whose attributes cannot be read is logged and skipped.
            Inode entryAttributes = null;
            try {
               entryAttributes = this.fileSystem.getAttributes(ref);
            } catch (Exception ex) {
               String dirEntry = STRINGS[58] + entryPath + STRINGS[50];
               dirEntry = dirEntry + STRINGS[56];
               this.logError(dirEntry, ex);
               if(flowFlag == 0) {
                  continue;
               }
            }

            // Non-directories must be checked; directories must contain something checked
            selection: {
               // Type 16384 is handled as a directory: it is selected by isDirectoryDirty and
               // recursed into, while every other type is selected by isEntryChecked and sent
               // directly.
               if(FileTypeResolver.getFileType(entryAttributes) != 16384) {
                  if(this.isEntryChecked(entryName, dirState, checkedDir)) {
                     break selection;
                  }

                  if(flowFlag == 0) {
                     continue;
                  }
               }

               if(!this.isDirectoryDirty(dirState, ref.getInodeNumber()) && flowFlag == 0) {
                  continue;
               }
            }

            sending: {
               // A failure sending a non-directory is counted like a directory failure, using the
               // separate file counters, and the walk moves on to the next entry.
               if(FileTypeResolver.getFileType(entryAttributes) != 16384) {
                  try {
                     this.sendEntry(entryAttributes, entryPath);
                     break sending;
                  } catch (Exception ex) {
                     counting: {
                        if(fileErrorCount < 50.0D) {
                           String dirEntry = STRINGS[57] + entryPath + STRINGS[47];
                           this.logError(dirEntry, ex);
                           ++fileErrorCount;
                           if(flowFlag == 0) {
                              break counting;
                           }
                        }

                        if(fileErrorCount < 4.29496729E8D && fileErrorCount >= 50.0D) {
                           if(fileErrorCount % 5000.0D == 0.0D) {
                              String message = STRINGS[52];
                              this.logError(message, ex);
                           }

                           ++fileErrorCount;
                        }
                     }

                     if(fileErrorCount >= 4.29496729E8D && !fileErrorLimitReported) {
                        fileErrorLimitReported = true;
                        String message = STRINGS[53];
                        this.logError(message, ex);
                     }

                     if(flowFlag == 0) {
                        continue;
                     }
                  }
               }

               StringBuilder childPath = new StringBuilder(entryPath);
               childPath.append("");
               // The recursive call sends the child directory's own entry and inherits this
               // dirState, so a fully checked subtree stays fully checked.
               this.walkDirectory(ref, childPath.toString(), entryAttributes, dirState, false);
            }

            if(flowFlag != 0) {
               break;
            }
         }
      }
   }

   /**
    * Only an id still pending is logged, so unknown or repeated ids are ignored; acknowledgement,
    * not sending, is what puts an entry into the log.
    */
   private void handleAck() throws ServerException {
      long ackId = this.agentSocket.readLongValue();
      String path = this.pendingRequests.remove(Long.valueOf(ackId));
      if(path != null) {
         this.logEntry(path);
      }

   }

   /**
    * The agent's error text is warned only for a pending id, but the id is returned in every case
    * so that pollAcks can report it.
    */
   private long receiveAckId() throws ServerException {
      long ackId = this.agentSocket.readLongValue();
      String errorMessage = this.agentSocket.readString();
      String path = this.pendingRequests.remove(Long.valueOf(ackId));
      if(path != null) {
         logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(), errorMessage));
      }

      return ackId;
   }

   /**
    * Fills the shared readBuffer until max bytes are read or the content returns -1. Example: max
    * 32768 with reads of 20000 and 12768 returns 32768 bytes, while -1 on the first read returns
    * an empty buffer. The result wraps readBuffer, so it must be written out before the next call.
    */
   private ByteBuffer readChunk(int max, com.dalralin.backup.server.fs.block.FileContentRef desc) throws IOException {
      int flowFlag = TaskWorker.flowFlag;
      int totalRead = 0;
      int remaining = max;
      if(this.readBuffer.length < max) {
         this.readBuffer = new byte[max];
      }

      int bytesRead;
      do {
         if(remaining <= 0) {
            return ByteBuffer.wrap(this.readBuffer, 0, totalRead);
         }

         bytesRead = desc.read(this.readBuffer, totalRead, remaining);
         if(bytesRead == -1 && flowFlag == 0) {
            return ByteBuffer.wrap(this.readBuffer, 0, totalRead);
         }

         totalRead += bytesRead;
         remaining -= bytesRead;
      } while(flowFlag == 0);

      return ByteBuffer.wrap(this.readBuffer, 0, totalRead);
   }

   /**
    * Writes one info line per acknowledged entry while logEnabled is set and fewer than logLimit
    * lines were written, or with no limit when logLimit is 0. In full-path mode the path is logged
    * alone; otherwise basePath comes first. Past the limit each call only increments
    * suppressedCount.
    */
   private void logEntry(String path) {
      int flowFlag = TaskWorker.flowFlag;
      if(this.logEnabled) {
         if(this.logLimit == 0 || this.loggedCount < this.logLimit) {
            StringBuilder nativePath = new StringBuilder();
            nativePath.append(STRINGS[15]);
            if(this.fullPathMode) {
               nativePath.append(path);
               if(flowFlag != 0) {
                  nativePath.append(this.basePath);
                  nativePath.append(path);
               }
            } else {
               nativePath.append(this.basePath);
               nativePath.append(path);
            }

            nativePath.append(STRINGS[14]);
            logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), nativePath.toString()));
            ++this.loggedCount;
            if(flowFlag == 0) {
               return;
            }
         }

         if(this.loggedCount >= this.logLimit) {
            ++this.suppressedCount;
         }
      }

   }

   /**
    * Frames one entry: the entry code, then the length and bytes of a KeyValueMap filled from the
    * attributes by EntryAttributeVisitor. A second code and the request id follow, then chunked
    * content for a regular file or target bytes for a link, then two closing codes. The id enters
    * pendingRequests before any content, so an early acknowledgement can match it.
    */
   private void sendEntry(Inode attributes, String path) throws ServerException, InterruptedException {
      int flowFlag = TaskWorker.flowFlag;
      this.signal.checkInterrupt();
      ++this.requestId;
      if(logger.isDebugEnabled()) {
         logger.debug(STRINGS[11] + path);
      }

      try {
         // Collect pending acknowledgements every 1000 entries
         if(this.requestId % 1000L == 0L) {
            this.pollAcks();
         }

         int fileType = FileTypeResolver.getFileType(attributes);
         if(!this.dryRun) {
            this.agentSocket.writeInt(3790073329L);
         }

         KeyValueMap kv = new KeyValueMap();
         attributes.accept(new EntryAttributeVisitor(path, kv, this.fileSystem));
         int serializedLength = kv.serializedLength();
         this.sendLong((long)serializedLength);
         ByteBuffer buff = ByteBuffer.wrap(new byte[serializedLength]);
         kv.serialize(buff, 0);
         if(!this.dryRun) {
            this.agentSocket.writeBuffer(buff);
         }

         this.sendLong(3790073331L);
         this.sendRequestId(this.requestId);
         this.pendingRequests.put(this.requestId, path);
         boolean acknowledged = false;
         // Type 32768 is read through openContent and sent as content, so it is handled as a
         // regular file.
         if(fileType == 32768) {
            com.dalralin.backup.server.fs.block.FileContentRef desc = null;
            long totalBytesSent = 0L;
            long remaining = attributes.getSize();
            long chunkCount = 0L;
            // Example: 3200 chunks of 32768 bytes is 104857600 bytes, so a large file checks for
            // acknowledgements about every 100 MiB.
            long pollInterval = 3200L;
            // Keep-alive messages run only while openContent is in progress. They are stopped in
            // finally before this thread writes again, so the two threads never write at once. An
            // empty file is never opened and desc stays null.
            if(remaining > 0L) {
               this.startKeepAlive();
               try {
                  desc = this.fileSystem.openContent(attributes);
               } finally {
                  this.stopKeepAlive();
               }
            }

            while(true) {
               reading: {
                  if(remaining > 0L) {
                     this.signal.checkInterrupt();
                     ++chunkCount;
                     // The agent may acknowledge the file before all of its content was sent
                     if(chunkCount % pollInterval == 0L && this.pollAcks() == this.requestId) {
                        // An id equal to this request means the agent reported an error for this
                        // file, so sending stops and the size check below is skipped.
                        acknowledged = true;
                        if(flowFlag == 0) {
                           break reading;
                        }
                     }

                     // Each chunk holds at most 32768 bytes and at most what remains of the
                     // recorded size, so bytes beyond getSize are never sent.
                     ByteBuffer cBuff = this.readChunk((int)Math.min(remaining, 32768L), desc);
                     int cbRead = cBuff.remaining();
                     if(logger.isDebugEnabled()) {
                        logger.debug(STRINGS[1] + cbRead + STRINGS[6] + path + "");
                     }

                     // A zero-length read means the content ended before the recorded size; the
                     // loop stops and the size check below raises the error.
                     if(cbRead <= 0) {
                        logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[12] + remaining + STRINGS[2] + this.readBuffer.length + STRINGS[10] + 32768 + STRINGS[4] + cbRead));
                        if(flowFlag == 0) {
                           break reading;
                        }
                     }

                     // Each chunk frame is the chunk code, the request id, the byte count and then
                     // the bytes.
                     this.sendLong(3790073335L);
                     this.sendRequestId(this.requestId);
                     this.sendLong((long)cbRead);
                     if(!this.dryRun) {
                        this.agentSocket.writeBuffer(cBuff);
                     }

                     totalBytesSent += (long)cbRead;
                     remaining -= (long)cbRead;
                     if(flowFlag == 0) {
                        continue;
                     }
                  }
               }

               // Counted in a dry run too, where content is read but not written.
               this.bytesTransferred += totalBytesSent;
               // Example: a recorded size of 100000 with content ending after 65536 bytes throws,
               // naming both counts.
               if(!acknowledged && totalBytesSent != attributes.getSize()) {
                  throw new ServerException(STRINGS[7] + path + STRINGS[5] + totalBytesSent + STRINGS[9] + attributes.getSize() + "");
               }

               if(flowFlag != 0) {
                  break;
               }

               this.sendLong(3790073332L);
               this.sendLong(3790073330L);
               return;
            }
         }

         // Type 40960 is resolved through readLink, and its target is sent as bytes in the charset
         // named by STRINGS[0]; other types send attributes only.
         if(fileType == 40960) {
            this.sendBytes(this.fileSystem.readLink(attributes).getTarget().getBytes(STRINGS[0]));
         }

         this.sendLong(3790073332L);
         this.sendLong(3790073330L);
      } catch (UncheckedInterruptedException ex) {
         logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[13] + path + STRINGS[8]).toString());
         throw ex;
      } catch (Exception ex) {
         throw new ServerException(STRINGS[3] + path + STRINGS[8], ex);
      }
   }

   /**
    * Binds the thread to the current agentSocket; each call must be paired with stopKeepAlive.
    */
   private void startKeepAlive() {
      this.keepAliveThread = new BackupFileWorker.KeepAliveThread(this.agentSocket);
      this.keepAliveThread.start();
   }

   /**
    * Sets the flag and notifies under the thread's monitor, which its run loop releases while
    * waiting, so a sleeping thread wakes at once. join then waits for it to end, and an interrupt
    * during join is ignored.
    */
   private void stopKeepAlive() {
      if(this.keepAliveThread != null) {
         synchronized(this.keepAliveThread) {
            this.keepAliveThread.requestStop();
            this.keepAliveThread.notify();
         }

         try {
            this.keepAliveThread.join();
         } catch (InterruptedException ex) {
            ;
         }

         this.keepAliveThread = null;
      }

   }

   // Sends a keep-alive to the agent every 10 seconds until stopped
   private class KeepAliveThread extends Thread {
      private AgentSocket socket;
      /**
       * Read and written only while holding this thread object's monitor.
       */
      private boolean stopRequested;


      public KeepAliveThread(AgentSocket socket) {
         this.socket = socket;
         this.stopRequested = false;
      }

      @Override
      public synchronized void run() {
         int flowFlag = TaskWorker.flowFlag;

         try {
            while(!this.stopRequested) {
               try {
                  this.wait(10000L);
               } catch (InterruptedException ex) {
                  ;
               }

               if(!this.stopRequested) {
                  this.socket.writeInt(3790071289L);
                  if(flowFlag != 0) {
                     return;
                  }
               }
            }
         } catch (ServerException ex) {
            ;
         }

      }

      /**
       * Synchronized so that it can only run while run is inside wait or has finished.
       */
      public synchronized void requestStop() {
         this.stopRequested = true;
      }

   }

   /**
    * Reads commands for as long as waitForReadable returns true, handling acknowledgements and
    * error acknowledgements; any other command throws. Returns the id of the last error
    * acknowledgement read, or -1 when none was read or in a dry run.
    */
   private long pollAcks() throws ServerException {
      int flowFlag = TaskWorker.flowFlag;
      long ackId = -1L;
      if(this.dryRun) {
         // a dry run has no agent connection to read from
         return ackId;
      }

      while(this.agentSocket.waitForReadable()) {
         long command = this.agentSocket.readCommand();
         dispatch: {
            if(command == 3790073337L) {
               this.handleAck();
               if(flowFlag == 0) {
                  break dispatch;
               }
            }

            if(command == 3790073336L) {
               ackId = this.receiveAckId();
               if(flowFlag == 0) {
                  break dispatch;
               }
            }

            throw new ServerException(STRINGS[76] + command + "");
         }

         if(flowFlag != 0) {
            break;
         }
      }

      return ackId;
   }

   /**
    * Sends the set header as one buffered message and expects a reply of exactly 4 bytes holding a
    * status code. Two specific codes are rejections with their own messages, one code is success,
    * and any other is reported with its value. In a dry run only the log line is written.
    */
   private void handshake() throws ServerException {
      logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[19] + this.set.getSetID() + STRINGS[25] + this.incremental.getIncrementalID() + STRINGS[24] + this.incremental.getTimeIncrementalCreated() + STRINGS[8]));
      if(!this.dryRun) {
         this.sendSetHeader();
         this.protocolWriter.sendBuffered();

         try {
            this.protocolWriter.receive();
         } catch (CryptoException ex) {
            throw new ServerException(ex);
         }

         if(this.protocolWriter.available() != 4) {
            throw new ServerException(STRINGS[23]);
         } else {
            long statusCode = this.protocolWriter.readInt();
            if(statusCode == 3790071286L) {
               throw new ServerException(STRINGS[21]);
            } else if(statusCode == 3790071280L) {
               throw new ServerException(STRINGS[20]);
            } else if(statusCode != 3790071281L) {
               throw new ServerException(STRINGS[22] + statusCode + STRINGS[8]);
            }
         }
      }
   }

   /**
    * Field order is fixed: protocol id, set id, incremental id, file system type, full-path flag,
    * then base-path length and bytes, or length 0 in full-path mode or with no base path. Device
    * path length and bytes, creation time length and bytes, the 32768 chunk size, and the
    * encryption and metadata-only flags follow. Bytes come from getBytes in the platform default
    * charset; the time length comes from String.length.
    */
   protected void sendSetHeader() throws ServerException {
      int flowFlag = TaskWorker.flowFlag;
      // Clears anything left in the buffer so that only this header is sent.
      this.protocolWriter.clearBuffer();
      this.protocolWriter.writeInt(this.getProtocolId());
      this.protocolWriter.writeInt(this.set.getSetID());
      this.protocolWriter.writeInt(this.incremental.getIncrementalID());
      this.protocolWriter.writeInt(this.partition.getFSType());
      this.protocolWriter.writeBoolean(this.fullPathMode);
      if(!this.fullPathMode && this.basePath != null) {
         this.protocolWriter.writeInt(this.basePath.getBytes().length);
         this.protocolWriter.write(this.basePath.getBytes());
         if(flowFlag != 0) {
            this.protocolWriter.writeInt(0L);
         }
      } else {
         this.protocolWriter.writeInt(0L);
      }

      this.protocolWriter.writeInt(this.incremental.getDevice().getDevicePath().getBytes().length);
      this.protocolWriter.write(this.incremental.getDevice().getDevicePath().getBytes());
      this.protocolWriter.writeInt(this.incremental.getTimeIncrementalCreated().toString().length());
      this.protocolWriter.write(this.incremental.getTimeIncrementalCreated().toString().getBytes());
      this.protocolWriter.writeInt(32768L);
      this.protocolWriter.writeBoolean(this.encryptEnabled);
      this.protocolWriter.writeBoolean(this.sendMetadataOnly);
   }

   /**
    * Protected so that a subclass can announce a different protocol id in the header.
    */
   protected long getProtocolId() {
      return 3790073326L;
   }

   public UUID getPeerHostId() {
      return this.peerHostId;
   }

   public void setPeerHostId(UUID peerHostId) {
      this.peerHostId = peerHostId;
   }

   public String getPeerHostName() {
      return this.peerHostName;
   }

   public void setPeerHostName(String peerHostName) {
      this.peerHostName = peerHostName;
   }

   public boolean isUseLocalHost() {
      return this.useLocalHost;
   }

   public void setUseLocalHost(boolean useLocalHost) {
      this.useLocalHost = useLocalHost;
   }

   /**
    * Sets the three peer settings resolveHosts reads; they take effect only when made before
    * doWork.
    */
   public void setPeer(boolean useLocalHost, UUID hostId, String hostName) {
      this.setUseLocalHost(useLocalHost);
      this.setPeerHostId(hostId);
      this.setPeerHostName(hostName);
   }

   public void setStartPath(String startPath) {
      this.startPath = startPath;
   }

   public boolean isEncryptEnabled() {
      return this.encryptEnabled;
   }

   public void setEncryptEnabled(boolean encryptEnabled) {
      this.encryptEnabled = encryptEnabled;
   }

   /**
    * The start path is later handed to SnapshotReader.setPassword.
    */
   public void setEncryptAndStartPath(boolean encrypt, String startPath) {
      this.setEncryptEnabled(encrypt);
      this.setStartPath(startPath);
   }

   public boolean isCompressEnabled() {
      return this.sendMetadataOnly;
   }

   /**
    * Sets sendMetadataOnly, the last flag of the set header.
    */
   public void setCompressEnabled(boolean compressEnabled) {
      this.sendMetadataOnly = compressEnabled;
   }

   public boolean isFullPathMode() {
      return this.fullPathMode;
   }

   public void setFullPathMode(boolean fullPathMode) {
      this.fullPathMode = fullPathMode;
   }

   /**
    * basePath takes effect only while fullPathMode is false.
    */
   public void setFullPathAndBasePath(boolean fullPathMode, String basePath) {
      this.setFullPathMode(fullPathMode);
      this.setBasePath(basePath);
   }

   public String getBasePath() {
      return this.basePath;
   }

   public void setBasePath(String basePath) {
      this.basePath = basePath;
   }

   /**
    * Wraps this worker in a new BackupNetCallback.
    */
   private SocketWriteBuffer createNetCallback() {
      return new BackupNetCallback(this);
   }

}

/*
 * Backs up an explicit list of checked directories instead of walking a whole root. walkRoot pairs
 * each directory id with its path by index, skips ids whose checked-list state is 0, resolves each
 * remaining id to an inode through the file system and hands it to walkDirectory with that state.
 * The peer setters are overridden so callers cannot change the peer configuration. The set header
 * is extended with the root path and backup name.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.directory.DirectoryId;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import org.apache.log4j.Logger;

public class CheckedDirectoryWorker extends BackupFileWorker {
   private static Logger log;
   protected String rootPath;
   protected String backupName;
   /**
    * dirIds and dirPaths are parallel arrays read with the same index, so dirPaths must be at
    * least as long as dirIds. walkRoot trims the dirPaths entries in place, so the caller's array
    * is changed.
    */
   protected long[] dirIds;
   protected String[] dirPaths;
   /**
    * Message fragments decoded once in the static block. The inode error text in walkRoot joins
    * entries 0, 1, 4, 3 and 2, in that order, around the path, directory id, incremental id, set
    * id and device.
    */
   private static final String[] strings;

   static {
      // message table, XOR-decoded with a five-byte key
      String[] encoded = new String[] {"", "", "", "", "", ""};
      String[] decoded = new String[6];

      for(int n = 0; n < encoded.length; ++n) {
         char[] chars = encoded[n].toCharArray();
         int index = 0;

         if (chars.length > 0) // blank input: the do-while would index an empty array
         do {
            int key;
            switch(index % 5) {
            case 0:
               key = 107;
               break;
            case 1:
               key = 14;
               break;
            case 2:
               key = 61;
               break;
            case 3:
               key = 61;
               break;
            default:
               key = 65;
            }

            // XOR with a key that cycles every five positions is its own inverse, so applying the
            // same cycle restores each character.
            chars[index] = (char)(chars[index] ^ key);
            ++index;
         } while(index < chars.length);

         // Interning makes equal decoded messages share one String instance.
         decoded[n] = (new String(chars)).intern();
      }

      strings = decoded;
      log = Logger.getLogger(CheckedDirectoryWorker.class.getName());
   }

   /**
    * live becomes rootPath and remote becomes backupName. sendSetHeader calls getBytes on both, so
    * neither may be null by then.
    */
   public CheckedDirectoryWorker(TaskSignal signal, TaskRun taskRun, CheckedFileList cfl, String live, String remote, long[] dirs, String[] dirPaths) {
      super(signal, taskRun, cfl);
      this.rootPath = live;
      this.backupName = remote;
      this.dirIds = dirs;
      this.dirPaths = dirPaths;
   }

   /**
    * These four overrides ignore their arguments. The superclass always receives a null peer host
    * id and name, a peer flag of true and local host use switched on.
    */
   @Override
   public void setPeerHostId(UUID peerHostId) {
      super.setPeerHostId(null);
   }

   @Override
   public void setPeerHostName(String peerHostName) {
      super.setPeerHostName(null);
   }

   @Override
   public void setPeer(boolean peer, UUID peerHostId, String peerHostName) {
      super.setPeer(true, (UUID)null, (String)null);
   }

   @Override
   public void setUseLocalHost(boolean useLocalHost) {
      super.setUseLocalHost(true);
   }

   @Override
   protected void walkRoot() throws ServerException, InterruptedException {
      int flag = TaskWorker.flag;
      Inode inode = null;

      for(int i = 0; i < this.dirIds.length; ++i) {
         nextDirectory: {
            if(this.dirPaths[i] == null && flag == 0) {
               break nextDirectory;
            }

            this.dirPaths[i] = this.dirPaths[i].trim();
            if(!this.dirPaths[i].endsWith("")) {
               this.dirPaths[i] = this.dirPaths[i] + "";
            }

            String path;
            // Outside full path mode an empty path is passed to walkDirectory and written into the
            // error text.
            if(this.isFullPathMode()) {
               path = this.dirPaths[i];
            } else {
               path = "";
            }

            // The checked-list state is read twice, here to skip state 0 and again below as the
            // state passed to walkDirectory.
            if(this.checkedList.getDirState(this.dirIds[i]) == 0) {
               break nextDirectory;
            }

            if(log.isDebugEnabled()) {
               log.debug(strings[5] + this.dirPaths[i]);
            }

            DirectoryId did = new DirectoryId(this.dirIds[i]);

            // A failed inode lookup is logged with enough context to locate the directory, and
            // that directory is skipped so the remaining ids are still walked.
            try {
               inode = this.fileSystem.getInode(did);
            } catch (Exception e) {
               StringBuilder buffer = new StringBuilder();
               buffer.append(strings[0]);
               buffer.append(path);
               buffer.append(strings[1]);
               buffer.append(did);
               buffer.append(strings[4]);
               buffer.append(this.incrementalID);
               buffer.append(strings[3]);
               buffer.append(this.setID);
               buffer.append(strings[2]);
               buffer.append(this.device);
               String errorMsg = buffer.toString();
               this.logError(errorMsg, e);
               if(flag == 0) {
                  break nextDirectory;
               }
            }

            this.walkDirectory(did, path, inode, this.checkedList.getDirState(this.dirIds[i]), false);
         }

         if(flag != 0) {
            return;
         }
      }

   }

   @Override
   protected long getProtocolId() {
      return 3790073333L;
   }

   /**
    * The superclass header is written first. Then each string goes out as an int byte count
    * followed by its bytes in the platform default charset, so a reader can take each one by its
    * length.
    */
   @Override
   protected void sendSetHeader() throws ServerException {
      super.sendSetHeader();
      this.protocolWriter.writeInt(this.rootPath.getBytes().length);
      this.protocolWriter.write(this.rootPath.getBytes());
      this.protocolWriter.writeInt(this.backupName.getBytes().length);
      this.protocolWriter.write(this.backupName.getBytes());
   }
}

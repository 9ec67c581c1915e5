/*
 * Runs recovery over a set's partitions on the task run's host. doWork loads the set by id and
 * then processes either the named partition or, when no name was given, every partition enabled on
 * that host. For each partition, processPartition opens its file layer, runs recover and releases
 * the layer. It then purges the partition's device path when the set's last incremental there is
 * not marked as the last finished one. Lookup failures become ServerExceptions, and the task
 * signal is checked for interruption between steps.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.partition.FileLayerManager;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.purge.PurgeWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SetPartitionWorker extends TaskWorker {
   private static Logger log;
   protected long setId;
   protected String partitionName;
   /**
    * set and host are filled in by doWork before any partition is processed, and processPartition
    * passes both to the file layer manager.
    */
   protected Set set;
   protected Host host;
   /**
    * Message table decoded once in the static block and indexed directly in the log and exception
    * text below.
    */
   private static final String[] strings;

   static {
      // message table, XOR-decoded with a five-byte key
      String[] encoded = new String[] {"", "", "", "", "", "", "", "", ""};
      String[] decoded = new String[9];

      for(int n = 0; n < encoded.length; ++n) {
         char[] chars = encoded[n].toCharArray();
         int index = 0;

         if (chars.length > 0) // blank input: the do-while would index an empty array
         do {
            int key;
            switch(index % 5) {
            case 0:
               key = 92;
               break;
            case 1:
               key = 111;
               break;
            case 2:
               key = 86;
               break;
            case 3:
               key = 86;
               break;
            default:
               key = 107;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
         } while(index < chars.length);

         decoded[n] = (new String(chars)).intern();
      }

      strings = decoded;
      log = Logger.getLogger(SetPartitionWorker.class.getName());
   }

   /**
    * A null partitionName selects every partition enabled on the host; any other value selects
    * just that partition.
    */
   public SetPartitionWorker(TaskSignal signal, TaskRun taskRun, long setId, String partitionName) {
      super(signal, taskRun);
      this.setId = setId;
      this.partitionName = partitionName;
   }

   @Override
   public void doWork() throws ServerException, InterruptedException {
      int flag = TaskWorker.flag;

      try {
         this.host = this.run.getHost();

         // The set is fetched for this host through the peer client. A lookup error and a missing
         // set both become a ServerException that is logged against the task run id before it is
         // rethrown. Only the missing-set message includes the set id.
         try {
            this.set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(this.setId, this.host);
         } catch (OMException e) {
            ServerException error = new ServerException(strings[3], e);
            log.error(new TaskLog4JMsg(this.run.getTaskRunID(), error.getMessage()));
            throw error;
         } catch (OMNotFoundException e) {
            ServerException error = new ServerException(strings[1] + this.setId + strings[5], e);
            log.error(new TaskLog4JMsg(this.run.getTaskRunID(), error.getMessage()));
            throw error;
         }

         // The interrupt check runs after the set lookup and before any partition file layer is
         // opened.
         this.signal.checkInterrupt();
         if(this.partitionName == null) {
            this.processAllPartitions();
            if(flag != 0) {
               this.processPartitionByName(this.partitionName);
            }
         } else {
            this.processPartitionByName(this.partitionName);
         }

         // If partition work flagged an error on the run, it is logged at error level in place of
         // the info message below.
         if(this.run.isError()) {
            log.error(new TaskLog4JMsg(this.run.getTaskRunID(), strings[4]));
            if(flag == 0) {
               return;
            }
         }

         log.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[2]));
      } catch (ServerException e) {
         if(log.isDebugEnabled()) {
            log.debug(strings[0]);
         }

         throw e;
      }
   }

   private void processAllPartitions() throws InterruptedException, ServerException {
      int flag = TaskWorker.flag;
      Records partList = null;

      try {
         // All enabled partitions for the host are requested as one page, from offset 0 up to
         // Integer.MAX_VALUE records.
         partList = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHostEnabled(this.host, 0, Integer.MAX_VALUE);
      } catch (OMException e) {
         throw new ServerException(strings[6], e);
      } catch (OMNotFoundException e) {
         // Not finding any partitions is not an error. It is logged at info level and leaves
         // partList null, so the method returns without processing anything.
         log.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[8]));
      }

      this.signal.checkInterrupt();
      if(partList == null) {
         return;
      }

      Iterator iterator = partList.iterator();

      while(iterator.hasNext()) {
         // The interrupt check runs before each partition, so a cancellation takes effect between
         // partitions.
         this.signal.checkInterrupt();
         Partition p = (Partition)iterator.next();
         this.processPartition(p);
         if(flag != 0) {
            return;
         }
      }
   }

   private void processPartitionByName(String partitionName) throws InterruptedException, ServerException {
      Partition partition = null;

      try {
         // Unlike the all-partitions path, a missing named partition is an error. Both lookup
         // failures raise a ServerException with the same message.
         partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionName, this.host);
      } catch (OMException e) {
         throw new ServerException(strings[6], e);
      } catch (OMNotFoundException e) {
         throw new ServerException(strings[6], e);
      }

      this.signal.checkInterrupt();
      this.processPartition(partition);
   }

   protected void processPartition(Partition partition) throws ServerException, InterruptedException {
      PartitionFileLayer spfl = FileLayerManager.getInstance().openPartition(this.host, this.set, partition, false);

      // release runs in finally, so the layer goes back to the manager even when recover throws.
      // In that case the exception propagates and the purge check below is skipped.
      try {
         spfl.recover();
      } finally {
         FileLayerManager.getInstance().release(spfl);
      }

      Incremental lastIncremental = null;

      // A set with no incremental on this partition leaves lastIncremental null, and the purge is
      // skipped.
      try {
         lastIncremental = partition.getLastIncrementalForSet(this.set);
      } catch (OMNotFoundException e) {
      }

      // For example, when the set's last incremental on this partition exists but
      // isLastFinishedIncremental returns false, a PurgeWorker runs synchronously on this
      // partition's device path alone. It shares this worker's signal and task run.
      if(lastIncremental != null && !lastIncremental.isLastFinishedIncremental()) {
         log.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[7]));
         Vector devicePaths = new Vector();
         devicePaths.add(partition.getDevicePath());
         PurgeWorker pw = new PurgeWorker(this.signal, this.run, devicePaths);
         pw.doWork();
      }

   }
}

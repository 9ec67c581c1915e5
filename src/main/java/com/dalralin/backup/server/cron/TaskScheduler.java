/*
 * Schedules and runs backup server tasks on this node. submit() records a TaskRun and then either
 * sends it to the worker cluster node that owns the host's storage pool, or puts the task on one
 * of six blocking queues picked by its task type code; a worker thread drains each queue under a
 * throttle with a fixed slot count. startQueuedTask starts a queued task: it checks the license
 * and the per-host lock, records the task in runningTasks and starts it, and releaseTask later
 * undoes the lock, the map entry and the throttle slot. start() must run first; on standalone and
 * control servers it also re-submits runs left unfinished in storage and launches the Cron thread
 * and the system tasks, while stop() refuses new work, signals every running task to die and waits
 * up to a timeout. Cancelling tries the owning worker node (on a control server), then the local
 * queue, then the locally running task.
 */
package com.dalralin.backup.server.cron;

import shaded.lib.util.concurrent.sync.collections.BlockingChannel;
import shaded.lib.util.concurrent.sync.collections.SyncHashMap;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.monitor.ClusterMonitor;
import com.dalralin.backup.server.cron.client.HostLockManagerClientFactory;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.DeleteHostTask;
import com.dalralin.backup.server.task.DeleteTask;
import com.dalralin.backup.server.task.HostInitTask;
import com.dalralin.backup.server.task.HostLogCleanupTask;
import com.dalralin.backup.server.task.LogCleanupTask;
import com.dalralin.backup.server.task.SendEmailReportForHostTask;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.task.SystemQuotaCheckTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.util.ErrorFormatter;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A process-wide singleton obtained through getInstance. The private constructor only builds
 * throttles and queues, so no thread runs until start(). Task type codes 0 to 5 select the
 * matching slot in three parallel sets of fields, mapped by getQueue, getThrottle and
 * releaseThrottle, so adding a type means extending all three mappings together. Many methods read
 * CronException.shortCircuit once: with it unset their loops visit every element, and with it set
 * they stop after the first.
 */
public class TaskScheduler implements TaskManager {
   /**
    * Log and status texts, indexed by number throughout the class; the static block at the end
    * fills the table once at class load, before any instance exists.
    */
   private static final String[] MESSAGES;
   private static Logger logger = Logger.getLogger(TaskScheduler.class.getName());
   /**
    * Tasks started by startTask, keyed by a Long of their task run ID. startTask adds an entry
    * just before task.start() and only releaseTask removes it. isTaskRunning and getRunningTask
    * look entries up directly, while the duplicate, cancel and shutdown checks read copies from
    * getRunningTasks.
    */
   private SyncHashMap runningTasks;
   /**
    * One throttle per task type, sized in the constructor: general 20, file 4, replication 4,
    * delete 2, cleanup 2, verify 3. startQueuedTask takes a slot for a primary task that started,
    * and releaseThrottle gives it back.
    */
   private TaskThrottle generalThrottle;
   private TaskThrottle fileThrottle;
   private TaskThrottle replicationThrottle;
   private TaskThrottle deleteThrottle;
   private TaskThrottle cleanupThrottle;
   private TaskThrottle verifyThrottle;
   /**
    * Pending tasks, one queue per type. enqueueTask puts into a queue while holding that queue's
    * monitor, and cancelTask2 holds the same monitor while removeQueuedTask drains and refills it,
    * so a put cannot land in the middle of that rebuild.
    */
   private BlockingChannel generalQueue;
   private BlockingChannel fileQueue;
   private BlockingChannel replicationQueue;
   private BlockingChannel deleteQueue;
   private BlockingChannel cleanupQueue;
   private BlockingChannel verifyQueue;
   /**
    * Consumer threads, one per queue, created by startWorkers and asked to stop by stopWorkers;
    * the file and replication workers are transfer workers that also receive each other's
    * throttle.
    */
   private TaskQueueWorker generalWorker;
   private TaskQueueWorker fileWorker;
   private TaskQueueWorker replicationWorker;
   private TaskQueueWorker deleteWorker;
   private TaskQueueWorker cleanupWorker;
   private TaskQueueWorker verifyWorker;
   /**
    * The Cron thread that start() creates on standalone or control servers; shutdownScheduler
    * wakes it and stop() joins it.
    */
   private Cron schedulerThread;
   /**
    * stop() sets this and start() clears it. While it is set, canAcceptTasks is false, so
    * startTask returns 3 and enqueueTaskRun ends new runs in state 4.
    */
   private boolean shuttingDown = false;
   /**
    * External on/off switch for new work, checked together with shuttingDown in canAcceptTasks; it
    * is atomic, so setAcceptingTasks takes no lock.
    */
   private AtomicBoolean acceptingTasks;
   /**
    * Passed to setDaemon on the Cron thread in start(), so a change affects only a thread started
    * afterwards.
    */
   private boolean daemonMode;
   private static TaskScheduler instance = null;

   /**
    * Builds only throttles and queues. The worker fields stay null, so the first startWorkers call
    * sees them as missing and creates them. Each throttle gets the same type code that getQueue
    * and getThrottle map to it, for example 4 for replication.
    */
   private TaskScheduler() {
      this.acceptingTasks = new AtomicBoolean(true);
      this.daemonMode = true;
      this.runningTasks = new SyncHashMap();
      this.generalThrottle = this.createThrottle(0, MESSAGES[98], 20);
      this.fileThrottle = this.createThrottle(1, MESSAGES[99], 4);
      this.replicationThrottle = this.createThrottle(4, MESSAGES[101], 4);
      this.deleteThrottle = this.createThrottle(2, MESSAGES[97], 2);
      this.cleanupThrottle = this.createThrottle(5, MESSAGES[100], 2);
      this.verifyThrottle = this.createThrottle(3, MESSAGES[102], 3);
      this.generalQueue = new BlockingChannel();
      this.fileQueue = new BlockingChannel();
      this.replicationQueue = new BlockingChannel();
      this.deleteQueue = new BlockingChannel();
      this.cleanupQueue = new BlockingChannel();
      this.verifyQueue = new BlockingChannel();
   }

   /**
    * Every throttle in this class is built here, so each one is a DefaultTaskThrottle carrying its
    * type code, display name and slot count.
    */
   private TaskThrottle createThrottle(int throttleType, String name, int maxTasks) {
      return new DefaultTaskThrottle(throttleType, name, maxTasks);
   }

   /**
    * Start all the task queue worker threads if they aren't already running.
    */
   private synchronized void startWorkers() {
      // A worker is replaced when it was never created or its thread has ended, so calling start()
      // again after a stop brings dead workers back and leaves live ones alone.
      if (this.generalWorker == null || !this.generalWorker.isAlive()) {
         // Workers receive the singleton held in instance; the constructor is private and
         // getInstance is the only creator, so this is the same object as this.
         this.generalWorker = new TaskQueueWorker(instance, this.generalQueue, this.generalThrottle);
         this.generalWorker.setName(MESSAGES[125]);
         this.generalWorker.start();
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[118]);
         }
      }

      if (this.fileWorker == null || !this.fileWorker.isAlive()) {
         // The file worker takes the file throttle as its own and the replication throttle as its
         // partner, with a shared name and a limit of 4; the replication worker is built the
         // mirror way. getThrottleUsage passes the same name and 4 to hasCapacityShared for these
         // two types.
         this.fileWorker = new TaskQueueTransferWorker(instance, this.fileQueue, this.fileThrottle, this.replicationThrottle, MESSAGES[99], 4);
         this.fileWorker.setName(MESSAGES[126]);
         this.fileWorker.start();
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[128]);
         }
      }

      if (this.replicationWorker == null || !this.replicationWorker.isAlive()) {
         this.replicationWorker = new TaskQueueTransferWorker(instance, this.replicationQueue, this.replicationThrottle, this.fileThrottle, MESSAGES[99], 4);
         this.replicationWorker.setName(MESSAGES[124]);
         this.replicationWorker.start();
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[127]);
         }
      }

      if (this.deleteWorker == null || !this.deleteWorker.isAlive()) {
         this.deleteWorker = new TaskQueueWorker(instance, this.deleteQueue, this.deleteThrottle);
         this.deleteWorker.setName(MESSAGES[120]);
         this.deleteWorker.start();
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[129]);
         }
      }

      if (this.cleanupWorker == null || !this.cleanupWorker.isAlive()) {
         this.cleanupWorker = new TaskQueueWorker(instance, this.cleanupQueue, this.cleanupThrottle);
         this.cleanupWorker.setName(MESSAGES[123]);
         this.cleanupWorker.start();
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[121]);
         }
      }

      if (this.verifyWorker == null || !this.verifyWorker.isAlive()) {
         this.verifyWorker = new TaskQueueWorker(instance, this.verifyQueue, this.verifyThrottle);
         this.verifyWorker.setName(MESSAGES[122]);
         this.verifyWorker.start();
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[119]);
         }
      }
   }

   /**
    * @return the singleton task scheduler.
    */
   public static synchronized TaskScheduler getInstance() {
      // Creation happens under the class lock, so concurrent first calls still build only one
      // scheduler.
      if (instance == null) {
         instance = new TaskScheduler();
      }

      return instance;
   }

   /**
    * @return a {@link Records} of all task runs in run state 2
    * @throws OMException
    */
   private Records getRunningTaskRuns() throws OMException {
      // Asks storage for every run in run state 2, with 0 and Integer.MAX_VALUE as the range
      // arguments. A not-found result becomes an empty Records, so start() can add it to its
      // collections without a special case.
      Records c = null;

      try {
         c = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllByRunState(2, 0, 2147483647);
      } catch (OMNotFoundException e) {
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[160]);
         }

         c = new Records();
      }

      return c;
   }

   /**
    * Resumes a collection of task runs
    * 
    * @param c
    *           The task runs to be continued
    * @throws OMException
    */
   private void resumeTaskRuns(Collection c) throws OMException {
      // Re-submits each run unchanged through runTask. start() uses this for runs found in state
      // 2.
      boolean shortCircuit = CronException.shortCircuit;
      Iterator iterator = c.iterator();

      while (iterator.hasNext()) {
         TaskRun taskRun = (TaskRun) iterator.next();
         // A run with a host gets the host-specific warning; a run without one gets the generic
         // warning. With the flag unset, only one of the two is written.
         hostLog: {
            if (taskRun.getHost() != null) {
               logger.warn(MESSAGES[24] + taskRun.getHost().getHostName() + MESSAGES[31] + taskRun.getHost().getHostID() + MESSAGES[82]
                     + taskRun.getTask().getTaskType() + MESSAGES[90] + MESSAGES[89] + MESSAGES[25] + taskRun.getTaskRunID() + "");
               if (!shortCircuit) {
                  break hostLog;
               }
            }

            logger.warn(MESSAGES[88] + taskRun.getTask().getTaskType() + MESSAGES[90] + MESSAGES[89] + MESSAGES[25]
                  + taskRun.getTaskRunID() + "");
         }

         // Two notes at level 30000, log4j's WARN value, go into the run's own log before it is
         // re-submitted, so the run's history records the restart.
         PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
               .appendLogMessage(taskRun.getTaskRunID(), 30000, System.currentTimeMillis(), MESSAGES[84]);
         PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
               .appendLogMessage(taskRun.getTaskRunID(), 30000, System.currentTimeMillis(), MESSAGES[83]);

         try {
            // runTask reattaches the run to its task and routes it with checkForDuplicate true.
            // Routing failures mostly end the run and return -1 rather than throw, so this catch
            // handles only what escapes.
            this.runTask(taskRun.getTask(), taskRun);
         } catch (Exception e) {
            errorLog: {
               if (taskRun.getHost() != null) {
                  logger.error(MESSAGES[87] + taskRun.getHost().getHostName() + MESSAGES[31] + taskRun.getHost().getHostID()
                        + MESSAGES[27] + taskRun.getTask().getTaskType() + MESSAGES[11] + MESSAGES[25] + taskRun.getTaskRunID() + "");
                  if (!shortCircuit) {
                     break errorLog;
                  }
               }

               logger.error(MESSAGES[85] + taskRun.getTask().getTaskType() + MESSAGES[11] + MESSAGES[25]
                     + taskRun.getTaskRunID() + "");
            }

            // A run that could not be resumed ends through failTaskRun in state -1, with critical
            // cleanup, an end time and progress 100.
            this.failTaskRun(taskRun, taskRun.getTask(), true, -1, Level.WARN, MESSAGES[86] + taskRun.getTaskRunID() + "");
         }

         if (shortCircuit) {
            break;
         }
      }

   }

   /**
    * @return a {@link Records} of unfinished task runs in run state -1
    * @throws OMException
    */
   private Records getAllUnfinishedTaskRuns() throws OMException {
      // Same pattern as getRunningTaskRuns, but selects unfinished runs in state -1.
      Records c = null;

      try {
         c = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllUnfinishedByState(-1, 0,
               2147483647);
      } catch (OMNotFoundException e) {
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[173]);
         }

         c = new Records();
      }

      return c;
   }

   /**
    * @return a {@link Records} of unfinished task runs in run state 4
    * @throws OMException
    */
   private Records getPendingTaskRuns() throws OMException {
      // Same pattern, selecting unfinished runs in state 4.
      Records c = null;

      try {
         c = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllUnfinishedByState(4, 0,
               2147483647);
      } catch (OMNotFoundException e) {
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[15]);
         }

         c = new Records();
      }

      return c;
   }

   /**
    * @return a {@link Records} of all task runs in run state 0
    * @throws OMException
    */
   private Records getQueuedTaskRuns() throws OMException {
      // Same pattern, selecting all runs in state 0.
      Records c = null;

      try {
         c = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllByRunState(0, 0, 2147483647);
      } catch (OMNotFoundException e) {
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[12]);
         }

         c = new Records();
      }

      return c;
   }

   /**
    * @return a {@link Records} of all task runs in run state 8
    * @throws OMException
    */
   private Records getCancelingTaskRuns() throws OMException {
      // Same pattern, selecting all runs in state 8.
      Records c = null;

      try {
         c = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllByRunState(8, 0, 2147483647);
      } catch (OMNotFoundException e) {
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[81]);
         }

         c = new Records();
      }

      return c;
   }

   /**
    * Runs the tasks of the given task runs again with cleanup enabled.
    * 
    * @param c
    *           The task runs to be aborted
    * @throws OMException
    */
   private void abortTaskRuns(Collection c) throws OMException {
      boolean shortCircuit = CronException.shortCircuit;
      Iterator iterator = c.iterator();

      while (iterator.hasNext()) {
         TaskRun taskRun = (TaskRun) iterator.next();
         hostLog: {
            if (taskRun.getHost() != null) {
               logger.warn(MESSAGES[24] + taskRun.getHost().getHostName() + MESSAGES[31] + taskRun.getHost().getHostID() + MESSAGES[37]
                     + taskRun.getTask().getTaskType() + MESSAGES[29] + MESSAGES[95] + MESSAGES[25] + taskRun.getTaskRunID() + "");
               if (!shortCircuit) {
                  break hostLog;
               }
            }

            logger.warn(MESSAGES[32] + taskRun.getTask().getTaskType() + MESSAGES[29] + MESSAGES[95] + MESSAGES[25]
                  + taskRun.getTaskRunID() + "");
         }

         PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
               .appendLogMessage(taskRun.getTaskRunID(), 30000, System.currentTimeMillis(), MESSAGES[94]);
         PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
               .appendLogMessage(taskRun.getTaskRunID(), 30000, System.currentTimeMillis(), MESSAGES[35]);
         Task task = taskRun.getTask();
         // Turning on run cleanup before re-submitting is what sets this apart from resumeTaskRuns
         // on the success path; dispatchToWorker passes the flag on to worker nodes through
         // isRunCleanup.
         task.setRunCleanup(true);

         try {
            this.runTask(task, taskRun);
         } catch (Exception e) {
            errorLog: {
               if (taskRun.getHost() != null) {
                  logger.error(MESSAGES[38] + taskRun.getHost().getHostName() + MESSAGES[31] + taskRun.getHost().getHostID()
                        + MESSAGES[27] + taskRun.getTask().getTaskType() + MESSAGES[11] + MESSAGES[25] + taskRun.getTaskRunID() + "");
                  if (!shortCircuit) {
                     break errorLog;
                  }
               }

               logger.error(MESSAGES[26] + taskRun.getTask().getTaskType() + MESSAGES[11] + MESSAGES[25]
                     + taskRun.getTaskRunID() + "");
            }

            // Unlike resumeTaskRuns, a failure here only adds a note, sets state -1 and saves. It
            // does not call failTaskRun, so no critical cleanup runs and no end time or progress
            // is set.
            PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                  .appendLogMessage(taskRun.getTaskRunID(), 30000, System.currentTimeMillis(), MESSAGES[28]);
            taskRun.setRunState(-1);
            taskRun.save();
         }

         if (shortCircuit) {
            break;
         }
      }

   }

   /**
    * Runs the enabled system {@link ScheduledTask}s and logs every system task
    * for which none was found.
    */
   private void startSystemTasks() {
      boolean shortCircuit = CronException.shortCircuit;
      // The system task classes that should each have a scheduled entry. A class is removed from
      // the list once its entry is found, so each class is handled at most once, and whatever is
      // left at the end is reported as missing.
      ArrayList systemTasks = new ArrayList();
      systemTasks.add(SystemQuotaCheckTask.class);
      systemTasks.add(LogCleanupTask.class);

      try {
         // Scheduled tasks with flags value 2 are scanned; the loop ends early once both classes
         // have been matched.
         Iterator iterator = PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetByFlags(2, 0,
               2147483647).iterator();

         while (iterator.hasNext() && !systemTasks.isEmpty()) {
            ScheduledTask scheduledTask = (ScheduledTask) iterator.next();

            try {
               // remove compares Class objects, so only an entry whose task has exactly a listed
               // class matches. A second entry for an already matched class, or an instance of a
               // subclass, is ignored.
               if (systemTasks.remove(scheduledTask.getTask().getClass())) {
                  // An enabled match is submitted through runScheduledTask and logged. With the
                  // flag unset, continue skips the message below, so that message is written only
                  // for disabled matches.
                  if (scheduledTask.isEnabled()) {
                     this.runScheduledTask(scheduledTask);
                     logger.info(MESSAGES[20] + scheduledTask.getScheduledTaskName());
                     if (!shortCircuit) {
                        continue;
                     }
                  }

                  logger.info(scheduledTask.getScheduledTaskName() + MESSAGES[21]);
               }
            } catch (OMException e) {
               // A failure on one entry is logged and the scan moves on; the class was already
               // removed from the list, so it is not reported as missing afterwards.
               logger.error(MESSAGES[17] + scheduledTask.getScheduledTaskName() + "", e);
            }

            if (shortCircuit) {
               break;
            }
         }
      } catch (OMException e) {
         // If the lookup itself fails, both classes stay in the list, and the loop below reports
         // each of them.
         logger.error(MESSAGES[19], e);
      } catch (OMNotFoundException e) {
         logger.error(MESSAGES[19], e);
      } catch (CronException e) {
         logger.error(MESSAGES[19], e);
      }

      // Each class left in the list gets an error naming it; an empty list writes nothing.
      Iterator remaining = systemTasks.iterator();

      while (remaining.hasNext()) {
         Class class1 = (Class) remaining.next();
         logger.error(MESSAGES[18] + class1);
         if (shortCircuit) {
            break;
         }
      }

   }

   /**
    * Starts all task workers. If this is the master server, it also starts all
    * unfinished task runs and starts the cron thread that executes
    * scheduled tasks.
    * 
    * @throws Exception
    */
   public synchronized void start() throws Exception {
      boolean shortCircuit = CronException.shortCircuit;
      this.shuttingDown = false;
      // Queue workers run only on standalone, control or worker servers. The global task signal,
      // which waitForTasks sets to kill during a stop, is reset before the workers start.
      if (!BUServer.isStandaloneServer() && !BUServer.isControlServer() && !BUServer.isWorkerServer()) {
         ;
      } else {
         TaskSignal.getGlobalTaskSignal().reset();
         instance.startWorkers();
      }

      // Only a control server starts clients for the worker nodes, one starter thread per
      // worker-server cluster node.
      if (BUServer.isControlServer()) {
         this.startWorkerClients();
      }

      // Only standalone and control servers recover stored runs, start the Cron thread and submit
      // system tasks.
      if (BUServer.isStandaloneServer() || BUServer.isControlServer()) {
         // Runs in states 0, 8, 4 and unfinished -1 go to abortTaskRuns, which re-submits them
         // with cleanup on. Runs in state 2 go to resumeTaskRuns, which re-submits them as they
         // were. The abort pass runs before the resume pass.
         Collection pendingRunningTaskRuns = new Records();
         Collection cleanupTaskRuns = new Records();
         pendingRunningTaskRuns.addAll(this.getQueuedTaskRuns());
         pendingRunningTaskRuns.addAll(this.getCancelingTaskRuns());
         pendingRunningTaskRuns.addAll(this.getPendingTaskRuns());
         pendingRunningTaskRuns.addAll(this.getAllUnfinishedTaskRuns());
         cleanupTaskRuns.addAll(this.getRunningTaskRuns());
         // With the flag unset, exactly one of the two debug messages is written, depending on
         // whether there is anything to abort.
         if (logger.isDebugEnabled()) {
            if (!pendingRunningTaskRuns.isEmpty()) {
               logger.debug(MESSAGES[74]);
               if (shortCircuit) {
                  logger.debug(MESSAGES[73]);
               }
            } else {
               logger.debug(MESSAGES[73]);
            }
         }

         this.abortTaskRuns(pendingRunningTaskRuns);
         if (logger.isDebugEnabled()) {
            if (!cleanupTaskRuns.isEmpty()) {
               logger.debug(MESSAGES[75]);
               if (shortCircuit) {
                  logger.debug(MESSAGES[72]);
               }
            } else {
               logger.debug(MESSAGES[72]);
            }
         }

         this.resumeTaskRuns(cleanupTaskRuns);
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[71]);
         }

         // Cron receives this scheduler and the value 2. Its daemon setting follows daemonMode, so
         // with the default true it does not keep the JVM alive on its own.
         this.schedulerThread = new Cron(this, 2);
         this.schedulerThread.setName(MESSAGES[76]);
         this.schedulerThread.setDaemon(this.daemonMode);
         this.schedulerThread.start();
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[70]);
         }

         // System tasks are submitted last, after recovery and after the Cron thread is running.
         this.startSystemTasks();
      }

   }

   /**
    * Stops the specified worker.
    */
   private void stopWorker(TaskQueueWorker worker) {
      // A worker that is null or already ended needs nothing; only a live one is asked to stop.
      if (worker != null && worker.isAlive()) {
         worker.requestStop();
      }
   }

   /**
    * Stops all worker threads and the scheduler.
    */
   private void stopWorkers() {
      this.stopWorker(this.generalWorker);
      this.stopWorker(this.fileWorker);
      this.stopWorker(this.replicationWorker);
      this.stopWorker(this.deleteWorker);
      this.stopWorker(this.cleanupWorker);
      this.stopWorker(this.verifyWorker);
      // After the queue workers, Cron.shutdown is called statically and this scheduler's own Cron
      // thread is woken through shutdownScheduler; stop() joins that thread later.
      Cron.shutdown();
      this.shutdownScheduler();
   }

   /**
    * Final report for waitForTasks. It scans a copy of the running tasks from the end, logs an
    * error for each task still alive, logs a second error when that task's signal exists but is
    * not set, and returns whether any task was alive.
    */
   private boolean hasRunningTasks() {
      boolean shortCircuit = CronException.shortCircuit;
      boolean _hasRunningTasks = false;
      TaskSignal signal = null;
      TaskRun taskRun = null;
      Task task = null;
      Task[] runningTasks = this.getRunningTasks();
      int numTasks = runningTasks.length;

      for (int i = numTasks - 1; i >= 0; --i) {
         task = runningTasks[i];
         if (task != null || shortCircuit) {
            if (task.isAlive()) {
               _hasRunningTasks = true;
               signal = task.getSignal();
               logger.error(MESSAGES[137] + task.getTaskName() + MESSAGES[136] + task.getTaskRunID() + MESSAGES[139]);
               if (signal != null && !signal.isSignalSet()) {
                  logger.error(MESSAGES[138] + task.getTaskName() + MESSAGES[136] + task.getTaskRunID()
                        + MESSAGES[135]);
               }
            }
         }

         if (shortCircuit) {
            break;
         }
      }

      return _hasRunningTasks;
   }

   /**
    * Checks for currently running tasks and kills them when requested.
    * 
    * @return true if there are running tasks
    */
   private boolean cancelRunningTasks(boolean stopImmediately) {
      // Walks a copy of runningTasks backwards. A null entry is logged and skipped; each live task
      // makes the result true and, when stopImmediately is set, is killed through killTask.
      // waitForTasks uses this call as its loop condition, so live tasks are signalled again on
      // every pass.
      boolean shortCircuit = CronException.shortCircuit;
      boolean _hasRunningTasks = false;
      Task task = null;
      Task[] runningTasks = this.getRunningTasks();
      int numTasks = runningTasks.length;

      for (int i = numTasks - 1; i >= 0; --i) {
         task = runningTasks[i];
         taskCheck: {
            if (task == null) {
               logger.error(MESSAGES[14]);
               if (!shortCircuit) {
                  break taskCheck;
               }
            }

            if (task.isAlive()) {
               _hasRunningTasks = true;
               if (stopImmediately) {
                  this.killTask(task);
               }
            }
         }

         if (shortCircuit) {
            break;
         }
      }

      return _hasRunningTasks;
   }

   /**
    * The run is moved to state 8 in storage before the kill signal is raised. A storage failure is
    * only logged at debug level, so the signal is still sent. A task without a signal cannot be
    * killed and is only logged.
    */
   private void killTask(Task task) {
      if (task == null) {
         logger.error(MESSAGES[153]);
      } else {
         TaskSignal signal = task.getSignal();
         if (signal == null) {
            logger.error(MESSAGES[151] + task.getTaskName() + MESSAGES[155] + task.getTaskRunID() + MESSAGES[154]);
         } else {
            try {
               task.getTaskRun().updateRunState(8);
            } catch (Exception e) {
               if (logger.isDebugEnabled()) {
                  logger.debug(MESSAGES[152] + task.getTaskRunID() + MESSAGES[11]);
               }
            }

            signal.setSigKill(MESSAGES[96]);
         }
      }
   }

   /**
    * Waits for all task workers to finish their tasks and mark them as stopped.
    * 
    * @param timeoutMillis
    *           the timeout after which the shutdown sequence will fail (i.e.,
    *           exit anyway)
    * @throws InterruptedException
    */
   private void waitForTasks(int timeoutMillis) throws InterruptedException {
      boolean shortCircuit = CronException.shortCircuit;
      int timeout = timeoutMillis;
      // The global signal is set to kill first, then each running task gets its own kill through
      // killTask.
      TaskSignal.getGlobalTaskSignal().setSigKill(MESSAGES[96]);
      Task[] runningTasks = this.getRunningTasks();
      int numTasks = runningTasks.length;

      for (int i = numTasks - 1; i >= 0; --i) {
         this.killTask(runningTasks[i]);
         if (shortCircuit) {
            break;
         }
      }

      // Polls in 5-second steps while any task is alive and time remains. With 12000 ms the sleeps
      // start at 12000, 7000 and 2000, leaving -3000, so it waits 15 seconds before giving up;
      // stopGracefully's 45000 allows at most nine sleeps.
      while (timeout > 0 && this.cancelRunningTasks(true)) {
         Thread.sleep(5000L);
         timeout -= 5000;
         if (shortCircuit) {
            break;
         }
      }

      // The result is ignored; the call only logs which tasks outlived the timeout.
      this.hasRunningTasks();
   }

   /**
    * Starts one starter thread per worker-server cluster node and returns without waiting. Every
    * starter receives the Vector it is then added to. A not-found result means there are no worker
    * nodes and is ignored, while other lookup errors are logged.
    */
   public void startWorkerClients() {
      boolean shortCircuit = CronException.shortCircuit;
      Vector clientStarters = new Vector();
      Thread starterThread = null;

      try {
         Iterator iterator = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(ServerType.WORKER_SERVER, 0, 2147483647).iterator();

         while (iterator.hasNext()) {
            ClusterNode node = (ClusterNode) iterator.next();
            starterThread = ClusterNodeWorkerStarter.createStarter(node, clientStarters);
            clientStarters.add(starterThread);
            starterThread.start();
            if (shortCircuit) {
               break;
            }
         }

      } catch (OMException e) {
         logger.error(MESSAGES[22] + ServerType.WORKER_SERVER + MESSAGES[23], e);
      } catch (OMNotFoundException e) {
      }
   }

   /**
    * Like startWorkerClients, but it uses waiting starters and returns only once the shared Vector
    * is empty; stop() calls it on a control server after local tasks are handled. Vector's methods
    * are synchronized, which lets the starters remove themselves while this thread checks isEmpty.
    */
   public void startWorkerClientsAndWait() {
      boolean shortCircuit = CronException.shortCircuit;
      Vector clientStarters = new Vector();
      Thread starterThread = null;

      try {
         Iterator iterator = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(ServerType.WORKER_SERVER, 0, 2147483647).iterator();

         while (iterator.hasNext()) {
            ClusterNode node = (ClusterNode) iterator.next();
            starterThread = ClusterNodeWorkerStarter.createWaitingStarter(node, clientStarters);
            clientStarters.add(starterThread);
            starterThread.start();
            if (shortCircuit) {
               break;
            }
         }
      } catch (OMException e) {
         logger.error(MESSAGES[22] + ServerType.WORKER_SERVER + MESSAGES[23], e);
      } catch (OMNotFoundException e) {
      }

      // spins until every started thread has removed itself from the list
      while (!clientStarters.isEmpty()) {
         ;
      }
   }

   /**
    * Stops task workers and waits for them to finish.
    * 
    * @param timeoutMillis
    *           the timeout after which the shutdown sequence will fail (i.e.,
    *           exit anyway)
    */
   public synchronized void stop(int timeoutMillis) {
      // A call made while a stop is already under way returns at once. shuttingDown is set first,
      // so canAcceptTasks turns false and new submissions are refused while workers and tasks wind
      // down.
      if (!this.shuttingDown) {
         try {
            this.shuttingDown = true;
            if (!BUServer.isStandaloneServer() && !BUServer.isControlServer() && !BUServer.isWorkerServer()) {
               ;
            } else {
               this.stopWorkers();
               this.waitForTasks(timeoutMillis);
            }

            if (BUServer.isControlServer()) {
               this.startWorkerClientsAndWait();
            }

            // Only standalone and control servers create a Cron thread. stopWorkers has already
            // called Cron.shutdown and woken that thread before this join waits for it to end.
            if (!BUServer.isStandaloneServer() && !BUServer.isControlServer() || this.schedulerThread == null) {
               ;
            } else {
               this.schedulerThread.join();
            }
         } catch (InterruptedException e) {
            // An interrupt during the wait or the join is logged and ends the stop sequence early,
            // with shuttingDown left set.
            logger.error(e.getMessage(), e);
         }

      }
   }

   /**
    * Stops with a 45-second budget for running tasks, which is up to nine 5-second polls in
    * waitForTasks.
    */
   public void stopGracefully() {
      this.stop(45000);
   }

   public void setDaemonMode(boolean b) {
      this.daemonMode = b;
   }

   /**
    * Does nothing before start() has created the Cron thread.
    */
   public void shutdownScheduler() {
      if (this.schedulerThread != null) {
         this.schedulerThread.wakeUp();
      }

   }

   /**
    * Builds and saves a new run in state 2, and on a worker server stamps it with this node's ID.
    * A given host is first refreshed from storage. If the host is deleted, or is disabled and the
    * task cannot run for disabled hosts, the run is saved, set to state 4, the task's critical
    * cleanup runs, and the run is closed at progress 100 with a level 40000 (log4j ERROR) note.
    * Then an exception is thrown, so submit returns -1.
    */
   private TaskRun createTaskRun(Host host, Task task, ScheduledTask scheduledTask, String runBy) throws Exception {
      TaskRun taskRun = null;
      taskRun = new TaskRun(host, task, task.getTaskDescription(), 2, MESSAGES[16], scheduledTask);
      taskRun.setRunBy(runBy);
      if (BUServer.isWorkerServer()) {
         taskRun.setClusterNodeID(ClusterProperties.getInstance().getNodeID());
      }

      if (host != null) {
         host.refresh();
         if (!host.isEnabled() && !task.canRunForDisabledHost() || host.isDeleted()) {
            if (logger.isDebugEnabled()) {
               logger.debug(MESSAGES[159] + host.getHostName() + MESSAGES[148] + host.getHostID() + MESSAGES[158] + MESSAGES[25]
                     + taskRun.getTaskRunID() + "");
            }

            taskRun.save();
            taskRun.setRunState(4);
            task.doCriticalCleanup();
            taskRun.setTimeEnded();
            taskRun.setProgress(100);
            PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                  .appendLogMessage(taskRun.getTaskRunID(), 40000, System.currentTimeMillis(), MESSAGES[156]);
            taskRun.save();
            throw new Exception(MESSAGES[157] + taskRun.getTaskRunID() + "");
         }
      }

      taskRun.save();
      return taskRun;
   }

   /**
    * Re-submits an existing run for the recovery paths. It routes the run the way submit does, but
    * uses the run's own host and scheduled task, passes checkForDuplicate true, and creates no new
    * run.
    */
   private void runTask(Task task, TaskRun taskRun) throws Exception {
      Host host = taskRun.getHost();
      task.setTaskRun(taskRun);
      // With the flag unset, a run sent to a worker node is not also queued locally.
      if (this.shouldRunOnWorker(task, host)) {
         this.dispatchToWorker(taskRun, host, task, taskRun.getScheduledTask(), true);
         if (!CronException.shortCircuit) {
            return;
         }
      }

      this.enqueueTaskRun(taskRun, host, task, taskRun.getScheduledTask(), true);
   }

   /**
    * Only a control server sends work away. Tasks chosen by isLocalOnlyTask stay here; the rest go
    * to a worker node when they have a host, or when they are DeleteHostTasks, which carry their
    * host ID themselves. A task with neither is queued locally.
    */
   private boolean shouldRunOnWorker(Task task, Host host) {
      return !BUServer.isControlServer() ? false
            : (this.isLocalOnlyTask(task) ? false : host != null || DeleteHostTask.class.isAssignableFrom(task.getClass()));
   }

   /**
    * Host e-mail reports and host log cleanup stay on this server whenever they match. Host
    * initialisation stays here unless the system property read below passes Boolean.parseBoolean,
    * which accepts only a case-insensitive true.
    */
   private boolean isLocalOnlyTask(Task task) {
      if (SendEmailReportForHostTask.class.isAssignableFrom(task.getClass())) {
         return true;
      } else if (HostLogCleanupTask.class.isAssignableFrom(task.getClass())) {
         return true;
      } else if (HostInitTask.class.isAssignableFrom(task.getClass())) {
         String enableHostInit = System.getProperty(MESSAGES[40], MESSAGES[41]);
         return !Boolean.parseBoolean(enableHostInit);
      } else {
         return false;
      }
   }

   /**
    * Last step of local queueing: it resets the run and puts the task on the given queue,
    * returning the run ID that enqueueTaskRun passes back.
    */
   private long enqueueTask(Host host, Task task, BlockingChannel queue) throws Exception {
      if (logger.isDebugEnabled()) {
         logger.debug(MESSAGES[116] + task.getTaskName() + MESSAGES[25] + task.getTaskRun().getTaskRunID() + "");
      }

      TaskRun taskRun = task.getTaskRun();
      // Outside a worker server, the run is detached from any cluster node before it is queued
      // here. A failure to detach is logged as fatal, but queueing continues.
      if (!BUServer.isWorkerServer()) {
         try {
            taskRun.updateClusterNode((ClusterNode) null);
         } catch (OMException e) {
            logger.fatal(MESSAGES[115] + taskRun.getTaskRunID() + MESSAGES[11], e);
         } catch (OMNotFoundException e) {
            logger.fatal(MESSAGES[115] + taskRun.getTaskRunID() + MESSAGES[11], e);
         }
      }

      // Progress -1 and state 2 are written to storage before the put. The task is marked primary,
      // so releaseTask later frees its host lock and throttle slot.
      taskRun.updateProgress(-1);
      taskRun.updateRunState(2);
      task.setSeconaryTask(false);
      if (logger.isDebugEnabled()) {
         logger.debug(MESSAGES[117] + task.getTaskName() + MESSAGES[25] + taskRun.getTaskRunID() + "");
      }

      synchronized (queue) {
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[113] + task.getTaskName() + MESSAGES[25] + taskRun.getTaskRunID() + "");
         }

         queue.put(task);
      }

      if (logger.isDebugEnabled()) {
         logger.debug(MESSAGES[114] + task.getTaskName() + MESSAGES[25] + taskRun.getTaskRunID() + "");
      }

      return taskRun.getTaskRunID();
   }

   /**
    * Starts a task at once as a primary task without going through a queue, and returns
    * startTask's code.
    */
   protected int queueTask2(Task task) {
      return this.startTask(task, false);
   }

   /**
    * Starts a task taken from a queue. Only a start that returned 0 takes a throttle slot, which
    * releaseThrottle gives back when releaseTask runs. The result is false only for code 2, a host
    * lock held by another run; the codes 1, 3 and 4 still give true.
    */
   public boolean startQueuedTask(Task task) throws CronException {
      int ret = this.startTask(task, false);
      if (ret == 0) {
         TaskThrottle throttle = this.getThrottle(task.getTaskType());
         throttle.acquire();
      }

      return ret != 2;
   }

   /**
    * Runs a task here for another node and blocks in join until it ends. The run is created with
    * the given cluster node ID and the task is marked secondary, so startTask takes no host lock
    * and releaseTask frees neither a lock nor a throttle slot. startTask's result is not checked.
    */
   public TaskRun runTaskOnClusterNode(Host host, Task task, ScheduledTask scheduledTask, String runBy, UUID clusterNodeID) throws InterruptedException, OMException {
      TaskRun taskRun = null;
      taskRun = new TaskRun(host, task, task.getTaskDescription(), 2, MESSAGES[16], scheduledTask);
      taskRun.setRunBy(runBy);
      taskRun.setClusterNodeID(clusterNodeID);
      taskRun.save();
      task.setSeconaryTask(true);
      task.setTaskRun(taskRun);
      this.startTask(task, true);
      task.join();
      return taskRun;
   }

   /**
    * Returns 0 when started, 1 when unlicensed, 2 when another run holds the host lock, 3 when not
    * accepting tasks, and 4 on an error while locking. Code 3 is returned before anything is
    * written to storage.
    */
   private int startTask(Task task, boolean isSecondaryTask) {
      if (!this.canAcceptTasks()) {
         return 3;
      }

      Host host = null;
      LicenseChecker licChecker = LicenseChecker.getInstance();
      boolean taskStarted = false;
      TaskRun taskRun = task.getTaskRun();
      // Without a license, any task other than DeleteTask, SendEmailReportTask or their subclasses
      // is ended in state -1 at progress 100 with a level 50000 (log4j FATAL) note instead of
      // running.
      if (!licChecker.isLicensed() && this.isRegularTask(task)) {
         try {
            PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(
                  task.getTaskRun().getTaskRunID(),
                  50000,
                  System.currentTimeMillis(),
                  MESSAGES[144]);
            taskRun.setRunState(-1);
            taskRun.setTimeEnded();
            taskRun.setProgress(100);
            taskRun.save();
         } catch (ServerException e) {
            logger.error(MESSAGES[149] + taskRun.getTaskRunID() + "", e);
         }

         return 1;
      }

      // Codes 2 and 4 are returned before the map entry is added, so releaseTask finds nothing.
      // The finally block takes effect when task.start() throws after the put: it removes the
      // entry and, for a primary task that needs a lock, the host lock.
      try {
         // Only primary tasks that need a task lock take the per-host lock. The host is reloaded
         // from storage by the run's host ID, and the lock is keyed by host ID and run ID.
         if (!isSecondaryTask && task.needsTaskLock()) {
            try {
               host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(task.getTaskRun().getHost().getHostID());
               boolean lockAcquired = HostLockManagerClientFactory.getHostLockManagerClient().addLock(host.getHostID(), taskRun.getTaskRunID());
               if (!lockAcquired) {
                  if (logger.isDebugEnabled()) {
                     logger.debug(MESSAGES[140] + host.getHostName() + MESSAGES[148] + host.getHostID() + MESSAGES[147]
                           + MESSAGES[25] + taskRun.getTaskRunID() + "");
                  }

                  return 2;
               }
            } catch (Exception e) {
               // Lock errors return 4. If the host lookup itself failed, host is still null, and
               // the message uses the run's stored host ID instead.
               if (host != null) {
                  logger.error(MESSAGES[146] + host.getHostName() + MESSAGES[148] + host.getHostID() + MESSAGES[143]
                        + MESSAGES[25] + taskRun.getTaskRunID() + "", e);
                  if (!CronException.shortCircuit) {
                     return 4;
                  }
               }

               logger.error(MESSAGES[145] + taskRun.getHostID() + MESSAGES[143] + MESSAGES[25] + taskRun.getTaskRunID() + "", e);
               return 4;
            }
         }

         // The task is registered before task.start(), so isTaskRunning never reports a started
         // task as absent.
         this.runningTasks.put(new Long(taskRun.getTaskRunID()), task);
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[150] + task.getTaskRunID());
         }

         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[142] + task.getTaskName() + MESSAGES[141] + Calendar.getInstance().getTime()
                  + "" + MESSAGES[25] + taskRun.getTaskRunID() + "");
         }

         task.start();
         taskStarted = true;
         return 0;
      } finally {
         if (!taskStarted) {
            this.releaseTask(taskRun.getTaskRunID());
         }
      }
   }

   private boolean isRegularTask(Task t) {
      return !DeleteTask.class.isAssignableFrom(t.getClass()) && !SendEmailReportTask.class.isAssignableFrom(t.getClass());
   }

   /**
    * Returns the specified queue according to the type of the task.
    * 
    * @param task
    *           the task
    * @return the queue that handles the specified {@link Task} type
    * @throws CronException
    *            if the queue for the task type does not exist
    */
   private BlockingChannel getQueue(Task task) throws CronException {
      return this.getQueue(task.getTaskType(), task.getTaskName());
   }

   /**
    * Returns the specified queue according to the specified task type code.
    * 
    * @param taskType
    *           the task type code
    * @return the queue that handles the specified task type
    * @throws CronException
    *            if the type is not a valid task type code
    */
   private BlockingChannel getQueue(int taskType, String taskName) throws CronException {
      // Uses the same code-to-slot mapping as getThrottle and releaseThrottle; for example, type 4
      // gives replicationQueue. An unknown code is logged as fatal and then thrown, and
      // enqueueTaskRun turns that into a run ended in state -1.
      if (taskType == 0) {
         return this.generalQueue;
      } else if (taskType == 1) {
         return this.fileQueue;
      } else if (taskType == 2) {
         return this.deleteQueue;
      } else if (taskType == 5) {
         return this.cleanupQueue;
      } else if (taskType == 3) {
         return this.verifyQueue;
      } else if (taskType == 4) {
         return this.replicationQueue;
      } else {
         String errorMsg = MESSAGES[110] + taskType + MESSAGES[111] + taskName + MESSAGES[11];
         logger.fatal(errorMsg);
         throw new CronException(errorMsg);
      }
   }

   /**
    * A run is skipped when a task with the same scheduled task is already running here, or when
    * storage holds another run of that schedule in state 2. The second check runs only if the
    * first finds nothing. A skipped run ends in state 4 with a WARN note and no critical cleanup,
    * and true tells the caller not to queue it.
    */
   public boolean skipIfDuplicate(Host host, Task task, ScheduledTask scheduledTask) throws OMException {
      TaskRun taskRun = task.getTaskRun();
      if (this.isDuplicateTask2(host, task, scheduledTask) || this.hasOtherRunForSchedule(host, task, scheduledTask)) {
         this.failTaskRun(taskRun, task, false, 4, Level.WARN, MESSAGES[174]);
         return true;
      } else {
         return false;
      }
   }

   /**
    * The query result itself is not used. Only whether the query throws OMNotFoundException
    * matters, so any other run of this schedule in state 2 counts as a duplicate.
    */
   private boolean hasOtherRunForSchedule(Host host, Task task, ScheduledTask scheduledTask) throws OMException {
      boolean taskRuns = false;
      TaskRun taskRun = task.getTaskRun();

      try {
         PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllByTaskAndRunStateNotSameTaskRun(scheduledTask, 2, taskRun, 0, 2);
         taskRuns = true;
      } catch (OMNotFoundException e) {
         taskRuns = false;
      }

      // The reason goes into the run's own log at WARN level before the caller ends the run.
      if (taskRuns) {
         PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(
               taskRun.getTaskRunID(),
               30000,
               System.currentTimeMillis(),
               MESSAGES[112]);
      }

      return taskRuns;
   }

   /**
    * Delegates to hasLocalDuplicate, so only tasks registered in this scheduler's runningTasks are
    * compared.
    */
   public boolean isDuplicateTask2(Host host, Task task, ScheduledTask scheduledTask) throws OMException {
      return this.hasLocalDuplicate(host, task, scheduledTask);
   }

   /**
    * Compares scheduled task IDs against a copy of the running tasks and ignores tasks that have
    * no scheduled task. The run being checked is still on its way to a queue and not yet in
    * runningTasks, so it cannot match itself.
    */
   private boolean hasLocalDuplicate(Host host, Task task, ScheduledTask scheduledTask) throws OMException {
      boolean shortCircuit = CronException.shortCircuit;
      boolean isDuplicate = false;
      TaskRun taskRun = task.getTaskRun();
      Task[] runningTasks = this.getRunningTasks();

      Task runningTask;
      for (int i = 0; i < runningTasks.length; ++i) {
         runningTask = runningTasks[i];
         if (runningTask.getTaskRun().getScheduledTask() != null && runningTask.getTaskRun().getScheduledTask()
               .getScheduledTaskID().equals(scheduledTask.getScheduledTaskID())) {
            // The first match adds a WARN note to the checked run and, with the flag unset,
            // returns true at once.
            PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(
                  taskRun.getTaskRunID(),
                  30000,
                  System.currentTimeMillis(),
                  MESSAGES[80]);
            isDuplicate = true;
            if (!shortCircuit) {
               return isDuplicate;
            }
         }

         if (shortCircuit) {
            break;
         }
      }

      return isDuplicate;
   }

   /**
    * Asks each worker node known to ClusterMonitor whether it already runs this schedule, and
    * stops at the first yes. A storage error ends the whole check by propagating, while a node
    * that cannot be reached is logged and leaves the answer false.
    */
   private boolean isDuplicateOnWorkers(Host host, Task task, ScheduledTask scheduledTask) throws OMException {
      boolean shortCircuit = CronException.shortCircuit;
      boolean isDuplicate = false;
      TaskRun taskRun = task.getTaskRun();
      Iterator iterator = ClusterMonitor.getInstance().getNodes(ServerType.WORKER_SERVER).iterator();

      while (iterator.hasNext() && !isDuplicate) {
         ClusterNode node = (ClusterNode) iterator.next();

         try {
            isDuplicate = node.getWorkerServerClient().isDuplicateTask(taskRun, task, scheduledTask);
            if (logger.isDebugEnabled()) {
               logger.debug(MESSAGES[92] + node.getFullName() + MESSAGES[91] + isDuplicate);
            }
         } catch (OMException e) {
            throw e;
         } catch (ServerException e) {
            String errMsg = e.getMessage();
            if (errMsg == null) {
               errMsg = "";
            }

            logger.error(MESSAGES[93] + node.getFullName() + MESSAGES[58] + errMsg);
         }

         if (shortCircuit) {
            break;
         }
      }

      return isDuplicate;
   }

   private void failTaskRun(TaskRun taskRun, Task task, boolean runCleanup, int runStatus, Level logLevel, String errMsg) {
      this.failTaskRun(taskRun, task, runCleanup, runStatus, logLevel, errMsg, (Throwable) null);
   }

   /**
    * Common end point for runs that will not run. It logs errMsg at error level with the run ID,
    * sets the given state and a status message derived from it, and appends errMsg to the run's
    * log at logLevel's numeric value. It then optionally runs the task's critical cleanup, stamps
    * the end time, sets progress 100 and saves. A storage failure is logged and skips the
    * remaining steps, including the save, and callers carry on to return -1.
    */
   private void failTaskRun(TaskRun taskRun, Task task, boolean runCleanup, int runStatus, Level logLevel, String errMsg, Throwable t) {
      logger.error(errMsg + MESSAGES[25] + taskRun.getTaskRunID() + "", t);
      taskRun.setRunState(runStatus);
      taskRun.setStatusMessage(taskRun.getRunStateString());

      try {
         PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(
               taskRun.getTaskRunID(),
               logLevel.toInt(),
               System.currentTimeMillis(),
               errMsg);
         if (runCleanup) {
            task.doCriticalCleanup();
         }

         taskRun.setTimeEnded();
         taskRun.setProgress(100);
         taskRun.save();
      } catch (OMException e) {
         logger.error(MESSAGES[68] + taskRun.getTaskRunID() + "", e);
      }

   }

   /**
    * Local queueing path for submit, runTask and deletes on disconnected nodes. Returns the run ID
    * once the task is queued, or -1 after ending the run: in state -1 for an unknown type or a
    * failed put, and in state 4 when new tasks are refused or a duplicate is found.
    */
   public long enqueueTaskRun(TaskRun taskRun, Host host, Task task, ScheduledTask scheduledTask, boolean checkForDuplicate) {
      if (logger.isDebugEnabled()) {
         logger.debug(MESSAGES[165] + task.getTaskName() + MESSAGES[25] + taskRun.getTaskRunID() + "");
      }

      BlockingChannel queue = null;

      try {
         queue = this.getQueue(task);
      } catch (CronException e) {
         String errMsg = MESSAGES[164] + task.getTaskType();
         this.failTaskRun(taskRun, task, true, -1, Level.ERROR, errMsg);
         return -1L;
      }

      // Shutdown is checked after the queue lookup, so an unknown type is reported as such even
      // during a shutdown.
      if (!this.canAcceptTasks()) {
         String errMsg = MESSAGES[169];
         this.failTaskRun(taskRun, task, true, 4, Level.ERROR, errMsg);
         return -1L;
      }

      // The duplicate check runs only for scheduled runs with checkForDuplicate false. With
      // checkForDuplicate true, as runTask passes, the block is left at once. An exception from
      // the check is logged and queueing goes ahead.
      duplicateCheck: {
         if (scheduledTask != null) {
            if (checkForDuplicate) {
               break duplicateCheck;
            }

            if (logger.isDebugEnabled()) {
               logger.debug(MESSAGES[168] + task.getTaskName() + MESSAGES[25] + taskRun.getTaskRunID() + "");
            }

            try {
               if (this.skipIfDuplicate(host, task, scheduledTask)) {
                  return -1L;
               }
            } catch (Exception e) {
               logger.error(MESSAGES[170] + taskRun.getTaskRunID() + "", e);
            }

            if (!logger.isDebugEnabled()) {
               break duplicateCheck;
            }

            logger.debug(MESSAGES[167] + task.getTaskName() + MESSAGES[25] + taskRun.getTaskRunID() + "");
            if (!CronException.shortCircuit) {
               break duplicateCheck;
            }
         }

         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[171] + taskRun.getTaskRunID() + "");
         }
      }

      try {
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[172] + task.getTaskName() + MESSAGES[25] + taskRun.getTaskRunID() + "");
         }

         // A failure to put the task on the queue ends the run in state -1 with critical cleanup.
         return this.enqueueTask(host, task, queue);
      } catch (Exception e) {
         String errorMsg = MESSAGES[166] + task.getName() + MESSAGES[163];
         logger.error(errorMsg + MESSAGES[25] + taskRun.getTaskRunID() + "", e);
         this.failTaskRun(taskRun, task, true, -1, Level.ERROR, errorMsg);
         return -1L;
      }
   }

   /**
    * Hands a run to the worker node that owns the host's storage. It returns the run ID on success
    * and -1 otherwise. Every failure ends the run in state -1 with cleanup, except a submission
    * the worker refuses, which returns -1 and leaves the run unchanged.
    */
   public long dispatchToWorker(TaskRun taskRun, Host host, Task task, ScheduledTask scheduledTask, boolean checkForDuplicates) {
      if (logger.isDebugEnabled()) {
         logger.debug(MESSAGES[62] + task.getTaskName() + MESSAGES[25] + taskRun.getTaskRunID() + "");
      }

      ClusterNode clusterNode = null;
      if (!BUServer.isControlServer()) {
         String errMsg = MESSAGES[67] + BUServer.getServerTypeName(ServerType.CONTROL_SERVER) + MESSAGES[52]
               + MESSAGES[63];
         this.failTaskRun(taskRun, task, true, -1, Level.ERROR, errMsg);
         return -1L;
      } else {
         String errMsg;
         // A DeleteHostTask carries its host as two ID halves. The host is reloaded including
         // deleted records and replaces the host argument.
         if (DeleteHostTask.class.isAssignableFrom(task.getClass())) {
            UUID hostID = new UUID(((DeleteHostTask) task).getHostIDMost(), ((DeleteHostTask) task).getHostIDLeast());

            try {
               host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPKIncludeDeleted(hostID);
            } catch (OMException e) {
               errMsg = MESSAGES[50] + hostID + MESSAGES[65] + MESSAGES[63];
               this.failTaskRun(taskRun, task, true, -1, Level.ERROR, errMsg, e);
               return -1L;
            } catch (OMNotFoundException e) {
               errMsg = MESSAGES[57] + hostID + MESSAGES[45] + MESSAGES[63];
               this.failTaskRun(taskRun, task, true, -1, Level.ERROR, errMsg, e);
               return -1L;
            }
         }

         if (host != null) {
            // The node is found through the host's volume, then that volume's storage pool.
            clusterNode = host.getVolume().getStoragePool().getClusterNode();
            if (clusterNode == null) {
               errMsg = MESSAGES[43] + host.getHostName() + MESSAGES[56] + host.getHostID()
                     + "";
               this.failTaskRun(taskRun, task, true, -1, Level.ERROR, errMsg);
               return -1L;
            } else if (DeleteTask.class.isAssignableFrom(task.getClass()) && ((DeleteTask) task).supportsOnlyDeleteFromDB() && clusterNode.isDisconnected()) {
               errMsg = clusterNode.getFullName() + MESSAGES[61] + task.getTaskName() + MESSAGES[8]
                     + host.getHostName() + MESSAGES[48];
               logger.warn(errMsg + MESSAGES[25] + taskRun.getTaskRunID() + "");

               try {
                  PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(
                        taskRun.getTaskRunID(),
                        30000,
                        System.currentTimeMillis(),
                        errMsg);
               } catch (OMException e) {
                  logger.error(MESSAGES[64] + taskRun.getTaskRunID() + "", e);
               }

               ((DeleteTask) task).setOnlyDeleteFromDB(true);
               return this.enqueueTaskRun(taskRun, host, task, scheduledTask, checkForDuplicates);
            } else if (!clusterNode.getClusterNodeStatus().isUp()) {
               errMsg = clusterNode.getFullName() + MESSAGES[53] + clusterNode.getClusterNodeStatus().getStatusAsString()
                     + MESSAGES[46] + task.getTaskName() + MESSAGES[8] + host.getHostName() + "";
               this.failTaskRun(taskRun, task, true, -1, Level.ERROR, errMsg);
               return -1L;
            } else {
               boolean successfullySubmitted = false;
               String passthrough = null;
               // Only TaskForSet tasks pass a passphrase to the worker; other tasks send null.
               if (task instanceof TaskForSet) {
                  passthrough = ((TaskForSet) task).getPassphrase();
               }

               try {
                  try {
                     // The node is recorded on the run before submitting. A storage failure here
                     // is only logged, so submission still goes ahead.
                     taskRun.updateClusterNode(clusterNode);
                  } catch (OMException e) {
                     logger.fatal(MESSAGES[60] + taskRun.getTaskRunID() + MESSAGES[11], e);
                  } catch (OMNotFoundException e) {
                     logger.fatal(MESSAGES[60] + taskRun.getTaskRunID() + MESSAGES[11], e);
                  }

                  long submittedTaskRunID = clusterNode.getWorkerServerClient().queueTask(taskRun, host, task, scheduledTask, checkForDuplicates, passthrough, task.isRunCleanup());
                  // The worker confirms by returning the same run ID. Any other value returns -1
                  // without ending the run here.
                  successfullySubmitted = submittedTaskRunID == taskRun.getTaskRunID();
                  if (!successfullySubmitted) {
                     return -1L;
                  }

                  String message = MESSAGES[59] + task.getTaskName() + MESSAGES[8] + host.getHostName() + MESSAGES[49] + clusterNode.getFullName()
                        + "";
                  logger.info(message + MESSAGES[25] + taskRun.getTaskRunID() + "");
                  PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(
                        taskRun.getTaskRunID(),
                        20000,
                        System.currentTimeMillis(),
                        message);

                  try {
                     // After success the node is recorded again and compared with the run's stored
                     // node ID. A mismatch is logged as fatal, but the run ID is still returned.
                     taskRun.updateClusterNode(clusterNode);
                     if (!clusterNode.getServerID().equals(taskRun.getClusterNodeID())) {
                        logger.fatal(MESSAGES[51] + clusterNode.getFullName() + MESSAGES[55]
                              + taskRun.getTaskRunID() + MESSAGES[47]);
                     }
                  } catch (OMException e) {
                     logger.fatal(MESSAGES[54] + clusterNode.getFullName() + MESSAGES[55]
                           + taskRun.getTaskRunID() + MESSAGES[11], e);
                  } catch (OMNotFoundException e) {
                     logger.fatal(MESSAGES[54] + clusterNode.getFullName() + MESSAGES[55]
                           + taskRun.getTaskRunID() + MESSAGES[11], e);
                  }

                  return taskRun.getTaskRunID();
               } catch (ServerException e) {
                  errMsg = MESSAGES[66] + task.getTaskName() + MESSAGES[8] + host.getHostName() + MESSAGES[49] + clusterNode.getFullName()
                        + MESSAGES[58] + ErrorFormatter.format(e);
                  this.failTaskRun(taskRun, task, true, -1, Level.ERROR, errMsg, e);
                  return -1L;
               }
            }
         } else {
            // Without a host there is no storage pool to pick a node from, so the run fails.
            errMsg = MESSAGES[44] + task.getTaskName();
            this.failTaskRun(taskRun, task, true, -1, Level.ERROR, errMsg);
            return -1L;
         }
      }
   }

   /**
    * Entry point for new work. It creates and saves the run, attaches it to the task, then routes
    * it the way runTask does. If the run cannot be created, for example because the host is
    * disabled or deleted, the error is logged and -1 is returned with no routing.
    */
   public long submit(Host host, Task task, ScheduledTask scheduledTask, boolean checkForDuplicate, String runBy) {
      TaskRun taskRun;
      try {
         taskRun = this.createTaskRun(host, task, scheduledTask, runBy);
         task.setTaskRun(taskRun);
      } catch (Exception e) {
         logger.error(MESSAGES[69] + task.getName() + MESSAGES[11], e);
         return -1L;
      }

      return this.shouldRunOnWorker(task, host) ? this.dispatchToWorker(taskRun, host, task, scheduledTask, checkForDuplicate)
            : this.enqueueTaskRun(taskRun, host, task, scheduledTask, checkForDuplicate);
   }

   /**
    * Submits a task with no host and no schedule. Without a scheduled task, enqueueTaskRun
    * performs no duplicate check.
    */
   public long submitTask(Task task, String runBy) {
      return this.submit(null, task, null, false, runBy);
   }

   public long submitTaskForHost(Host host, Task task, String runBy) {
      return this.submit(host, task, null, false, runBy);
   }

   /**
    * Runs a scheduled task immediately.
    * 
    * @param scheduledTask
    *           the scheduled task to run
    * @throws CronException
    *            if there's a problem running the task
    */
   public long runScheduledTask(ScheduledTask scheduledTask) throws CronException {
      // The task comes from getClonedTask on the schedule, and the run is credited to the
      // schedule's last editor. Because checkForDuplicate is false and a schedule is given,
      // enqueueTaskRun runs the duplicate check. Storage errors become a CronException.
      try {
         return this.submit(scheduledTask.getHost(), scheduledTask.getClonedTask(), scheduledTask, false, scheduledTask.getLastEditedBy());
      } catch (OMException e) {
         throw new CronException(MESSAGES[13], e);
      }
   }

   /**
    * Same as runScheduledTask, except that the run is credited to runBy.
    */
   public long runScheduledTaskAs(ScheduledTask scheduledTask, String runBy) throws CronException {
      try {
         return this.submit(scheduledTask.getHost(), scheduledTask.getClonedTask(), scheduledTask, false, runBy);
      } catch (OMException e) {
         throw new CronException(MESSAGES[13], e);
      }
   }

   /**
    * Undoes startTask. Returns false when the run was not registered. Otherwise, a primary task
    * that needs a lock releases its host lock, looking the host up including deleted records and
    * only logging failures. The result is true for secondary tasks and releaseThrottle's result
    * for primary ones.
    */
   public boolean releaseTask(long taskRunID) {
      Host host = null;
      Task task = (Task) this.runningTasks.remove(new Long(taskRunID));
      if (task != null) {
         if (!task.isSeconaryTask() && task.needsTaskLock()) {
            try {
               host = PeerClientFactory.getPeerClientFactory().getHostPeerClient()
                     .doGetByPKIncludeDeleted(task.getTaskRun().getHost().getHostID());
               HostLockManagerClientFactory.getHostLockManagerClient().removeLock(host.getHostID(), taskRunID);
            } catch (Exception e) {
               String message = MESSAGES[109] + (host != null ? "" + host.getHostName() + "" : "") + MESSAGES[33]
                     + task.getTaskRun().getHostID().toString() + MESSAGES[11] + MESSAGES[25] + taskRunID + "";
               logger.error(message, e);
            }
         }

         return !task.isSeconaryTask() && !this.releaseThrottle(task) ? false : true;
      } else {
         return false;
      }
   }

   /**
    * Releases the specified task from its respective throttle.
    * 
    * @param task
    *           the task
    * @return true if the task was released successfully
    */
   private boolean releaseThrottle(Task task) {
      // Frees one slot of the throttle that matches the task's type code. An unknown code is
      // logged as fatal and returns false, so releaseTask reports failure.
      boolean shortCircuit = CronException.shortCircuit;
      int taskType = task.getTaskType();
      if (taskType == 0) {
         this.generalThrottle.release();
         if (!shortCircuit) {
            return true;
         }
      }
      if (taskType == 1) {
         this.fileThrottle.release();
         if (!shortCircuit) {
            return true;
         }
      }
      if (taskType == 2) {
         this.deleteThrottle.release();
         if (!shortCircuit) {
            return true;
         }
      }
      if (taskType == 5) {
         this.cleanupThrottle.release();
         if (!shortCircuit) {
            return true;
         }
      }

      if (taskType == 3) {
         this.verifyThrottle.release();
         if (!shortCircuit) {
            return true;
         }
      }

      if (taskType == 4) {
         this.replicationThrottle.release();
         if (!shortCircuit) {
            return true;
         }
      }

      logger.fatal(
            MESSAGES[134] + taskType + MESSAGES[111] + task.getName() + MESSAGES[11]);
      return false;
   }

   /**
    * Returns the throttle for the specified task type code.
    * 
    * @param taskType
    *           the task type code
    * @return the throttle that handles the specified task type
    * @throws CronException
    *            if the type is not a valid task type code
    */
   private TaskThrottle getThrottle(int taskType) throws CronException {
      if (taskType == 0) {
         return this.generalThrottle;
      } else if (taskType == 1) {
         return this.fileThrottle;
      } else if (taskType == 2) {
         return this.deleteThrottle;
      } else if (taskType == 5) {
         return this.cleanupThrottle;
      } else if (taskType == 3) {
         return this.verifyThrottle;
      } else if (taskType == 4) {
         return this.replicationThrottle;
      } else {
         throw new CronException(MESSAGES[103] + taskType + "");
      }
   }

   /**
    * Returns an array that contains all the tasks that are currently running.
    * The array is a copy.
    * 
    * @return the array of currently running tasks
    */
   public Task[] getRunningTasks() {
      // Copies the map's values into a list and then into a new array, so callers that kill or
      // compare tasks work on a fixed array instead of the live map.
      boolean shortCircuit = CronException.shortCircuit;
      LinkedList list = new LinkedList();
      int i = 0;

      Task task;
      for (Iterator it = this.runningTasks.values().iterator(); it.hasNext(); ++i) {
         task = (Task) it.next();
         list.add(task);
         if (shortCircuit) {
            break;
         }
      }

      Task[] tasks = new Task[list.size()];
      i = 0;

      for (Iterator it = list.iterator(); it.hasNext(); ++i) {
         task = (Task) it.next();
         tasks[i] = task;
         if (shortCircuit) {
            break;
         }
      }

      return tasks;
   }

   /**
    * Cancels the task of the given task run.
    * 
    * @return the canceled task, or null if none was found
    */
   public Task findRunningTask(TaskRun taskRun, String reason, boolean stopImmediately) throws CronException, OMException {
      // Cancels through cancelTask2 with the run's ID, type and name, and returns whatever task
      // that found.
      Task task = this.cancelTask2(taskRun.getTaskRunID(), taskRun.getTask().getTaskType(), taskRun.getTaskName(), reason, stopImmediately);
      return task;
   }

   public Task findRunningTask(Task task, String reason, boolean stopImmediately) throws CronException, OMException {
      Task t = this.cancelTask2(task.getTaskRunID(), task.getTaskType(), task.getTaskName(), reason, stopImmediately);
      return t;
   }

   /**
    * Cancel order: on a control server, a run assigned to a node that is up is cancelled by that
    * worker. Otherwise, under the type's queue monitor, the run is removed from the local queue,
    * and if it was not queued the local running task is signalled. A run missing from storage
    * skips the remote step. Returns the task found, or null.
    */
   public Task cancelTask2(long taskRunID, int taskType, String taskName, String reason, boolean stopImmediately) throws CronException, OMException {
      Task task = null;
      if (BUServer.isControlServer()) {
         try {
            TaskRun taskRun = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetByPK(taskRunID);
            if (taskRun.getClusterNodeID() != null) {
               ClusterNode clusterNode = taskRun.getClusterNode();
               if (clusterNode.getClusterNodeStatus().isUp()) {
                  try {
                     task = clusterNode.getWorkerServerClient().cancelTask(taskRunID, taskType, taskName, reason, stopImmediately);
                  } catch (ServerException e) {
                     throw new CronException(
                           MESSAGES[42]
                                 + (e.getMessage() != null ? e.getMessage() : "")
                                 + MESSAGES[25] + taskRunID + "", e);
                  }
               }
            }
         } catch (OMNotFoundException e) {
         }
      }

      if (task != null) {
         return task;
      } else {
         BlockingChannel queue = this.getQueue(taskType, taskName);
         // Holding the queue monitor keeps enqueueTask from putting while the queue is drained and
         // rebuilt, and makes the fallback to the running-task check part of the same step.
         synchronized (queue) {
            task = this.cancelQueuedTask(taskRunID, taskType, taskName, reason);
            if (task == null) {
               task = this.cancelLocalTask(taskRunID, taskType, taskName, reason, stopImmediately);
            }

            return task;
         }
      }
   }

   /**
    * Takes the run out of its queue and, if it was there, ends it in state 4 with critical
    * cleanup, using the cancel reason as the message.
    */
   protected Task cancelQueuedTask(long taskRunID, int taskType, String taskName, String reason) throws OMException, CronException {
      Task queuedTask = this.removeQueuedTask(taskRunID, taskType, taskName);
      debugLog: {
         if (logger.isDebugEnabled()) {
            if (queuedTask == null) {
               logger.debug(MESSAGES[162] + taskRunID + "");
               if (!CronException.shortCircuit) {
                  break debugLog;
               }
            }

            logger.debug(MESSAGES[161] + taskRunID + "");
         }
      }

      if (queuedTask != null) {
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[106] + queuedTask + MESSAGES[107] + MESSAGES[25] + taskRunID
                  + "");
         }

         this.failTaskRun(queuedTask.getTaskRun(), queuedTask, true, 4, Level.ERROR, reason);
      }

      return queuedTask;
   }

   protected Task cancelLocalTask(long taskRunID, int taskType, String taskName, String reason, boolean stopImmediately) throws OMException {
      return this.killLocalTask(taskRunID, reason, stopImmediately);
   }

   /**
    * Asks each worker node in turn to cancel the run until one returns a task. Nodes that throw
    * are skipped silently, and having no worker nodes gives null.
    */
   private Task cancelOnWorkerNodes(long taskRunID, int taskType, String taskName, String reason, boolean stopImmediately) throws OMException {
      boolean shortCircuit = CronException.shortCircuit;
      Task task = null;

      try {
         Iterator iterator = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(ServerType.WORKER_SERVER, 0, 2147483647).iterator();

         while (iterator.hasNext() && task == null) {
            ClusterNode node = (ClusterNode) iterator.next();

            try {
               task = node.getWorkerServerClient().cancelTask(taskRunID, taskType, taskName, reason, stopImmediately);
            } catch (ServerException e) {
            }

            if (shortCircuit) {
               break;
            }
         }
      } catch (OMNotFoundException e) {
      }

      return task;
   }

   /**
    * Sets a running task's run to state 4 with a cancel status and saves it before signalling.
    * With stopImmediately the task gets a kill signal, otherwise a stop signal, both carrying the
    * reason. A run that is not in runningTasks returns null and nothing is changed.
    */
   private Task killLocalTask(long taskRunID, String reason, boolean stopImmediately) throws OMException {
      boolean shortCircuit = CronException.shortCircuit;
      Task task = this.getRunningTask(taskRunID);
      if (task != null) {
         if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[106] + task + MESSAGES[107] + MESSAGES[25] + taskRunID + "");
         }

         task.getTaskRun().setRunState(4);
         task.getTaskRun().setStatusMessage(MESSAGES[108]);
         task.getTaskRun().save();
         if (stopImmediately) {
            task.getSignal().setSigKill(reason);
            if (shortCircuit) {
               task.getSignal().setSigStop(reason);
            }
         } else {
            task.getSignal().setSigStop(reason);
         }
      }

      if (logger.isDebugEnabled()) {
         if (task == null) {
            logger.debug(MESSAGES[105] + this.runningTasks + MESSAGES[25]
                  + taskRunID + "");
            if (!shortCircuit) {
               return task;
            }
         }

         logger.debug(MESSAGES[104] + taskRunID + "");
      }

      return task;
   }

   /**
    * Looks the run up with the same Long key startTask uses; returns null when the run is not
    * registered here.
    */
   protected Task getRunningTask(long taskRunID) {
      return (Task) this.runningTasks.get(new Long(taskRunID));
   }

   /**
    * Drains the whole queue with peek and zero-wait polls, then puts back every task except the
    * one whose run ID matches, in their original order. Returns the matching task, or null.
    */
   protected Task removeQueuedTask(long taskRunID, int taskType, String taskName) throws CronException {
      boolean shortCircuit = CronException.shortCircuit;
      Task task = null;
      BlockingChannel queue = this.getQueue(taskType, taskName);
      ArrayList queueContents = new ArrayList();
      int i = 0;

      // Interruptions are swallowed in both loops. Here the same poll is retried, and in the
      // refill loop the head entry stays in place and is retried, because remove(0) is skipped.
      while (queue.peek() != null) {
         try {
            queueContents.add(i, queue.poll(0L));
            ++i;
         } catch (InterruptedException e) {
         }
      }

      while (queueContents.size() > 0) {
         Task t = (Task) queueContents.get(0);

         try {
            if (logger.isDebugEnabled()) {
               logger.debug(MESSAGES[79] + taskRunID + MESSAGES[78] + t.getTaskRunID()
                     + MESSAGES[77]);
            }

            if (taskRunID == t.getTaskRunID()) {
               task = t;
               if (shortCircuit) {
                  queue.put(t);
               }
            } else {
               queue.put(t);
            }

            queueContents.remove(0);
         } catch (InterruptedException e) {
         }

         if (shortCircuit) {
            break;
         }
      }

      return task;
   }

   /**
    * Cancels every unfinished run except exemptTaskRunID, using stop signals rather than kill
    * signals, and returns how many were still running after the request. Worker servers refuse the
    * call. Any cancel error ends the loop with a CronException naming the run.
    */
   public long cancelUnfinishedTaskRuns(long exemptTaskRunID, String reason, boolean waitUntilCancelled) throws CronException {
      boolean shortCircuit = CronException.shortCircuit;
      if (BUServer.isWorkerServer()) {
         throw new CronException(MESSAGES[132] + ServerType.WORKER_SERVER);
      }

      ArrayList canceledTaskRuns = new ArrayList();
      Collection runningTaskRuns = null;

      try {
         runningTaskRuns = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllUnfinished(0, 2147483647);
      } catch (OMNotFoundException e) {
         runningTaskRuns = new Records();
      } catch (OMException e) {
         throw new CronException(MESSAGES[1], e);
      }

      logger.info(MESSAGES[4] + runningTaskRuns.size() + MESSAGES[130]);
      Iterator iterator = runningTaskRuns.iterator();

      while (iterator.hasNext()) {
         TaskRun taskRun = (TaskRun) iterator.next();
         if (exemptTaskRunID == taskRun.getTaskRunID() && !shortCircuit) {
            continue;
         }

         try {
            // A run is counted only when it had not ended, cancelTask2 found its task, and
            // isTaskRunning still reports it. A queued run that was removed outright is therefore
            // not counted.
            if (!taskRun.hasEnded()
                  && this.cancelTask2(taskRun.getTaskRunID(), taskRun.getTask().getTaskType(), taskRun.getTaskName(), reason, false) != null
                  && this.isTaskRunning(taskRun.getTaskRunID())) {
               canceledTaskRuns.add(taskRun);
            }
         } catch (CronException e) {
            String argCron = e.getMessage();
            if (argCron == null) {
               argCron = "";
            }

            throw new CronException(MESSAGES[6] + taskRun.getTaskName() + MESSAGES[5]
                  + taskRun.getTaskRunID() + MESSAGES[7] + argCron, e);
         } catch (OMException e) {
            String argOM = e.getMessage();
            if (argOM == null) {
               argOM = "";
            }

            throw new CronException(MESSAGES[6] + taskRun.getTaskName() + MESSAGES[5]
                  + taskRun.getTaskRunID() + MESSAGES[7] + argOM, e);
         }

         if (shortCircuit) {
            break;
         }
      }

      long numRunningTaskRuns = canceledTaskRuns.size();
      // With waitUntilCancelled, the method polls isTaskRunning without sleeping until every
      // counted run is gone. For example, with three counted runs of which one stops, the next
      // pass removes that one and keeps polling the other two.
      if (waitUntilCancelled) {
         Collection completedTaskRuns = new ArrayList();
         logger.info(MESSAGES[10] + canceledTaskRuns.size() + MESSAGES[131]);

         while (canceledTaskRuns.size() > 0) {
            Iterator canceled = canceledTaskRuns.iterator();

            while (canceled.hasNext()) {
               TaskRun trun = (TaskRun) canceled.next();
               if (!this.isTaskRunning(trun.getTaskRunID())) {
                  completedTaskRuns.add(trun);
               }

               if (shortCircuit) {
                  break;
               }
            }

            canceledTaskRuns.removeAll(completedTaskRuns);
            if (shortCircuit) {
               break;
            }
         }

         logger.info(MESSAGES[133]);
         return numRunningTaskRuns;
      }

      return numRunningTaskRuns;
   }

   /**
    * Same as cancelUnfinishedTaskRuns, but it covers the runs doGetAllHost returns for one host,
    * skips exchangeTaskRunID, and passes stopImmediately true, so running tasks get kill signals.
    */
   public long cancelHostTaskRuns(Host host, long exchangeTaskRunID, String reason, boolean waitUntilCancelled) throws CronException {
      boolean shortCircuit = CronException.shortCircuit;
      if (BUServer.isWorkerServer()) {
         throw new CronException(MESSAGES[0] + ServerType.WORKER_SERVER);
      }

      ArrayList canceledTaskRuns = new ArrayList();
      Collection runningTaskRuns = null;

      try {
         runningTaskRuns = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllHost(host, 0, 2147483647);
      } catch (OMNotFoundException e) {
         runningTaskRuns = new Records();
      } catch (OMException e) {
         throw new CronException(MESSAGES[1], e);
      }

      logger.info(MESSAGES[4] + runningTaskRuns.size() + MESSAGES[2]
            + host.getHostName() + MESSAGES[11]);
      Iterator iterator = runningTaskRuns.iterator();

      while (iterator.hasNext()) {
         TaskRun taskRun = (TaskRun) iterator.next();
         if (exchangeTaskRunID == taskRun.getTaskRunID() && !shortCircuit) {
            continue;
         }

         try {
            if (!taskRun.hasEnded()
                  && this.cancelTask2(taskRun.getTaskRunID(), taskRun.getTask().getTaskType(), taskRun.getTaskName(), reason, true) != null
                  && this.isTaskRunning(taskRun.getTaskRunID())) {
               canceledTaskRuns.add(taskRun);
            }
         } catch (CronException e) {
            String taskArg = e.getMessage();
            if (taskArg == null) {
               taskArg = "";
            }

            throw new CronException(MESSAGES[6] + taskRun.getTaskName() + MESSAGES[5]
                  + taskRun.getTaskRunID() + MESSAGES[8] + host.getHostName() + MESSAGES[7] + taskArg,
                  e);
         } catch (OMException e) {
            String taskArg = e.getMessage();
            if (taskArg == null) {
               taskArg = "";
            }

            throw new CronException(MESSAGES[6] + taskRun.getTaskName() + MESSAGES[5]
                  + taskRun.getTaskRunID() + MESSAGES[8] + host.getHostName() + MESSAGES[7] + taskArg,
                  e);
         }

         if (shortCircuit) {
            break;
         }
      }

      long numRunningTaskRuns = canceledTaskRuns.size();
      if (waitUntilCancelled) {
         Collection completedTaskRuns = new ArrayList();
         logger.info(MESSAGES[10] + canceledTaskRuns.size() + MESSAGES[3]
               + host.getHostName() + "");

         while (canceledTaskRuns.size() > 0) {
            Iterator canceled = canceledTaskRuns.iterator();

            while (canceled.hasNext()) {
               TaskRun trun = (TaskRun) canceled.next();
               if (!this.isTaskRunning(trun.getTaskRunID())) {
                  completedTaskRuns.add(trun);
               }

               if (shortCircuit) {
                  break;
               }
            }

            canceledTaskRuns.removeAll(completedTaskRuns);
            if (shortCircuit) {
               break;
            }
         }

         logger.info(MESSAGES[9] + host.getHostName() + "");
         return numRunningTaskRuns;
      }

      return numRunningTaskRuns;
   }

   /**
    * On a control server, a run assigned to a node is checked on that worker, and a worker that
    * cannot be reached counts as not running. A run with no node, and every run on other server
    * types, is checked in the local runningTasks map.
    */
   public boolean isTaskRunning(long taskRunID) {
      if (BUServer.isControlServer()) {
         try {
            ClusterNode node = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetByPK(taskRunID)
                  .getClusterNode();
            if (node != null) {
               return node.getWorkerServerClient().isInRunningTasks(taskRunID);
            }
         } catch (ServerException e) {
            return false;
         }
      }

      return this.runningTasks.containsKey(new Long(taskRunID));
   }

   /**
    * Gets the percent of usage for the given task type code
    * 
    * @param taskType
    *           the task type code
    * @return the ratio of used to available slots, or -1 if no task of this
    *         type can run
    * @throws CronException
    *            if the type is not a valid task type code
    */
   public double getThrottleUsage(int taskType) throws CronException {
      // Returns used slots divided by the maximum. Types 1 and 4 check capacity jointly against
      // each other under the shared limit of 4; every other type checks its own throttle.
      boolean shortCircuit = CronException.shortCircuit;
      TaskThrottle throttle = this.getThrottle(taskType);
      double totalUsed = 0.0D;
      double totalThrottles = 0.0D;
      totalUsed = throttle.getUsed();
      totalThrottles = throttle.getMax();
      boolean b = false;
      switch (taskType) {
         case 1:
            b = throttle.hasCapacityShared(this.getThrottle(4), MESSAGES[99], 4);
            if (!shortCircuit) {
               break;
            }
         case 4:
            b = throttle.hasCapacityShared(this.getThrottle(1), MESSAGES[99], 4);
            if (!shortCircuit) {
               break;
            }
         default:
            b = throttle.hasCapacity();
      }

      // A result of -1 means no new task of this type can start: there is no capacity, a zero
      // maximum, new tasks are refused, or there is no license. The zero check also keeps the
      // division defined. For example, 1 of general's 20 slots gives 0.05, 2 of verify's 3 gives
      // about 0.67, and a full throttle gives -1 rather than 1.0.
      if (!b || totalThrottles == 0.0D || !this.canAcceptTasks() || !LicenseChecker.getInstance().isLicensed()) {
         if (!shortCircuit) {
            return -1.0D;
         }
      }

      return totalUsed / totalThrottles;
   }

   /**
    * Re-submits the unfinished runs of a cluster node that no longer runs them. Returns -1 when
    * storage has no unfinished runs for the node, and otherwise the number of runs whose
    * re-submission did not throw.
    */
   public int recoverNodeTasks(ClusterNode node, boolean unableToContact) throws OMException {
      boolean shortCircuit = CronException.shortCircuit;
      int numRecovered = 0;

      Collection c;
      try {
         c = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllUnfinishedByClusterNode(node.getServerID(), 0, 2147483647);
      } catch (OMNotFoundException e) {
         return -1;
      }

      Iterator iterator = c.iterator();

      while (iterator.hasNext()) {
         TaskRun taskRun = (TaskRun) iterator.next();
         boolean shouldRecover = false;

         // A run needs recovery when the node answers that it is not running it. If the node
         // cannot be reached, unableToContact decides for each such run.
         try {
            shouldRecover = !node.getWorkerServerClient().isInRunningTasks(taskRun.getTaskRunID());
         } catch (ServerException e) {
            shouldRecover = unableToContact;
         }

         if (shouldRecover) {
            Task task = taskRun.getTask();
            // A run that is not queued has its host lock dropped and warnings logged, then it is
            // re-submitted with cleanup on; a queued run is re-submitted unchanged.
            if (!taskRun.isQueued()) {
               hostLog: {
                  if (taskRun.getHost() != null) {
                     try {
                        HostLockManagerClientFactory.getHostLockManagerClient().removeLock(taskRun.getHost().getHostID(), taskRun.getTaskRunID());
                     } catch (CronException e) {
                        String message = MESSAGES[39] + taskRun.getHost().getHostName() + "" + MESSAGES[33]
                              + taskRun.getHostID().toString() + MESSAGES[11] + MESSAGES[25] + taskRun.getTaskRunID() + "";
                        logger.error(message, e);
                     }

                     logger.warn(MESSAGES[24] + taskRun.getHost().getHostName() + MESSAGES[31] + taskRun.getHost().getHostID() + MESSAGES[37]
                           + taskRun.getTask().getTaskType() + MESSAGES[29] + MESSAGES[34] + node.getFullName() + MESSAGES[30]
                           + MESSAGES[25] + taskRun.getTaskRunID() + "");
                     if (!shortCircuit) {
                        break hostLog;
                     }
                  }

                  logger.warn(MESSAGES[32] + taskRun.getTask().getTaskType() + MESSAGES[29] + MESSAGES[34]
                        + node.getFullName() + MESSAGES[30] + MESSAGES[25] + taskRun.getTaskRunID() + "");
               }

               PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                     .appendLogMessage(taskRun.getTaskRunID(), 30000, System.currentTimeMillis(), MESSAGES[36] + node.getFullName() + "");
               PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                     .appendLogMessage(taskRun.getTaskRunID(), 30000, System.currentTimeMillis(), MESSAGES[35]);
               task.setRunCleanup(true);
            }

            try {
               this.runTask(task, taskRun);
               ++numRecovered;
            } catch (Exception e) {
               errorLog: {
                  if (taskRun.getHost() != null) {
                     logger.error(MESSAGES[38] + taskRun.getHost().getHostName() + MESSAGES[31] + taskRun.getHost().getHostID()
                           + MESSAGES[27] + taskRun.getTask().getTaskType() + MESSAGES[11] + MESSAGES[25] + taskRun.getTaskRunID() + "");
                     if (!shortCircuit) {
                        break errorLog;
                     }
                  }

                  logger.error(MESSAGES[26] + taskRun.getTask().getTaskType() + MESSAGES[11]);
               }

               // A failed re-submission ends the run in state -1 with cleanup, noted at WARN
               // level.
               this.failTaskRun(taskRun, task, true, -1, Level.WARN, MESSAGES[28]);
            }
         }

         if (shortCircuit) {
            break;
         }
      }

      return numRecovered;
   }

   /**
    * New work is allowed only when neither the shutdown flag nor the external switch blocks it.
    * startTask, enqueueTaskRun and getThrottleUsage all consult this check.
    */
   private boolean canAcceptTasks() {
      return !this.shuttingDown && this.isAcceptingTasks();
   }

   public void setAcceptingTasks(boolean isAcceptingTasks) {
      this.acceptingTasks.set(isAcceptingTasks);
   }

   public boolean isAcceptingTasks() {
      return this.acceptingTasks.get();
   }

   // Decodes an obfuscated message; blank input gives its blank result.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      if (chars.length == 0) return "";
      int index = 0;
      // The do-while body runs before its test, so the empty-input return above is what keeps it
      // from reading position 0 of an empty array.
      do {
         int key;
         // Each character is XORed with one of five keys, chosen by its position modulo 5, and the
         // result is interned so that equal texts share one String.
         switch (index % 5) {
            case 0:
               key = 27;
               break;
            case 1:
               key = 72;
               break;
            case 2:
               key = 87;
               break;
            case 3:
               key = 30;
               break;
            default:
               key = 61;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
         index++;
      } while (index < chars.length);
      return new String(chars).intern();
   }

   static {
      // Runs once when the class is loaded. It fills the 175-entry table through decode, before
      // getInstance can build a scheduler that reads it.
      String[] strings = new String[175];
      for (int index = 0; index < strings.length; index++) {
         strings[index] = decode("");
      }
      MESSAGES = strings;
   }
}

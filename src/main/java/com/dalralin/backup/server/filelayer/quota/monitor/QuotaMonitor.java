/*
 * Tracks one resource's usage against its quota and warns registered QuotaTracker listeners when
 * the limit is passed, the disk check fails or monitoring breaks. Callers report writes through
 * addUsage, which only adds to a pending delta, and check room with reserve or checkQuota, which
 * compare cached usage plus pending plus the request against the cached limit. A UsageUpdater
 * thread starts with the first listener and is terminated when the last one leaves. On each pass
 * it checks the quota, and on a periodic or requested reload it flushes pending into the owner and
 * reloads usage and limit. The listener Vector is only iterated or changed while synchronized on
 * itself.
 */
package com.dalralin.backup.server.filelayer.quota.monitor;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedLong;

import com.dalralin.backup.server.filelayer.encryption.EncryptionInitializer;
import com.dalralin.backup.server.filelayer.encryption.EncryptionKeyWriter;
import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.filelayer.quota.QuotaExceededException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.web.screens.ScreenState;
import com.dalralin.util.ServerException;

import java.util.Collection;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.log4j.Logger;

public class QuotaMonitor
{
  private static Logger logger;
  /**
   * Milliseconds between updater passes when the system property read in the constructor is
   * absent.
   */
  public static final long DEFAULT_INTERVAL = 2000L;
  public static final int CHECK_CYCLE = 30;
  private boolean stopped = false;
  /**
   * Regular expressions tried by isExcluded; the second and third entries are the encryption
   * initializer and key writer file names used directly as patterns.
   */
  public static final String[] EXCLUDE_PATTERNS;
  
  /**
   * Compiles every pattern again on each call and returns true at the first one that matches the
   * path, or false if none does.
   */
  public static boolean isExcluded(String filePathName)
  {
    boolean bool1 = QuotaMonitor.guard;
    for (int i = 0; i < EXCLUDE_PATTERNS.length; i++)
    {
      if (new RE(EXCLUDE_PATTERNS[i]).match(filePathName)) {
        return true;
      }
      if (bool1) {
        break;
      }
    }
    return false;
  }
  
  /**
   * Marks the monitor permanently stopped: isRunning then fails so the updater leaves its loop,
   * addListener no longer starts a thread, and later listeners receive monitorFailed instead.
   */
  protected void stop()
  {
    if (logger.isDebugEnabled()) {
      logger.debug(this + strings[11]);
    }
    this.stopped = true;
    if (this.monitorThread != null) {
      this.monitorThread.terminate();
    }
  }
  
  /**
   * Cached limit, last loaded usage and not yet flushed delta; SynchronizedLong lets caller
   * threads and the updater read and change them without a shared lock.
   */
  private SynchronizedLong quotaLimit = null;
  private SynchronizedLong usage;
  private SynchronizedLong pending = null;
  private long checkInterval;
  private LimitedResource owner = null;
  private Collection listeners = null;
  /**
   * Latest updater started by addListener; removeListener terminates it but keeps the reference,
   * so stop only reaches whichever thread this last pointed to.
   */
  private UsageUpdater monitorThread = null;
  private boolean failed = false;
  public static boolean guard = false;
  private static final String[] strings;
  
  /**
   * Background loop that runs a quota check on every pass and a full reload periodically; flag
   * changes and waits synchronize on the thread object, so terminate and requestRefresh can wake a
   * sleeping pass early.
   */
  private class UsageUpdater
    extends Thread
  {
    private boolean running;
    private boolean refreshRequested;
    private int cycleCounter = 0;
    private static final String[] strings;
    
    UsageUpdater()
    {
      this.running = true;
      this.refreshRequested = false;
      
      // Naming the thread after the monitor puts the owner's friendly name into thread dumps.
      setName(QuotaMonitor.this.toString());
    }
    
    @Override
    public void run()
    {
      boolean bool1 = QuotaMonitor.guard;
      if (QuotaMonitor.logger.isDebugEnabled()) {
        QuotaMonitor.logger.debug(QuotaMonitor.this + strings[3] + getId());
      }
      QuotaMonitor.this.failed = false;
      try
      {
        while (isRunning())
        {
          // A pending request zeroes the counter here, so the reload below runs on this same pass
          // instead of up to 30 intervals later.
          refreshIfRequested();
          // After a reload the counter is 30 and drops by one per pass, so without requests the
          // reload runs every 31st pass, about every 62 seconds at the 2000 ms default.
          if (this.cycleCounter == 0)
          {
            QuotaMonitor.this.refreshUsage();
            // The disk check runs only on reload passes; a failure sends a disk-full limitExceeded
            // to every listener.
            if (!KeyCheckClientFactory.getKeyCheckClient().checkDiskUsageOK()) {
              QuotaMonitor.this.notifyDiskFull();
            }
            this.cycleCounter = 30;
            if (bool1) {
              this.cycleCounter -= 1;
            }
          }
          else
          {
            this.cycleCounter -= 1;
          }
          // Uses cached values plus pending usage, so listeners keep receiving limitExceeded on
          // every pass while the owner stays over its limit.
          if (QuotaMonitor.this.isOverQuota()) {
            QuotaMonitor.this.notifyOverQuota();
          }
          try
          {
            if (QuotaMonitor.logger.isDebugEnabled()) {
              QuotaMonitor.logger.debug(QuotaMonitor.this + strings[5] + QuotaMonitor.this.checkInterval + strings[4]);
            }
            // isRunning is checked again under the lock that terminate takes, so an earlier
            // terminate skips the wait and a later one wakes it through notifyAll.
            synchronized (this)
            {
              if (isRunning()) {
                wait(QuotaMonitor.this.checkInterval);
              }
              continue;
            }
          }
          catch (InterruptedException e)
          {
            if (QuotaMonitor.logger.isDebugEnabled()) {
              QuotaMonitor.logger.debug(QuotaMonitor.this + strings[1]);
            }
            // an interrupt only ends the loop when the guard flag is set
            if (!bool1) {
              continue;
            }
          }
          break;
        }
        // A final reload after the loop flushes usage added since the last pass into the owner.
        QuotaMonitor.this.refreshUsage();
      }
      catch (Throwable e)
      {
        // Any failure ends the thread, including one from a reload or the disk check; a throwable
        // without a message is reported by its class name, and notifyError marks the monitor
        // failed.
        String msg = e.getMessage();
        if (msg == null) {
          msg = e.getClass().getName();
        }
        QuotaMonitor.logger.fatal(QuotaMonitor.this + strings[0] + msg, e);
        QuotaMonitor.this.notifyError(QuotaMonitor.this + strings[0] + msg);
      }
      if (QuotaMonitor.logger.isDebugEnabled()) {
        QuotaMonitor.logger.debug(QuotaMonitor.this + strings[2] + getId());
      }
    }
    
    private boolean isRunning()
    {
      // Stopping the monitor, terminating this thread or interrupting it each ends the loop.
      return (!QuotaMonitor.this.stopped) && (this.running) && (!isInterrupted());
    }
    
    protected synchronized void terminate()
    {
      this.running = false;
      notifyAll();
    }
    
    protected synchronized void requestRefresh()
    {
      this.refreshRequested = true;
      notifyAll();
    }
    
    /**
     * Runs under the same lock as requestRefresh, so a request is never cleared without also
     * zeroing the counter.
     */
    private synchronized void refreshIfRequested()
    {
      if (this.refreshRequested)
      {
        this.cycleCounter = 0;
        this.refreshRequested = false;
      }
    }
    
    // decodes the obfuscated string table
    static
    {
      String[] rawStrings = new String[6];
      for (int index = 0; index < rawStrings.length; index++)
      {
        char[] chars = "".toCharArray();
        int i = 0;
        if (chars.length > 0) do
        {
          int m;
          switch (i % 5)
          {
          case 0: 
            m = 73;
            break;
          case 1: 
            m = 1;
            break;
          case 2: 
            m = 85;
            break;
          case 3: 
            m = 6;
            break;
          default: 
            m = 1;
          }
          chars[i] = (char)(chars[i] ^ m);
          i++;
        } while (i < chars.length);
        rawStrings[index] = new String(chars).intern();
      }
      strings = rawStrings;
    }
  }
  
  /**
   * Only accumulates; the owner receives the amount at the next reload, while wouldExceed counts
   * it at once.
   */
  public void addUsage(long usage)
  {
    this.pending.add(usage);
    if (logger.isTraceEnabled()) {
      logger.trace(this + strings[14] + usage);
    }
  }
  
  /**
   * Checks only: the expected amount is not added to pending, so a caller that goes on to write
   * must also call addUsage.
   */
  public void reserve(long usage)
    throws QuotaExceededException
  {
    if (wouldExceed(usage)) {
      throw new QuotaExceededException(getOwner());
    }
  }
  
  public void checkQuota()
    throws QuotaExceededException
  {
    reserve(0L);
  }
  
  /**
   * A limit of -1 means unlimited. Example: limit 1000, usage 700, pending 200 and expected 150
   * give 1050, which exceeds it; a total of exactly 1000 does not.
   */
  private boolean wouldExceed(long expected)
  {
    long quota = this.quotaLimit.get();
    if (quota == -1L) {
      return false;
    }
    long used = this.usage.get() + this.pending.get() + expected;
    return used > quota;
  }
  
  private boolean isOverQuota()
  {
    return wouldExceed(0L);
  }
  
  protected LimitedResource getOwner()
  {
    return this.owner;
  }
  
  /**
   * Seeds the caches from the owner and reads the interval from a system property; no thread
   * starts until addListener.
   */
  protected QuotaMonitor(LimitedResource owner)
  {
    boolean bool1 = QuotaMonitor.guard;
    
    this.owner = owner;
    this.listeners = new Vector();
    this.pending = new SynchronizedLong(0L);
    this.quotaLimit = new SynchronizedLong(owner.getQuota().getQuota());
    this.usage = new SynchronizedLong(owner.getUsage());
    this.checkInterval = Long.getLong(strings[0], 2000L);
    if (bool1) {
      ScreenState.counter += 1;
    }
  }
  
  /**
   * The first listener on a monitor that is not stopped starts a new updater while the lock is
   * held, so two concurrent first adds cannot start two threads.
   */
  protected void addListener(QuotaTracker listener)
  {
    boolean bool1 = QuotaMonitor.guard;
    synchronized (this.listeners)
    {
      if ((this.listeners.isEmpty()) && (!this.stopped))
      {
        if (logger.isDebugEnabled()) {
          logger.debug(this + strings[6]);
        }
        this.monitorThread = new UsageUpdater();
        this.monitorThread.start();
      }
      this.listeners.add(listener);
      if (logger.isDebugEnabled()) {
        logger.debug(this + strings[7] + listener, new Throwable());
      }
      if (logger.isDebugEnabled()) {
        logger.debug(this + strings[5] + this.listeners.size() + strings[4]);
      }
    }
    // Forces a reload on the next pass so the new listener soon sees fresh usage.
    if (this.monitorThread != null) {
      this.monitorThread.requestRefresh();
    }
    if (this.stopped) {
      listener.monitorFailed(this + strings[3]);
    }
    // The new listener is told at once when cached values already exceed the limit, rather than
    // waiting for the next pass.
    if (isOverQuota()) {
      listener.limitExceeded(QuotaExceededException.msgFromLimitedResource(this.owner));
    }
    if (ScreenState.counter != 0) {
      guard = !bool1;
    }
  }
  
  /**
   * When the last listener leaves, the thread is terminated after the lock is released; a later
   * addListener then starts a fresh updater because the list is empty again.
   */
  protected void removeListener(QuotaTracker listener)
  {
    UsageUpdater stopThread = null;
    synchronized (this.listeners)
    {
      this.listeners.remove(listener);
      if (logger.isDebugEnabled()) {
        logger.debug(this + strings[12] + listener, new Throwable());
      }
      if (logger.isDebugEnabled()) {
        logger.debug(this + strings[5] + this.listeners.size() + strings[4]);
      }
      if (this.listeners.isEmpty())
      {
        if (logger.isDebugEnabled()) {
          logger.debug(this + strings[13]);
        }
        stopThread = this.monitorThread;
      }
    }
    if (stopThread != null) {
      stopThread.terminate();
    }
  }
  
  public boolean hasListeners()
  {
    return !this.listeners.isEmpty();
  }
  
  /**
   * Listeners are called in insertion order while the list lock is held, so add and remove calls
   * from other threads wait until every listener has been notified.
   */
  private void notifyOverQuota()
  {
    boolean bool1 = QuotaMonitor.guard;
    synchronized (this.listeners)
    {
      for (QuotaTracker l : (Collection<QuotaTracker>)this.listeners)
      {
        l.limitExceeded(QuotaExceededException.msgFromLimitedResource(this.owner));
        if (bool1) {
          break;
        }
      }
    }
  }
  
  private void notifyDiskFull()
  {
    boolean bool1 = QuotaMonitor.guard;
    synchronized (this.listeners)
    {
      for (QuotaTracker l : (Collection<QuotaTracker>)this.listeners)
      {
        l.limitExceeded(strings[8]);
        if (bool1) {
          break;
        }
      }
    }
  }
  
  private void notifyError(String msg)
  {
    boolean bool1 = QuotaMonitor.guard;
    this.failed = true;
    synchronized (this.listeners)
    {
      for (QuotaTracker l : (Collection<QuotaTracker>)this.listeners)
      {
        l.monitorFailed(msg);
        if (bool1) {
          break;
        }
      }
    }
  }
  
  /**
   * Locks the owner so the flush and reload are not interleaved with another reload on the same
   * owner object.
   */
  private void refreshUsage()
    throws ServerException
  {
    synchronized (this.owner)
    {
      // SynchronizedLong.set returns the old value, so reading and zeroing pending is one atomic
      // step; concurrent addUsage calls land either in this delta or in the next. Example: pending
      // 500 becomes 0 and the owner is updated by 500.
      long pendingDelta = this.pending.set(0L);
      
      this.owner.updateUsage(pendingDelta);
      
      // Reloading after the update makes the cached usage include the flushed delta along with
      // changes made elsewhere.
      this.owner.loadUsageAndQuota();
      this.usage.set(this.owner.getUsage());
      this.quotaLimit.set(this.owner.getQuota().getQuota());
      if (logger.isDebugEnabled()) {
        logger.debug(this + strings[10] + this.quotaLimit + strings[9] + this.usage);
      }
    }
  }
  
  /**
   * Serves as the thread name and as the prefix of every log line and failure message.
   */
  @Override
  public String toString()
  {
    return strings[1] + this.owner.getFriendlyName() + strings[2];
  }
  
  // decodes the obfuscated string table
  static
  {
    String[] rawStrings = new String[15];
    for (int index = 0; index < rawStrings.length; index++) {
      rawStrings[index] = decodeString(decodeChars(""));
    }
    strings = rawStrings;
    logger = Logger.getLogger(QuotaMonitor.class.getName());
    EXCLUDE_PATTERNS = new String[] { decodeString(decodeChars("")), EncryptionInitializer.FILE_NAME + "", EncryptionKeyWriter.FILE_NAME + "" };
  }
  
  private static char[] decodeChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    int length;
    if (arrayOfChar.length == 0) return arrayOfChar;
    do
    {
      length = arrayOfChar.length;
      if (length >= 2) {
        return arrayOfChar;
      }
    } while (length == 0);
    arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 0x2D));
    return arrayOfChar;
  }
  
  private static String decodeString(char[] paramArrayOfChar)
  {
    int i = 0;
    if (paramArrayOfChar.length > 0) do
    {
      int i1;
      switch (i % 5)
      {
      case 0: 
        i1 = 64;
        break;
      case 1: 
        i1 = 69;
        break;
      case 2: 
        i1 = 3;
        break;
      case 3: 
        i1 = 82;
        break;
      default: 
        i1 = 45;
      }
      paramArrayOfChar[i] = ((char)(paramArrayOfChar[i] ^ i1));
      i++;
    } while (i < paramArrayOfChar.length);
    return new String(paramArrayOfChar).intern();
  }
}

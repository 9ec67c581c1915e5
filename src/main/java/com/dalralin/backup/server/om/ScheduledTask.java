/*
 * Wraps a stored schedule that links a host, a task and a recurrence, and turns it into display
 * text, next-run times and export formats. The last finished run is fetched through the peer
 * client on first request and cached in lastTaskRun until refresh() clears it. The recurrence type
 * and task type are also filled in lazily, from the recurrence frequency and the task name, the
 * first time their string forms are asked for. As an Option, each schedule shows as its ID (value)
 * and its name (label).
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.util.recurrenceUtil.RecurrenceUtil;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import edu.columbia.cpl.DayAndPosition;
import edu.columbia.cpl.Recurrence;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScheduledTask extends BaseScheduledTask implements Option
{
  private static final long serialVersionUID = 1L;

  private static Logger logger = Logger.getLogger(ScheduledTask.class.getName());
  /**
   * Null means the run is not loaded yet or the peer found none, so a schedule with no finished
   * run is queried again on each call.
   */
  TaskRun lastTaskRun = null;

  protected ScheduledTask(UUID scheduledID)
  {
    super(scheduledID);
    init();
  }

  public ScheduledTask(String scheduledTaskName, Host enclosingHost, Task task, Recurrence recurrence, int taskType)
  {
    super(scheduledTaskName, enclosingHost, task, recurrence, taskType);
  }

  public ScheduledTask(String scheduledTaskName, Host enclosingHost, Task task, Recurrence recurrence, boolean enabled)
  {
    super(scheduledTaskName, enclosingHost, task, recurrence, enabled);
  }

  private void init()
  {
  }

  /**
   * Asks the peer client for the last ended run of this schedule only while the cache is empty. A
   * not-found result returns null, and other OMExceptions are rethrown with a lookup message.
   */
  public TaskRun getLastTaskRun()
    throws OMException
  {
    if (this.lastTaskRun == null) {
      try {
        this.lastTaskRun = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetLastEndedByScheduledTask(this);
      }
      catch (OMException e) {
        throw new OMException(lookupStrings[16], e);
      }
      catch (OMNotFoundException e)
      {
        this.lastTaskRun = null;
      }
    }
    return this.lastTaskRun;
  }

  /**
   * Codes 0 through 7 each map to a fixed lookup string. Any other code, such as 9, returns
   * lookupStrings[8] with "9" appended.
   */
  public static String frequencyToString(int code)
  {
    switch (code) {
    case 0:
      return lookupStrings[7];
    case 1:
      return lookupStrings[14];
    case 2:
      return lookupStrings[6];
    case 3:
      return lookupStrings[12];
    case 4:
      return lookupStrings[13];
    case 5:
      return lookupStrings[9];
    case 6:
      return lookupStrings[10];
    case 7:
      return lookupStrings[11];
    }
    return lookupStrings[8] + code;
  }

  public String getRecurrenceTypeAsString()
  {
    // A recurrence type of -1 means not yet derived, so it is copied once from the recurrence
    // frequency and then reused.
    if (getRecurrenceType() == -1) {
      setRecurrenceType(getRecurrence().getFrequency());
    }
    return frequencyToString(getRecurrenceType());
  }

  public String getTaskName()
  {
    String result = lookupStrings[15];
    try {
      // The task type is cached from the task's name. If getTask throws, lookupStrings[15] is
      // returned and nothing is cached.
      if (getTaskType() == null)
      {
        setTaskType(getTask().getTaskName());
      }
      result = getTaskType();
    }
    catch (OMException e) {
    }
    return result;
  }

  public Date getNextRunTime()
  {
    Date result = null;
    if (this.recurrence != null) {
      try {
        // Asks the recurrence for its candidate start relative to the current time. No recurrence,
        // or a NullPointerException during the computation, yields null.
        result = this.recurrence.getCandidateStartTime(Calendar.getInstance(), true, false).getTime();
      }
      catch (NullPointerException e)
      {
      }
    }
    return result;
  }

  public void refresh()
  {
    // Clearing the cache makes the next getLastTaskRun call query the peer again.
    this.lastTaskRun = null;
  }

  public static Recurrence createDefaultWeeklyRecurrence(int dayOfWeek)
  {
    // Anchored at RecurrenceUtil.EPOCH with RecurrenceUtil.DURATION, with frequency code 4 and an
    // interval of 1.
    Recurrence r = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
    r.setFrequency(4);
    r.setInterval(1);

    // Position 0 is passed with the day, and the run time is fixed at hour 0, minute 0.
    DayAndPosition c = new DayAndPosition(dayOfWeek, 0);

    r.setByDay(new DayAndPosition[] { c });
    r.setByHour(new int[] { 0 });
    r.setByMinute(new int[] { 0 });

    return r;
  }

  public static Recurrence createDefaultWeeklyRecurrence()
  {
    // Day value 1 is used when no day is given.
    return createDefaultWeeklyRecurrence(1);
  }

  public String getValue()
  {
    return getScheduledTaskID().toString();
  }

  public String getLabel()
  {
    return getScheduledTaskName();
  }

  public Task getClonedTask()
    throws OMException
  {
    Task origTask = getTask();
    try
    {
      // Callers get their own copy, so changing it leaves the stored task untouched. A task that
      // refuses cloning raises an OMException naming its class.
      return (Task)origTask.clone();
    } catch (CloneNotSupportedException e) {
      throw new OMException(lookupStrings[17] + origTask.getClass().getName());
    }
  }

  public Object[] toArray()
  {
    // Order: ID, enabled, name, host ID (or an empty string without a host), the raw
    // recurrenceType field (which may still be -1), then task type.
    return new Object[] { getScheduledTaskID().toString(), new Boolean(isEnabled()), 
      getScheduledTaskName(), getHost() != null ? getHost().getHostID().toString() : "", 
      new Integer(this.recurrenceType), this.taskType };
  }

  public Map toMapForApi()
  {
    Map m = new HashMap();
    // Holds the same six values as toArray, keyed by lookup strings instead of by position.
    m.put(lookupStrings[0], getScheduledTaskID().toString());
    m.put(lookupStrings[4], new Boolean(isEnabled()));
    m.put(lookupStrings[5], getScheduledTaskName());
    m.put(lookupStrings[1], getHost() != null ? getHost().getHostID().toString() : "");
    m.put(lookupStrings[2], new Integer(this.recurrenceType));
    m.put(lookupStrings[3], this.taskType);
    return m;
  }

  private static final String[] lookupStrings = {
    unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
    unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
    unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask("") };

  // Strings are stored XOR-masked with a five-value key cycled by character position.
  private static String unmask(String masked)
  {
    char[] unmasked = masked.toCharArray();
    for (int j = 0; j < unmasked.length; j++) {
      int mask;
      // For example, index 7 gives 7 % 5 = 2, so that character is XORed with 47. Applying the
      // same key twice restores the input.
      switch (j % 5) {
      case 0:
        mask = 18;
        break;
      case 1:
        mask = 81;
        break;
      case 2:
        mask = 47;
        break;
      case 3:
        mask = 63;
        break;
      default:
        mask = 56;
      }

      unmasked[j] = (char)(unmasked[j] ^ mask);
    }
    return new String(unmasked).intern();
  }
}

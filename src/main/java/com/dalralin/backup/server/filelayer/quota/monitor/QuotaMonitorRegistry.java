/*
 * Shares one QuotaMonitor per resource, keyed by the owner's identifier inside one of three maps
 * chosen by the owner's type string. acquire creates the monitor on first use and registers the
 * listener, and release unregisters it and drops the monitor from its map once no listeners
 * remain. For an unknown type, acquire returns null and release only removes the listener.
 * shutdown stops every mapped monitor.
 */
package com.dalralin.backup.server.filelayer.quota.monitor;

import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.Volume;

import java.util.Collection;
import java.util.HashMap;

public class QuotaMonitorRegistry
{
  private static QuotaMonitorRegistry instance = null;
  /**
   * Identifier-to-monitor maps, one per recognised type string; each map is also the lock for its
   * own lookups and changes.
   */
  private HashMap monitorMapA = new HashMap();
  private HashMap monitorMapB = new HashMap();
  private HashMap monitorMapC = new HashMap();
  private static final String[] strings;
  
  private QuotaMonitorRegistry() {}
  
  /**
   * Lazily creates the single registry; synchronization stops two first callers from building two.
   */
  public static synchronized QuotaMonitorRegistry getInstance()
  {
    if (instance == null) {
      instance = new QuotaMonitorRegistry();
    }
    return instance;
  }
  
  public QuotaMonitor acquire(QuotaTracker listener, Set owner)
  {
    return acquire(listener, (LimitedResource)owner);
  }
  
  public QuotaMonitor acquire(QuotaTracker listener, Host owner)
  {
    return acquire(listener, (LimitedResource)owner);
  }
  
  public QuotaMonitor acquire(QuotaTracker listener, Volume owner)
  {
    return acquire(listener, (LimitedResource)owner);
  }
  
  /**
   * The typed overloads funnel here. Holding the map lock across lookup, creation and addListener
   * stops two callers creating duplicate monitors for one owner and stops a release removing the
   * monitor in between.
   */
  private QuotaMonitor acquire(QuotaTracker listener, LimitedResource owner)
  {
    HashMap map = mapFor(owner);
    if (map == null) {
      return null;
    }
    synchronized (map)
    {
      QuotaMonitor monitor = (QuotaMonitor)map.get(owner.getIdentifier());
      if (monitor == null)
      {
        monitor = new QuotaMonitor(owner);
        map.put(owner.getIdentifier(), monitor);
      }
      monitor.addListener(listener);
      return monitor;
    }
  }
  
  /**
   * Returns null for any type that matches none of the three strings.
   */
  private HashMap mapForType(String type)
  {
    if (type.equals(strings[0])) {
      return this.monitorMapA;
    }
    if (type.equals(strings[2])) {
      return this.monitorMapB;
    }
    if (type.equals(strings[1])) {
      return this.monitorMapC;
    }
    return null;
  }
  
  private HashMap mapFor(LimitedResource owner)
  {
    return mapForType(owner.getType());
  }
  
  /**
   * A null listener is ignored. Once a monitor loses its last listener it is removed from the map,
   * and its thread has already been terminated by removeListener, so the next acquire builds a new
   * monitor.
   */
  public void release(QuotaTracker listener, QuotaMonitor monitor)
  {
    if (listener == null) {
      return;
    }
    LimitedResource owner = monitor.getOwner();
    HashMap map = mapFor(owner);
    if (map == null)
    {
      monitor.removeListener(listener);
      return;
    }
    synchronized (map)
    {
      monitor.removeListener(listener);
      if (!monitor.hasListeners()) {
        map.remove(owner.getIdentifier());
      }
    }
  }
  
  private void stopAll()
  {
    stopMonitors(this.monitorMapA);
    stopMonitors(this.monitorMapB);
    stopMonitors(this.monitorMapC);
  }
  
  /**
   * Stopped monitors stay in their maps, so a later acquire for the same owner gets a stopped
   * monitor that immediately reports monitorFailed.
   */
  private void stopMonitors(HashMap monitors)
  {
    boolean bool1 = QuotaMonitor.guard;
    synchronized (monitors)
    {
      for (QuotaMonitor monitor : (Collection<QuotaMonitor>)monitors.values())
      {
        monitor.stop();
        if (bool1) {
          break;
        }
      }
    }
  }
  
  /**
   * Creates the registry if it does not yet exist, then stops every monitor in all three maps.
   */
  public static void shutdown()
  {
    QuotaMonitorRegistry registry = getInstance();
    registry.stopAll();
  }
  
  // decodes the obfuscated string table
  static
  {
    String[] rawStrings = new String[3];
    for (int index = 0; index < rawStrings.length; index++)
    {
      char[] chars = "".toCharArray();
      int i = 0;
      if (chars.length > 0) do
      {
        int j;
        switch (i % 5)
        {
        case 0: 
          j = 42;
          break;
        case 1: 
          j = 26;
          break;
        case 2: 
          j = 58;
          break;
        case 3: 
          j = 121;
          break;
        default: 
          j = 106;
        }
        chars[i] = (char)(chars[i] ^ j);
        i++;
      } while (i < chars.length);
      rawStrings[index] = new String(chars).intern();
    }
    strings = rawStrings;
  }
}

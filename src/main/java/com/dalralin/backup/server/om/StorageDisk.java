/*
 * Represents a storage path with a Quota limit and tracked disk usage, and provides display
 * strings for usage, limit and utilization. Within LimitedResource, the path serves as identifier
 * and as the basis of equality. Usage and limit are loaded through the storage-disk peer client.
 * Free space comes from a native volume that is opened on first use and cached. Disk details can
 * also be fetched from a worker server client.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.util.DiskUtil;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import org.apache.commons.lang.StringEscapeUtils;

public class StorageDisk extends BaseStorageDisk
  implements Option, LimitedResource
{
  private static final long serialVersionUID = 1L;
  public static final String LIMITED_RESOURCE_TYPE = unmask("");
  /**
   * Transient, so it is not serialized and is reopened on demand by getNativeDisk after
   * deserialization.
   */
  private transient NativeDisk vol;

  protected StorageDisk(UUID storageDiskID)
  {
    super(storageDiskID);
  }

  public StorageDisk(String path)
  {
    super(path);
  }

  public StorageDisk(String path, Quota limit)
  {
    super(path, limit);
  }

  public String getDiskUsageString()
  {
    return Quota.getFriendlyDiskString(this.diskUsage);
  }

  public String getLimitString()
  {
    // An unlimited limit shows a fixed lookup string instead of a size.
    if (this.limit.isUnlimited()) {
      return lookupStrings[2];
    }
    return this.limit.getFriendlyDiskString();
  }

  public String getUtilizationString()
  {
    DiskUtil du = new DiskUtil();
    // An unlimited limit shows a fixed string, and otherwise DiskUtil formats the usage against
    // the quota size.
    if (this.limit.isUnlimited()) {
      return lookupStrings[1];
    }
    return du.getUtilizationString(this.limit.getQuota(), this.diskUsage);
  }

  public double getUtilization() {
    DiskUtil du = new DiskUtil();
    // Returns -1.0 for an unlimited limit, otherwise the DiskUtil ratio of usage to quota.
    if (this.limit.isUnlimited()) {
      return -1.0D;
    }
    return du.getUtilization(this.limit.getQuota(), this.diskUsage);
  }

  public String getEscapedPath() {
    // Escapes the path for use inside a JavaScript string literal.
    return StringEscapeUtils.escapeJavaScript(this.path);
  }

  public String getValue()
  {
    return this.storageDiskID.toString();
  }

  public String getLabel()
  {
    return this.path;
  }

  public Quota getQuota()
  {
    return getLimit();
  }

  public long getUsage()
  {
    return getDiskUsage();
  }

  public void loadUsageAndQuota()
    throws ServerException
  {
    // The peer returns a loaded copy, and both its usage and its limit are copied onto this
    // object.
    StorageDisk other = PeerClientFactory.getPeerClientFactory().getStorageDiskPeerClient().doLoadUsageAndQuota(this);
    setDiskUsage(other.getDiskUsage());
    setLimit(other.getLimit());
  }

  public void updateUsage(long change)
    throws ServerException
  {
    // A zero change sends nothing. The local usage is adjusted only after the peer accepts the
    // delta.
    if (change != 0L) {
      PeerClientFactory.getPeerClientFactory().getStorageDiskPeerClient().doChangeUsage(this, change);
      setDiskUsage(this.diskUsage + change);
    }
  }

  public String getType()
  {
    return LIMITED_RESOURCE_TYPE;
  }

  public Object getIdentifier()
  {
    return getPath();
  }

  public String getFriendlyName()
  {
    return getType() + lookupStrings[0] + getPath() + "";
  }

  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (!(obj instanceof StorageDisk)) return false;
    StorageDisk s = (StorageDisk)obj;
    // Only the path is compared, so two records with different IDs but the same path are equal.
    // hashCode follows the same rule.
    if (!getPath().equals(s.getPath())) return false;
    return true;
  }

  public int hashCode() {
    return getPath().hashCode();
  }

  private static final String[] lookupStrings = { unmask(""), unmask(""), unmask("") };

  // Strings are stored XOR-masked with a five-value key cycled by character position.
  private static String unmask(String masked)
  {
    char[] unmasked = masked.toCharArray();
    for (int j = 0; j < unmasked.length; j++) {
      int mask;
      switch (j % 5) {
      case 0:
        mask = 103;
        break;
      case 1:
        mask = 118;
        break;
      case 2:
        mask = 2;
        break;
      case 3:
        mask = 7;
        break;
      default:
        mask = 76;
      }

      unmasked[j] = (char)(unmasked[j] ^ mask);
    }
    return new String(unmasked).intern();
  }

  public NativeDisk getNativeDisk() throws OMException
  {
    // Both native errors are wrapped in OMException. A failed open leaves vol null, so the next
    // call tries again.
    if (this.vol == null) {
      try {
        this.vol = NativeDisk.getVolume(getPath());
      } catch (NativeException e) {
        throw new OMException(e);
      } catch (VolumeNotFoundException e) {
        throw new OMException(e);
      }
    }
    return this.vol;
  }

  public NativeDiskInfo getNativeDiskInfo(WorkerServerClient client)
  {
    NativeDiskInfo ndi = null;
    try {
      // Any exception yields a default NativeDiskInfo, so callers cannot tell a failed lookup from
      // a real empty result.
      ndi = client.getNativeDiskInfo(getPath());
    } catch (Exception e) {
      ndi = new NativeDiskInfo();
    }
    return ndi;
  }

  public long getFreeSpace() throws OMException {
    // Opens the native volume on first use, which can throw OMException.
    return getNativeDisk().getFreeBytes();
  }
}

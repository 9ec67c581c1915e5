/*
 * Models a host's set and implements LimitedResource by reporting its disk usage against a fresh
 * Quota(-1). Usage is read through the set peer client by loadUsageAndQuota, and updateUsage
 * pushes a delta there before adjusting the local field. Two static helpers fetch free-space
 * thresholds from the control server and fall back to fixed values when that call fails. Equality
 * and hashing depend on both the set ID and the host.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.Option;

public class Set extends BaseSet
  implements Option, LimitedResource
{
  private static final long serialVersionUID = 1L;
  public static final String SET_LABEL = unmask("");
  public static final String LIMITED_RESOURCE_TYPE = unmask("");
  public static final String ENCRYPTION_TYPE_NONE_STRING = unmask("");
  public static final String ENCRYPTION_TYPE_BLOWFISH_STRING = unmask("");
  public static final String DISK_USAGE_UNKNOWN_STRING = unmask("");

  public static double getMinMaxFreeSpace() {
    try {
      // A ServerException is swallowed here and 0.0 is returned instead.
      return ControlServerClientFactory.getControlServerClient().getMinMaxFreeSpace();
    } catch (ServerException e) {
    }
    return 0.0D;
  }

  public static double getDefaultMaxFreeSpace()
  {
    try {
      // The fallback on a ServerException is 0.05.
      return ControlServerClientFactory.getControlServerClient().getDefaultMaxFreeSpace();
    } catch (ServerException e) {
    }
    return 0.05D;
  }

  protected Set(long id) {
    super(id);
    init();
  }

  public Set(Host host, int compressionLevel, int encryptionType, int compressionType, int maxStorageDevices)
  {
    super(host, compressionLevel, encryptionType, compressionType, maxStorageDevices);
  }

  private void init() { }

  public boolean isUnlimitedFreeSpace() {
    // A maxFreeSpace of exactly -1.0 marks no limit.
    return this.maxFreeSpace == -1.0D;
  }

  public boolean isTheActiveSet()
  {
    // Dereferences host, so this needs a host to be set.
    if (this.host.getActiveSetID() == this.setID) {
      return true;
    }
    return false;
  }

  public int getIncrementalCount() throws OMException
  {
    int totalIncrementals = 0;
    try {
      // Requests a page of one record from offset 0 and reads only the total count. A not-found
      // result counts as 0, while other OMExceptions propagate.
      totalIncrementals = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
        .doGetAllSet(this, 0, 1).getTotalRecordsAvailable();
    } catch (OMNotFoundException e) {
      totalIncrementals = 0;
    }
    return totalIncrementals;
  }

  public String getDiskUsageString()
  {
    // A disk usage of -1 means unknown and shows the fixed unknown string.
    if (this.diskUsage != -1L) {
      return Quota.getFriendlyDiskString(this.diskUsage);
    }
    return DISK_USAGE_UNKNOWN_STRING;
  }

  public String getEncryptionTypeString() {
    // Only code 1 gets the Blowfish label, but isUsingEncryption treats any non-zero code as
    // encrypted.
    if (this.encryptionType == 1) {
      return ENCRYPTION_TYPE_BLOWFISH_STRING;
    }
    return ENCRYPTION_TYPE_NONE_STRING;
  }

  public boolean isUsingEncryption() {
    return this.encryptionType != 0;
  }

  public boolean isUsingCompression() {
    return this.compressionType != 0;
  }

  public String getValue()
  {
    return Long.toString(this.setID);
  }

  public String getLabel()
  {
    return LIMITED_RESOURCE_TYPE + Long.toString(this.setID);
  }

  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (!(obj instanceof Set)) return false;
    Set set = (Set)obj;
    if (set.getSetID() != getSetID()) return false;
    // Calls getHost() on this object without a null check, so a set with no host cannot be
    // compared.
    if (!getHost().equals(set.getHost())) return false;
    return true;
  }

  public int hashCode() {
    // The set ID and the host hash are added as longs before hashing. For example, ID 5 with host
    // hash 10 gives Long 15, whose hash is 15. Equal sets share both values, so their hashes
    // match.
    return new Long(getSetID() + getHost().hashCode()).hashCode();
  }

  public long getUsage()
  {
    return getDiskUsage();
  }

  public Quota getQuota()
  {
    // No stored quota is kept: a new Quota(-1) is built on every call.
    return new Quota(-1L);
  }

  public void loadUsageAndQuota()
    throws ServerException
  {
    setDiskUsage(PeerClientFactory.getPeerClientFactory().getSetPeerClient().doLoadUsageAndQuota(this).getDiskUsage());
  }

  public void updateUsage(long change)
    throws ServerException
  {
    // A zero change skips the peer call. The local usage changes only after the peer call returns,
    // so a thrown ServerException leaves it untouched.
    if (change != 0L) {
      PeerClientFactory.getPeerClientFactory().getSetPeerClient().doChangeUsage(this, change);
      setDiskUsage(this.diskUsage + change);
    }
  }

  public String getType()
  {
    return LIMITED_RESOURCE_TYPE;
  }

  public Object getIdentifier()
  {
    // Takes the form "<setID> <hostID>", for example "3 " followed by the host UUID.
    return getSetID() + " " + getHost().getHostID().toString();
  }

  public String getFriendlyName()
  {
    return lookupStrings[2] + this.host.getHostName() + lookupStrings[1] + LIMITED_RESOURCE_TYPE + 
      lookupStrings[0] + getSetID() + "";
  }

  public Object[] toArray()
  {
    // Order: set ID, host ID, compression level, encryption type, disk usage, then the creation
    // time formatted with the shared date format.
    return new Object[] { 
      this.setID, this.host.getHostID().toString(), 
      this.compressionLevel, 
      this.encryptionType, 
      this.diskUsage, 
      DateFormats.getDateFormat().format(this.timeSetCreated) };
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
        mask = 76;
        break;
      case 1:
        mask = 24;
        break;
      case 2:
        mask = 65;
        break;
      case 3:
        mask = 78;
        break;
      default:
        mask = 54;
      }

      unmasked[j] = (char)(unmasked[j] ^ mask);
    }
    return new String(unmasked).intern();
  }
}

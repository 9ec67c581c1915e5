/*
 * Exposes RPC operations that create, change, read, list and delete MySQL instance records
 * attached to a host. Every public method first calls checkKeyEnabled and then sets this.host
 * before calling checkPermissions, because the permission check reads this.host and this.user. Add
 * methods take the host from loadHost. The other methods that work on one instance take it from
 * the stored instance. Mutating methods trim and validate their input, in some cases rerun
 * discovery through the control server, and then persist the instance through the peer client.
 * Socket type 1 holds a local socket path and type 2 a remote host and port, and setters meant for
 * one type reject the other. Failures from lower layers are rethrown as ServerException with
 * messages taken from the strings table.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class MySQLInstanceApi
  extends BaseApi
{
  /**
   * Message table read by index at each throw site; the static block fills all 25 entries before
   * any method can run.
   */
  private static final String[] strings;
  
  // Messages are kept encoded and decoded once when the class is loaded.
  static
  {
    String[] arrayOfString = new String[25];
    for (int i = 0; i < arrayOfString.length; i++) {
      arrayOfString[i] = decode(prepare(""));
    }
    strings = arrayOfString;
  }
  
  private static Logger logger = Logger.getLogger(MySQLInstanceApi.class.getName());
  public static String HANDLER_NAME = decode(prepare(""));
  
  /**
   * Builds a socket-type-1 instance with port -1, runs discovery on it, and saves it only if
   * discovery succeeds, then returns the new instance's UUID as a string.
   */
  public String addLocalMySQLInstance(String hostId, String socketPath, String mysqlUser, String mysqlPass, String description)
    throws ServerException
  {
    checkKeyEnabled();
    
    // Must come before checkPermissions, which reads the this.host field that loadHost sets.
    loadHost(hostId);
    checkPermissions();
    
    // Trimming happens before validation, so a description of only spaces, such as "   ", becomes
    // "" and is rejected as empty.
    description = description.trim();
    validateDescription(description);
    
    mysqlUser = mysqlUser.trim();
    validateMySQLUser(mysqlUser);
    
    mysqlPass = mysqlPass.trim();
    validateMySQLPass(mysqlPass);
    
    MYSQLInstance instance = new MYSQLInstance(this.host, socketPath, 1, -1, mysqlUser, mysqlPass, description);
    
    // Discovery runs before the save, so a failed or cancelled discovery task leaves nothing
    // stored.
    doMySQLDiscovery(instance);
    saveMySQLInstance(instance);
    
    return instance.getMysqlInstanceID().toString();
  }
  
  /**
   * Builds a socket-type-2 instance in which the remote host name sits in the same socket field
   * that local instances use for their path; setMySQLHost later reads it back through
   * getMysqlSocket.
   */
  public String addRemoteMySQLInstance(String hostId, String mysqlHost, Integer port, String mysqlUser, String mysqlPass, String description)
    throws ServerException
  {
    checkKeyEnabled();
    
    loadHost(hostId);
    checkPermissions();
    
    description = description.trim();
    validateDescription(description);
    mysqlHost = mysqlHost.trim();
    validateMySQLHost(mysqlHost);
    // The port is unboxed here and again when the instance is built, so a null port ends in a
    // NullPointerException.
    validatePortNumber(port);
    mysqlUser = mysqlUser.trim();
    validateMySQLUser(mysqlUser);
    mysqlPass = mysqlPass.trim();
    validateMySQLPass(mysqlPass);
    
    MYSQLInstance instance = new MYSQLInstance(this.host, mysqlHost, 2, port.intValue(), mysqlUser, mysqlPass, description);
    
    doMySQLDiscovery(instance);
    saveMySQLInstance(instance);
    
    return instance.getMysqlInstanceID().toString();
  }
  
  /**
   * Returns the peer client's doDelete result unchanged; no discovery runs for a delete.
   */
  public int deleteMySQLInstance(String mysqlInstanceId)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance instance = loadMySQLInstance(mysqlInstanceId);
    // The owning host comes from the stored record, not from caller input, so permission is
    // checked against the host the instance really belongs to.
    this.host = instance.getHost();
    checkPermissions();
    
    return PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doDelete(instance);
  }
  
  /**
   * Returns an empty string instead of the old value. A password that is empty after trimming is
   * accepted, since validateMySQLPass only limits the length.
   */
  public String setMySQLPass(String mysqlInstanceId, String mysqlPass)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance instance = loadMySQLInstance(mysqlInstanceId);
    this.host = instance.getHost();
    checkPermissions();
    
    mysqlPass = mysqlPass.trim();
    
    validateMySQLPass(mysqlPass);
    
    instance.setMysqlPass(mysqlPass);
    
    saveMySQLInstance(instance);
    
    return "";
  }
  
  public String setMySQLHost(String mysqlInstanceId, String mysqlHost)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance instance = loadMySQLInstance(mysqlInstanceId);
    this.host = instance.getHost();
    checkPermissions();
    
    // Only remote (type 2) instances have a host name; for socket-path instances the same field
    // holds a path, so they are rejected.
    if (instance.getSocketType() != 2)
    {
      throw new ServerException(strings[7]);
    }
    
    mysqlHost = mysqlHost.trim();
    validateMySQLHost(mysqlHost);
    
    // The previous value is captured before it is overwritten and is returned to the caller.
    String oldMysqlHost = instance.getMysqlSocket();
    instance.setMysqlSocket(mysqlHost);
    saveMySQLInstance(instance);
    
    return oldMysqlHost;
  }
  
  public String setMySQLSocketPath(String mysqlInstanceId, String socketPath)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance instance = loadMySQLInstance(mysqlInstanceId);
    this.host = instance.getHost();
    checkPermissions();
    
    // Only local (type 1) instances may have their socket path changed.
    if (instance.getSocketType() != 1)
    {
      throw new ServerException(strings[0]);
    }
    
    socketPath = socketPath.trim();
    
    validateSocketFilePath(socketPath);
    
    String oldSocketPath = instance.getMysqlSocket();
    instance.setMysqlSocket(socketPath);
    saveMySQLInstance(instance);
    
    return oldSocketPath;
  }
  
  public int setMySQLPort(String mysqlInstanceId, Integer port)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance instance = loadMySQLInstance(mysqlInstanceId);
    this.host = instance.getHost();
    checkPermissions();
    
    // Ports apply only to remote (type 2) instances.
    if (instance.getSocketType() != 2)
    {
      throw new ServerException(strings[19]);
    }
    
    validatePortNumber(port);
    
    int oldPort = instance.getMysqlPort();
    instance.setMysqlPort(port.intValue());
    saveMySQLInstance(instance);
    
    return oldPort;
  }
  
  public String setMySQLUser(String mysqlInstanceId, String mysqlUser)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance instance = loadMySQLInstance(mysqlInstanceId);
    this.host = instance.getHost();
    checkPermissions();
    
    validateMySQLUser(mysqlUser);
    
    String oldMysqlUser = instance.getMysqlUser();
    
    instance.setMysqlUser(mysqlUser);
    saveMySQLInstance(instance);
    
    return oldMysqlUser;
  }
  
  public String setDescription(String mysqlInstanceId, String description)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance instance = loadMySQLInstance(mysqlInstanceId);
    this.host = instance.getHost();
    checkPermissions();
    
    description = description.trim();
    
    validateDescription(description);
    
    String oldDescription = instance.getDescription();
    
    instance.setDescription(description);
    
    saveMySQLInstance(instance);
    
    return oldDescription;
  }
  
  /**
   * Stores the trimmed directory, sets the override flag when it is non-empty, and then reruns
   * discovery before saving. For example, " /data " becomes "/data" with the override on, while "
   * " becomes "" with the override off. If discovery fails, the save is skipped and the stored
   * record keeps its old values.
   */
  public String setCustomMySQLDataDirectory(String mysqlInstanceId, String dataDir)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance instance = loadMySQLInstance(mysqlInstanceId);
    this.host = instance.getHost();
    checkPermissions();
    
    dataDir = dataDir.trim();
    
    String oldDataDir = instance.getMysqlDataDir();
    
    instance.setMysqlDataDir(dataDir);
    if (dataDir.length() > 0)
    {
      instance.setUserOverrideMySQLDataDir(true);
    }
    else
    {
      instance.setUserOverrideMySQLDataDir(false);
    }
    doMySQLDiscovery(instance);
    
    saveMySQLInstance(instance);
    
    return oldDataDir;
  }
  
  /**
   * Follows the same pattern as setCustomMySQLDataDirectory for the InnoDB data directory: an
   * empty value clears the override, and discovery must succeed before the save.
   */
  public String setCustomInnoDBDataDirectory(String mysqlInstanceId, String innoDataDir)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance instance = loadMySQLInstance(mysqlInstanceId);
    this.host = instance.getHost();
    checkPermissions();
    
    innoDataDir = innoDataDir.trim();
    
    String oldInnoDataDir = instance.getInnoDataDir();
    
    instance.setInnoDataDir(innoDataDir);
    if (innoDataDir.length() > 0)
    {
      instance.setUserOverrideInnoDBDataDir(true);
    }
    else
    {
      instance.setUserOverrideInnoDBDataDir(false);
    }
    doMySQLDiscovery(instance);
    
    saveMySQLInstance(instance);
    
    return oldInnoDataDir;
  }
  
  /**
   * Follows the same pattern for the InnoDB log directory: a non-empty trimmed value sets the
   * override flag, an empty one clears it, and discovery gates the save.
   */
  public String setCustomInnoDBLogDirectory(String mysqlInstanceId, String innoLogDir)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance instance = loadMySQLInstance(mysqlInstanceId);
    this.host = instance.getHost();
    checkPermissions();
    
    innoLogDir = innoLogDir.trim();
    
    String oldInnoLogDir = instance.getInnoLogDir();
    
    instance.setInnoLogDir(innoLogDir);
    if (innoLogDir.length() > 0)
    {
      instance.setUserOverrideInnoDBLogDir(true);
    }
    else
    {
      instance.setUserOverrideInnoDBLogDir(false);
    }
    doMySQLDiscovery(instance);
    
    saveMySQLInstance(instance);
    
    return oldInnoLogDir;
  }
  
  public Object[] getMySQLInstance(String mysqlInstanceId)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance instance = loadMySQLInstance(mysqlInstanceId);
    this.host = instance.getHost();
    checkPermissions();
    // The array layout is whatever MYSQLInstance.toArray produces.
    return instance.toArray();
  }
  
  /**
   * Collects the UUID strings of the instances that the peer client returns for the host, passing
   * 0 and Integer.MAX_VALUE as the range arguments.
   */
  public Object[] getMySQLInstanceIds(String hostId)
    throws ServerException
  {
    int flag = BaseApi.controlFlag;
    checkKeyEnabled();
    
    loadHost(hostId);
    checkPermissions();
    
    Object ids = new ArrayList();
    try
    {
      Iterator it = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetAllHost(this.host, 0, 2147483647).iterator();
      do
      {
        if (!it.hasNext()) {
          break;
        }
        MYSQLInstance instance = (MYSQLInstance)it.next();
        ((List)ids).add(instance.getMysqlInstanceID().toString());
      } while (flag == 0);
    }
    catch (OMException e)
    {
      // A general lookup failure appends the exception's message, while a not-found result uses a
      // fixed message.
      throw new ServerException(strings[17] + getMessage(e), e);
    }
    catch (OMNotFoundException e)
    {
      throw new ServerException(strings[18], e);
    }
    return ((List)ids).toArray();
  }
  
  /**
   * Asks the key-check client whether the module is enabled. A disabled module and a KeyException
   * raised during the check produce different messages.
   */
  protected void checkKeyEnabled()
    throws ServerException
  {
    try
    {
      if (!KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883050L)) {
        throw new ServerException(strings[23]);
      }
    }
    catch (KeyException e)
    {
      throw new ServerException(strings[24]);
    }
  }
  
  /**
   * Runs two checks in order: the host must have the MySQL backup module enabled, then the user
   * must be able to browse the host. The second failure message starts with the username.
   */
  protected void checkPermissions()
    throws ServerException
  {
    if (!this.host.isMySQLBackupModuleEnabled()) {
      throw new ServerException(strings[3]);
    }
    if (!this.user.canBrowseHost(this.host)) {
      throw new ServerException("" + this.user.getUsername() + strings[4]);
    }
  }
  
  /**
   * Runs discovery through the control server client and inspects the returned TaskRun. A
   * ServerException from the call is logged with the host ID and rethrown with the original
   * message appended. A task that ends in error or is cancelled also fails.
   */
  protected void doMySQLDiscovery(MYSQLInstance instance)
    throws ServerException
  {
    TaskRun taskRun;
    try
    {
      taskRun = ControlServerClientFactory.getControlServerClient().MYSQLDiscovery(this.user, this.host, instance);
    }
    catch (ServerException e)
    {
      logger.error(strings[10] + this.host.getHostID() + strings[11], e);
      throw new ServerException(strings[9] + e.getMessage());
    }
    // taskRun is always assigned here, because the catch block above always throws.
    if ((taskRun.isError()) || (taskRun.isCancelled())) {
      throw new ServerException(strings[8]);
    }
  }

  /**
   * Parses the ID into a UUID and fetches the record by primary key. The not-found message
   * includes the requested ID between two fixed parts.
   */
  protected MYSQLInstance loadMySQLInstance(String mysqlInstanceId) throws ServerException {
    UUID instanceUuid = new UUID(mysqlInstanceId);
    
    MYSQLInstance instance = null;
    try
    {
      instance = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetByPK(instanceUuid);
    }
    catch (OMException e)
    {
      throw new ServerException(strings[14], e);
    }
    catch (OMNotFoundException e)
    {
      throw new ServerException(strings[12] + mysqlInstanceId + strings[13]);
    }
    return instance;
  }
  
  /**
   * Wraps a persistence OMException in a ServerException and keeps it as the cause.
   */
  protected void saveMySQLInstance(MYSQLInstance instance)
    throws ServerException
  {
    try
    {
      PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doSave(instance);
    }
    catch (OMException e)
    {
      throw new ServerException(strings[2], e);
    }
  }
  
  /**
   * Callers trim first. A valid description has from 1 to 255 characters.
   */
  protected void validateDescription(String description)
    throws ServerException
  {
    if (description.isEmpty())
    {
      throw new ServerException(strings[15]);
    }
    if (description.length() > 255)
    {
      throw new ServerException(strings[16]);
    }
  }
  
  /**
   * Requires from 1 to 255 characters.
   */
  protected void validateMySQLUser(String mysqlUser)
    throws ServerException
  {
    if (mysqlUser.isEmpty())
    {
      throw new ServerException(strings[22]);
    }
    if (mysqlUser.length() > 255)
    {
      throw new ServerException(strings[21]);
    }
  }
  
  /**
   * Sets only an upper bound of 255 characters; an empty password passes.
   */
  protected void validateMySQLPass(String mysqlPass)
    throws ServerException
  {
    if (mysqlPass.length() > 255)
    {
      throw new ServerException(strings[6]);
    }
  }
  
  protected void validatePortNumber(Integer port)
    throws ServerException
  {
    if ((port.intValue() >= 65535) || (port.intValue() < 1)) {
      throw new ServerException(strings[20]);
    }
  }
  
  /**
   * Checks only that the value is not empty; the format is not inspected.
   */
  protected void validateMySQLHost(String mysqlHost)
    throws ServerException
  {
    if (mysqlHost.isEmpty()) {
      throw new ServerException(strings[1]);
    }
  }
  
  /**
   * Checks only that the value is not empty; nothing confirms the file exists.
   */
  protected void validateSocketFilePath(String socketPath)
    throws ServerException
  {
    if (socketPath.isEmpty()) {
      throw new ServerException(strings[5]);
    }
  }
  
  // Single-character strings carry an extra mask on their only character.
  private static char[] prepare(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    // Strings of any other length pass through unchanged, and decode then changes this same array
    // in place.
    if (arrayOfChar.length == 1) {
      arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x71);
    }
    return arrayOfChar;
  }
  
  // XORs each character with a repeating five-value sequence.
  private static String decode(char[] paramArrayOfChar)
  {
    for (int i = 0; i < paramArrayOfChar.length; i++)
    {
      int j;
      switch (i % 5)
      {
      case 0:
        j = 52;
        break;
      case 1:
        j = 65;
        break;
      case 2:
        j = 123;
        break;
      case 3:
        j = 76;
        break;
      default:
        j = 113;
      }
      paramArrayOfChar[i] = (char)(paramArrayOfChar[i] ^ j);
    }
    // Interning makes equal decoded messages share one String instance.
    return new String(paramArrayOfChar).intern();
  }
}

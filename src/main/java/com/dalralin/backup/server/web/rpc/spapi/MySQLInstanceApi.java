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
  
  public String addLocalMySQLInstance(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5)
    throws ServerException
  {
    checkKeyEnabled();
    
    loadHost(paramString1);
    checkPermissions();
    
    paramString5 = paramString5.trim();
    validateDescription(paramString5);
    
    paramString3 = paramString3.trim();
    validateMySQLUser(paramString3);
    
    paramString4 = paramString4.trim();
    validateMySQLPass(paramString4);
    
    MYSQLInstance localMYSQLInstance = new MYSQLInstance(this.host, paramString2, 1, -1, paramString3, paramString4, paramString5);
    
    doMySQLDiscovery(localMYSQLInstance);
    saveMySQLInstance(localMYSQLInstance);
    
    return localMYSQLInstance.getMysqlInstanceID().toString();
  }
  
  public String addRemoteMySQLInstance(String paramString1, String paramString2, Integer paramInteger, String paramString3, String paramString4, String paramString5)
    throws ServerException
  {
    checkKeyEnabled();
    
    loadHost(paramString1);
    checkPermissions();
    
    paramString5 = paramString5.trim();
    validateDescription(paramString5);
    paramString2 = paramString2.trim();
    validateMySQLHost(paramString2);
    validatePortNumber(paramInteger);
    paramString3 = paramString3.trim();
    validateMySQLUser(paramString3);
    paramString4 = paramString4.trim();
    validateMySQLPass(paramString4);
    
    MYSQLInstance localMYSQLInstance = new MYSQLInstance(this.host, paramString2, 2, paramInteger.intValue(), paramString3, paramString4, paramString5);
    
    doMySQLDiscovery(localMYSQLInstance);
    saveMySQLInstance(localMYSQLInstance);
    
    return localMYSQLInstance.getMysqlInstanceID().toString();
  }
  
  public int deleteMySQLInstance(String paramString)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance localMYSQLInstance = loadMySQLInstance(paramString);
    this.host = localMYSQLInstance.getHost();
    checkPermissions();
    
    return PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doDelete(localMYSQLInstance);
  }
  
  public String setMySQLPass(String paramString1, String paramString2)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance localMYSQLInstance = loadMySQLInstance(paramString1);
    this.host = localMYSQLInstance.getHost();
    checkPermissions();
    
    paramString2 = paramString2.trim();
    
    validateMySQLPass(paramString2);
    
    localMYSQLInstance.setMysqlPass(paramString2);
    
    saveMySQLInstance(localMYSQLInstance);
    
    return "";
  }
  
  public String setMySQLHost(String paramString1, String paramString2)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance localMYSQLInstance = loadMySQLInstance(paramString1);
    this.host = localMYSQLInstance.getHost();
    checkPermissions();
    
    if (localMYSQLInstance.getSocketType() != 2)
    {
      throw new ServerException(strings[7]);
    }
    
    paramString2 = paramString2.trim();
    validateMySQLHost(paramString2);
    
    String str = localMYSQLInstance.getMysqlSocket();
    localMYSQLInstance.setMysqlSocket(paramString2);
    saveMySQLInstance(localMYSQLInstance);
    
    return str;
  }
  
  public String setMySQLSocketPath(String paramString1, String paramString2)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance localMYSQLInstance = loadMySQLInstance(paramString1);
    this.host = localMYSQLInstance.getHost();
    checkPermissions();
    
    if (localMYSQLInstance.getSocketType() != 1)
    {
      throw new ServerException(strings[0]);
    }
    
    paramString2 = paramString2.trim();
    
    validateSocketFilePath(paramString2);
    
    String str = localMYSQLInstance.getMysqlSocket();
    localMYSQLInstance.setMysqlSocket(paramString2);
    saveMySQLInstance(localMYSQLInstance);
    
    return str;
  }
  
  public int setMySQLPort(String paramString, Integer paramInteger)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance localMYSQLInstance = loadMySQLInstance(paramString);
    this.host = localMYSQLInstance.getHost();
    checkPermissions();
    
    if (localMYSQLInstance.getSocketType() != 2)
    {
      throw new ServerException(strings[19]);
    }
    
    validatePortNumber(paramInteger);
    
    int i = localMYSQLInstance.getMysqlPort();
    localMYSQLInstance.setMysqlPort(paramInteger.intValue());
    saveMySQLInstance(localMYSQLInstance);
    
    return i;
  }
  
  public String setMySQLUser(String paramString1, String paramString2)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance localMYSQLInstance = loadMySQLInstance(paramString1);
    this.host = localMYSQLInstance.getHost();
    checkPermissions();
    
    validateMySQLUser(paramString2);
    
    String str = localMYSQLInstance.getMysqlUser();
    
    localMYSQLInstance.setMysqlUser(paramString2);
    saveMySQLInstance(localMYSQLInstance);
    
    return str;
  }
  
  public String setDescription(String paramString1, String paramString2)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance localMYSQLInstance = loadMySQLInstance(paramString1);
    this.host = localMYSQLInstance.getHost();
    checkPermissions();
    
    paramString2 = paramString2.trim();
    
    validateDescription(paramString2);
    
    String str = localMYSQLInstance.getDescription();
    
    localMYSQLInstance.setDescription(paramString2);
    
    saveMySQLInstance(localMYSQLInstance);
    
    return str;
  }
  
  public String setCustomMySQLDataDirectory(String paramString1, String paramString2)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance localMYSQLInstance = loadMySQLInstance(paramString1);
    this.host = localMYSQLInstance.getHost();
    checkPermissions();
    
    paramString2 = paramString2.trim();
    
    String str = localMYSQLInstance.getMysqlDataDir();
    
    localMYSQLInstance.setMysqlDataDir(paramString2);
    if (paramString2.length() > 0)
    {
      localMYSQLInstance.setUserOverrideMySQLDataDir(true);
    }
    else
    {
      localMYSQLInstance.setUserOverrideMySQLDataDir(false);
    }
    doMySQLDiscovery(localMYSQLInstance);
    
    saveMySQLInstance(localMYSQLInstance);
    
    return str;
  }
  
  public String setCustomInnoDBDataDirectory(String paramString1, String paramString2)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance localMYSQLInstance = loadMySQLInstance(paramString1);
    this.host = localMYSQLInstance.getHost();
    checkPermissions();
    
    paramString2 = paramString2.trim();
    
    String str = localMYSQLInstance.getInnoDataDir();
    
    localMYSQLInstance.setInnoDataDir(paramString2);
    if (paramString2.length() > 0)
    {
      localMYSQLInstance.setUserOverrideInnoDBDataDir(true);
    }
    else
    {
      localMYSQLInstance.setUserOverrideInnoDBDataDir(false);
    }
    doMySQLDiscovery(localMYSQLInstance);
    
    saveMySQLInstance(localMYSQLInstance);
    
    return str;
  }
  
  public String setCustomInnoDBLogDirectory(String paramString1, String paramString2)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance localMYSQLInstance = loadMySQLInstance(paramString1);
    this.host = localMYSQLInstance.getHost();
    checkPermissions();
    
    paramString2 = paramString2.trim();
    
    String str = localMYSQLInstance.getInnoLogDir();
    
    localMYSQLInstance.setInnoLogDir(paramString2);
    if (paramString2.length() > 0)
    {
      localMYSQLInstance.setUserOverrideInnoDBLogDir(true);
    }
    else
    {
      localMYSQLInstance.setUserOverrideInnoDBLogDir(false);
    }
    doMySQLDiscovery(localMYSQLInstance);
    
    saveMySQLInstance(localMYSQLInstance);
    
    return str;
  }
  
  public Object[] getMySQLInstance(String paramString)
    throws ServerException
  {
    checkKeyEnabled();
    
    MYSQLInstance localMYSQLInstance = loadMySQLInstance(paramString);
    this.host = localMYSQLInstance.getHost();
    checkPermissions();
    return localMYSQLInstance.toArray();
  }
  
  public Object[] getMySQLInstanceIds(String paramString)
    throws ServerException
  {
    int i = BaseApi.controlFlag;
    checkKeyEnabled();
    
    loadHost(paramString);
    checkPermissions();
    
    Object localObject1 = new ArrayList();
    try
    {
      Iterator localIterator = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetAllHost(this.host, 0, 2147483647).iterator();
      do
      {
        if (!localIterator.hasNext()) {
          break;
        }
        MYSQLInstance localMYSQLInstance = (MYSQLInstance)localIterator.next();
        ((List)localObject1).add(localMYSQLInstance.getMysqlInstanceID().toString());
      } while (i == 0);
    }
    catch (OMException localOMException)
    {
      throw new ServerException(strings[17] + getMessage(localOMException), localOMException);
    }
    catch (OMNotFoundException localOMNotFoundException)
    {
      throw new ServerException(strings[18], localOMNotFoundException);
    }
    return ((List)localObject1).toArray();
  }
  
  protected void checkKeyEnabled()
    throws ServerException
  {
    try
    {
      if (!KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883050L)) {
        throw new ServerException(strings[23]);
      }
    }
    catch (KeyException localKeyException)
    {
      throw new ServerException(strings[24]);
    }
  }
  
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
  
  protected void doMySQLDiscovery(MYSQLInstance paramMYSQLInstance)
    throws ServerException
  {
    TaskRun localTaskRun;
    try
    {
      localTaskRun = ControlServerClientFactory.getControlServerClient().MYSQLDiscovery(this.user, this.host, paramMYSQLInstance);
    }
    catch (ServerException localServerException)
    {
      logger.error(strings[10] + this.host.getHostID() + strings[11], localServerException);
      throw new ServerException(strings[9] + localServerException.getMessage());
    }
    if ((localTaskRun.isError()) || (localTaskRun.isCancelled())) {
      throw new ServerException(strings[8]);
    }
  }

  protected MYSQLInstance loadMySQLInstance(String mysqlInstanceId) throws ServerException {
    UUID localUUID = new UUID(mysqlInstanceId);
    
    MYSQLInstance localMYSQLInstance = null;
    try
    {
      localMYSQLInstance = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetByPK(localUUID);
    }
    catch (OMException localOMException)
    {
      throw new ServerException(strings[14], localOMException);
    }
    catch (OMNotFoundException localOMNotFoundException)
    {
      throw new ServerException(strings[12] + mysqlInstanceId + strings[13]);
    }
    return localMYSQLInstance;
  }
  
  protected void saveMySQLInstance(MYSQLInstance paramMYSQLInstance)
    throws ServerException
  {
    try
    {
      PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doSave(paramMYSQLInstance);
    }
    catch (OMException localOMException)
    {
      throw new ServerException(strings[2], localOMException);
    }
  }
  
  protected void validateDescription(String paramString)
    throws ServerException
  {
    if (paramString.isEmpty())
    {
      throw new ServerException(strings[15]);
    }
    if (paramString.length() > 255)
    {
      throw new ServerException(strings[16]);
    }
  }
  
  protected void validateMySQLUser(String paramString)
    throws ServerException
  {
    if (paramString.isEmpty())
    {
      throw new ServerException(strings[22]);
    }
    if (paramString.length() > 255)
    {
      throw new ServerException(strings[21]);
    }
  }
  
  protected void validateMySQLPass(String paramString)
    throws ServerException
  {
    if (paramString.length() > 255)
    {
      throw new ServerException(strings[6]);
    }
  }
  
  protected void validatePortNumber(Integer paramInteger)
    throws ServerException
  {
    if ((paramInteger.intValue() >= 65535) || (paramInteger.intValue() < 1)) {
      throw new ServerException(strings[20]);
    }
  }
  
  protected void validateMySQLHost(String paramString)
    throws ServerException
  {
    if (paramString.isEmpty()) {
      throw new ServerException(strings[1]);
    }
  }
  
  protected void validateSocketFilePath(String paramString)
    throws ServerException
  {
    if (paramString.isEmpty()) {
      throw new ServerException(strings[5]);
    }
  }
  
  // Single-character strings carry an extra mask on their only character.
  private static char[] prepare(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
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
    return new String(paramArrayOfChar).intern();
  }
}

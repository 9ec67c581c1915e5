/*
 * Builds an SMB URL from the host, credentials, share, path and a date-expanded archive name, then
 * opens a jcifs output stream at that location to write an archive. Callers set the connection
 * fields and the source date through the setters, then call open. generateURL reads every field at
 * that moment, so later changes do not affect a stream that is already open. Failures to parse the
 * URL, resolve the host or reach the share each become a ServerException with the same message.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.backup.server.web.screens.ScreenState;
import com.dalralin.util.ServerException;

import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Date;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

public class CIFSDestinationOutputStreamWrapper implements DestinationOutputStreamWrapper
{
  protected String cifsArchiveName;
  protected String cifsRemoteHost;
  protected Integer cifsRemotePort;
  protected String cifsUsername;
  protected String cifsPassword;
  protected String cifsRemotePath;
  protected String cifsDomain;
  /**
   * Date passed to FilenameTemplateUtil.format to expand the archive name. It stays null until
   * setSourceDate is called.
   */
  protected Date sourceDate = null;
  /**
   * Filled once in the static initializer. Index 0 is the message for a failed open, and index 1
   * starts every generated URL.
   */
  private static final String[] stringTable;

  public String getCifsArchiveName()
  {
    return this.cifsArchiveName;
  }

  public void setCifsArchiveName(String cifsArchiveName) {
    this.cifsArchiveName = cifsArchiveName;
  }

  public String getCifsRemoteHost() {
    return this.cifsRemoteHost;
  }

  public void setCifsRemoteHost(String cifsRemoteHost) {
    this.cifsRemoteHost = cifsRemoteHost;
  }

  public Integer getCifsRemotePort() {
    return this.cifsRemotePort;
  }

  public void setCifsRemotePort(Integer cifsRemotePort) {
    this.cifsRemotePort = cifsRemotePort;
  }

  public String getCifsUsername() {
    return this.cifsUsername;
  }

  public void setCifsUsername(String cifsUsername) {
    this.cifsUsername = cifsUsername;
  }

  public String getCifsPassword() {
    return this.cifsPassword;
  }

  public void setCifsPassword(String cifsPassword) {
    this.cifsPassword = cifsPassword;
  }

  public String getCifsRemotePath()
  {
    return this.cifsRemotePath;
  }

  public void setCifsRemotePath(String cifsRemotePath) {
    this.cifsRemotePath = cifsRemotePath;
  }

  public String getCifsDomain() {
    return this.cifsDomain;
  }

  public void setCifsDomain(String cifsDomain) {
    this.cifsDomain = cifsDomain;
  }

  public String getCifsShareName() {
    return this.cifsShareName;
  }

  public void setCifsShareName(String cifsShareName) {
    this.cifsShareName = cifsShareName;
  }

  /**
   * Optional; when it is null, generateURL adds no share segment.
   */
  protected String cifsShareName;
  @Override
  public void setSourceDate(Date sourceDate)
  {
    this.sourceDate = sourceDate;
  }

  @Override
  public OutputStream open() throws ServerException {
    try {
      // Credentials are appended into the URL itself, so the SmbFile carries them. The stream is
      // returned open, and the caller must close it.
      SmbFile smbFile = new SmbFile(generateURL());
      SmbFileOutputStream smbFileOutputStream = new SmbFileOutputStream(smbFile);
      return smbFileOutputStream;
    } catch (MalformedURLException e) {
      throw new ServerException(stringTable[0], e);
    } catch (SmbException e) {
      throw new ServerException(stringTable[0], e);
    } catch (UnknownHostException e) {
      throw new ServerException(stringTable[0], e);
    }
  }

  /**
   * Assembles the URL in a fixed order: prefix, optional domain, username and password, host,
   * optional port, optional share, optional path, then the archive name. A null domain, port,
   * share or path is skipped entirely. A null username, password or host is appended by
   * StringBuffer as the text "null".
   */
  protected String generateURL() {
    int guardCounter = DestinationType.guardCounter;
    StringBuffer sb = new StringBuffer(stringTable[1]);
    if (this.cifsDomain != null) {
      sb.append(this.cifsDomain).append("");
    }
    sb.append(this.cifsUsername).append("").append(this.cifsPassword);
    sb.append("").append(this.cifsRemoteHost);
    if (this.cifsRemotePort != null) {
      sb.append("").append(this.cifsRemotePort);
    }
    sb.append("");
    if (this.cifsShareName != null) {
      sb.append(this.cifsShareName).append("");
    }
    if (this.cifsRemotePath != null) {
      // When the path starts with the tested prefix, its first character is dropped and the
      // shortened value is stored back into the field, so each later call checks the
      // already-trimmed path again.
      if (this.cifsRemotePath.startsWith("")) {
        this.cifsRemotePath = this.cifsRemotePath.substring(1);
      }
      sb.append(this.cifsRemotePath).append("");
    }
    // The name is expanded against sourceDate when the URL is built, so setSourceDate must come
    // before open for the date to apply.
    sb.append(FilenameTemplateUtil.format(this.cifsArchiveName, this.sourceDate));
    String url = sb.toString();
    if (ScreenState.flowCounter != 0) {
      guardCounter++;
      DestinationType.guardCounter = guardCounter;
    }
    return url;
  }

  /**
   * Each character i is XORed with one of five keys chosen by i % 5, and the result is interned.
   * For example, index 7 gives 7 % 5 = 2 and uses key 117.
   */
  private static String toXorString(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 60; break;
      case 1:
        key = 95; break;
      case 2:
        key = 117; break;
      case 3:
        key = 96; break;
      default:
        key = 88; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  // decodes the class's string constants
  static
  {
    String[] temp = new String[2];
    temp[0] = toXorString("");
    temp[1] = toXorString("");
    stringTable = temp;
  }
}

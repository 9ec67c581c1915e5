/*
 * Opens an upload stream to an FTP server using Apache Commons Net. It connects, logs in, switches
 * to binary transfers, and starts storing a file named by the remote path followed by the
 * date-expanded archive name. The returned UploadOutputStream pairs the data stream with a
 * completion callback, so the FTP session stays open until the caller closes that stream. Host,
 * port, credentials, path and archive name must be set before open; the source date is optional.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;

public class FTPOutputStreamWrapper implements DestinationOutputStreamWrapper
{
  protected String ftpArchiveName;
  protected String ftpRemoteHost;
  protected Integer ftpRemotePort;
  protected String ftpUsername;
  protected String ftpPassword;
  protected String ftpRemotePath;
  protected Date sourceDate = null;
  /**
   * Four messages; indexes 0 and 3 surround the path and name in the refused-upload message.
   */
  private static final String[] stringTable;

  public String getFtpArchiveName()
  {
    return this.ftpArchiveName;
  }

  public void setFtpArchiveName(String ftpArchiveName) {
    this.ftpArchiveName = ftpArchiveName;
  }

  public String getFtpRemoteHost() {
    return this.ftpRemoteHost;
  }

  public void setFtpRemoteHost(String ftpRemoteHost) {
    this.ftpRemoteHost = ftpRemoteHost;
  }

  public Integer getFtpRemotePort() {
    return this.ftpRemotePort;
  }

  public void setFtpRemotePort(Integer ftpRemotePort) {
    this.ftpRemotePort = ftpRemotePort;
  }

  public String getFtpUsername() {
    return this.ftpUsername;
  }

  public void setFtpUsername(String ftpUsername) {
    this.ftpUsername = ftpUsername;
  }

  public String getFtpPassword() {
    return this.ftpPassword;
  }

  public void setFtpPassword(String ftpPassword) {
    this.ftpPassword = ftpPassword; } 
  public String getFtpRemotePath() { return this.ftpRemotePath;
  }

  public void setFtpRemotePath(String ftpRemotePath) {
    this.ftpRemotePath = ftpRemotePath;
  }

  @Override
  public void setSourceDate(Date sourceDate) {
    this.sourceDate = sourceDate;
  }

  @Override
  public OutputStream open() throws ServerException {
    FTPClient ftpClient = new FTPClient();
    // The port is unboxed before any connection attempt, so a null port fails with a
    // NullPointerException rather than a ServerException.
    ftpClient.setDefaultPort(this.ftpRemotePort.intValue());
    StringBuilder remoteFullPath = null;
    String generatedArchiveName = FilenameTemplateUtil.format(this.ftpArchiveName, this.sourceDate);
    try {
      ftpClient.connect(this.ftpRemoteHost);
      boolean connected = ftpClient.login(this.ftpUsername, this.ftpPassword);
      // A login the server rejects is reported as a ServerException carrying the string-table
      // message.
      if (!connected) {
        throw new ServerException(stringTable[1]);
      }
      // File type 2 is FTP.BINARY_FILE_TYPE in Commons Net, so archive bytes are sent unchanged
      // instead of with ASCII line-ending conversion.
      ftpClient.setFileType(2);
      remoteFullPath = new StringBuilder();
      remoteFullPath.append(this.ftpRemotePath).append("");
      remoteFullPath.append(generatedArchiveName);
      OutputStream output = ftpClient.storeFileStream(remoteFullPath.toString());
      // storeFileStream returns null when the server refuses to open the data transfer. That case
      // becomes a ServerException naming the remote path and the archive name.
      if (output == null) {
        throw new ServerException(stringTable[0] + this.ftpRemotePath + "" + generatedArchiveName + stringTable[3]);
      }
      // the upload ends with the stream: the transfer is completed and the connection closed
      return new UploadOutputStream(output, () -> {
        try {
          // completePendingCommand reads the server's final reply for the transfer. A false result
          // means the upload failed, and the reply text becomes the IOException message.
          if (!ftpClient.completePendingCommand()) {
            throw new IOException(ftpClient.getReplyString());
          }
          ftpClient.logout();
        } finally {
          // The finally block disconnects even when logout or the completion check throws.
          ftpClient.disconnect();
        }
      });
    } catch (IOException e) {
      throw new ServerException(stringTable[2], e);
    }
  }

  /**
   * Each character is XORed with a key chosen by i % 5 from five fixed values, and the result is
   * interned.
   */
  private static String toXorString(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 16; break;
      case 1:
        key = 20; break;
      case 2:
        key = 25; break;
      case 3:
        key = 77; break;
      default:
        key = 37; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  // decodes the class's string constants
  static
  {
    String[] temp = new String[4];
    temp[0] = toXorString("");
    temp[1] = toXorString("");
    temp[2] = toXorString("");
    temp[3] = toXorString("");
    stringTable = temp;
  }
}
